package com.torneto.ufoinphoto.listeners;

import com.torneto.ufoinphoto.PhotoEditorView;

/**
 * Told when the editor's selection changes; the element is null when nothing is selected.
 */
public interface OnElementSelectedListener {
	void onElementSelected(PhotoEditorView.ImageElement element);
}
