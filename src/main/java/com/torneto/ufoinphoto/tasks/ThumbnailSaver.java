package com.torneto.ufoinphoto.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torneto.ufoinphoto.AppLog;
import com.torneto.ufoinphoto.db.ThumbnailDbHelper;

/**
 * Records a thumbnail for an image file with the current time, run as
 * execute(thumbnailPath, filePath). The row of that file is updated, or one is added when there
 * is none.
 */
public class ThumbnailSaver extends AsyncTask<String, Void, Void> {

	private final Context context;

	public ThumbnailSaver(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... paths) {
		ContentValues values = new ContentValues();
		values.put("paththb", paths[0]);
		values.put("pathfile", paths[1]);
		values.put("date", System.currentTimeMillis());
		ThumbnailDbHelper dbHelper = new ThumbnailDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int updated = db.update("last_images", values, "pathfile = ?", new String[]{paths[1]});
		if (updated == 0) {
			db.insert("last_images", null, values);
		}
		AppLog.log("ThumbnailSaver: saved thb=" + paths[0] + " for file=" + paths[1]);
		db.close();
		dbHelper.close();
		return null;
	}
}
