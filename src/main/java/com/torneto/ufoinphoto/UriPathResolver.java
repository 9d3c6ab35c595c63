package com.torneto.ufoinphoto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri that a gallery returns into a file path.
 */
public class UriPathResolver {

	/**
	 * A file Uri gives its path, a content Uri the DATA column of its first row. Null when neither
	 * gives a path.
	 */
	public static String resolvePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}
}
