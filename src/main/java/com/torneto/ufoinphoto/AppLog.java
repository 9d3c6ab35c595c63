package com.torneto.ufoinphoto;

import android.util.Log;

/**
 * The app's one log tag.
 */
public class AppLog {

	private static final String TAG = "UfoInPhoto";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
