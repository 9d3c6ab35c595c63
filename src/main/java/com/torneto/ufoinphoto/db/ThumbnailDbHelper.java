package com.torneto.ufoinphoto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the recent images strip: one row per edited image, its thumbnail and the time.
 */
public class ThumbnailDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "thumbnails.db";
	private static final int DATABASE_VERSION = 1;

	public ThumbnailDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE last_images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " paththb TEXT, pathfile TEXT, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only the first version of the schema so far.
	}
}
