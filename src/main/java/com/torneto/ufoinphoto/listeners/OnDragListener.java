package com.torneto.ufoinphoto.listeners;

/**
 * Told when a touch gesture on the editor ends: -1 none, 0 drag, 1 zoom, 2 rotate.
 */
public interface OnDragListener {
	void onDrag(int gestureType);
}
