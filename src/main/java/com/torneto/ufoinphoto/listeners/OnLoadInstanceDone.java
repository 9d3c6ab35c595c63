package com.torneto.ufoinphoto.listeners;

/**
 * Told when the editor has restored its saved elements.
 */
public interface OnLoadInstanceDone {
	void onLoadInstanceDone();
}
