/*
 * Static accessors over one private SharedPreferences file named PHOTOS that keep the editor's
 * state between runs: image paths, bitmap size, rotation and setup flag, offsets, the selected
 * item, one-time dialog and rating flags, and counters. Every setter opens an editor, puts its
 * keys and calls commit, which writes before returning, so a read right after a set sees the new
 * value. Getters supply fixed defaults for keys never written. saveViewState lets PhotoEditorView
 * add its own keys to the same file in the same commit.
 */
package com.torneto.ufoinphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PhotoPrefs {

	/**
	 * The key strings are the names stored on disk; renaming one loses any value already saved
	 * under the old name.
	 */
	private static final String APP_RATED = "APP_RATED";

	private static final String ELEMENTS_COUNT = "ELEMENTS_COUNT";
	private static final String BITMAP_W = "BITMAP_W";
	private static final String BITMAP_H = "BITMAP_H";
	private static final String BITMAP_SETUP ="BITMAP_SETUP";
	private static final String PATH_TO_IMG ="PATH_TO_IMG";
	private static final String HIDE_LOADING_ON_RESUME = "HIDE_LOADING_ON_RESUME";
	private static final String WALLPAPERLIVE_INDEX = "WALLPAPERLIVE_INDEX";
	private static final String LAST_TIME_ADD = "LAST_TIME_ADD";
	private static final String IMG_PATH = "IMG_PATH";
	private static final String IMAGE_INVISIBLE_PATH = "IMAGE_INVISIBLE_PATH";
	private static final String DRAG_COUNTER = "DRAG_COUNTER";
	private static final String BITMAP_ROTATION = "BITMAP_ROTATION";
	private static final String FIRST_TIME_DIALOG = "ufoinphoto_firsTimeDialog";
	private static final String SELECTED_ITEM = "SELECTED_ITEM";
	private static final String OFFSET_X = "OFFSET_X";
	private static final String OFFSET_Y = "OFFSET_Y";
	
	// loading backup ad
	private static final String LOADING_BACKUP_AD_INDEX = "loading.backupadindex";
		
	public static void setPathToImg(Context ctx, String pathToImg) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putString(PATH_TO_IMG, pathToImg);
		ed.commit();
	}
	
	public static void setHideLoadingOnResume (Context ctx, boolean val) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putBoolean(HIDE_LOADING_ON_RESUME, val);
		ed.commit();
	}

	/**
	 * Width and height go into one commit, so they are stored together.
	 */
	public static void setBitmapSize(final Context ctx,int w, int h) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(BITMAP_W, w);
		ed.putInt(BITMAP_H, h);
		ed.commit();
	}
	
	public static void setBitmapSetup(final Context ctx,boolean value) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putBoolean(BITMAP_SETUP, value);
		ed.commit();
	}

	/**
	 * Returns {width, height}, or {0, 0} when no size was stored.
	 */
	public static int[] getBitmapSize(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		int x = stats.getInt(BITMAP_W, 0);
		int y = stats.getInt(BITMAP_H, 0);
		return new int[]{x,y};
	}
	
	/**
	 * 0 when no index has been stored.
	 */
	public static int getBackupAdIndex (final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getInt(LOADING_BACKUP_AD_INDEX, 0);
	}
	
	public static void setBackupAdIndex (final Context ctx, int index) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(LOADING_BACKUP_AD_INDEX, index);
		ed.commit();	
	}
	
	// guideline settings
	public static void setGuidelineShown(final Context ctx,int screen) {
		// One boolean per screen, keyed GUIDELINE plus the number, so screen 2 uses GUIDELINE2;
		// isGuidelineShown reads the same key.
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putBoolean("GUIDELINE" + screen, true);
		ed.commit();
	}

	public static void setAppRated (final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putBoolean(APP_RATED, true);
		ed.commit();
	}
	
	/**
	 * Writes 0 rather than removing the key.
	 */
	public static void resetElementsCount(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(ELEMENTS_COUNT, 0);
		ed.commit();
	}

	/**
	 * A newly opened image shows neither the last image's elements nor its rotation.
	 */
	public static void resetEditorState(final Context ctx) {
		// Rotation 0 is also the value getBitmapRotation returns when the key is missing.
		resetElementsCount(ctx);
		setBitmapRotation(ctx, 0);
	}

	public static void setSelectedItem(final Context ctx, int item) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(SELECTED_ITEM, item);
		ed.commit();
	}

	/**
	 * Both offsets go into one commit.
	 */
	public static void setOffset(final Context ctx, int x, int y) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(OFFSET_X, x);
		ed.putInt(OFFSET_Y, y);
		ed.commit();
	}

	public static boolean isAppRated (final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getBoolean(APP_RATED, false);
	}

	public static boolean isGuidelineShown(final Context ctx,int screen) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getBoolean("GUIDELINE" + screen, false);
	}
	
	public static boolean isBitmapSetup(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		// Defaults to true, so before any call to setBitmapSetup the bitmap counts as set up.
		return stats.getBoolean(BITMAP_SETUP, true);
	}

	public static boolean isHideLoadingOnResume(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getBoolean(HIDE_LOADING_ON_RESUME, false);
	}
	
	public static void setWallpaperLiveIndex(final Context ctx, int index) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(WALLPAPERLIVE_INDEX, index);
		ed.commit();
	}
	
	/**
	 * 0 when no index has been stored.
	 */
	public static int getWallpaperLiveIndex(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getInt(WALLPAPERLIVE_INDEX, 0);
	}
	
	/**
	 * The flag defaults to true and this document writes it only here, always as false;
	 * isFirstTimeDialog reads it.
	 */
	public static void dismissFirstTimeDialog (final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putBoolean(FIRST_TIME_DIALOG, false);
		ed.commit();		
	}
	
	public static boolean isFirstTimeDialog(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getBoolean(FIRST_TIME_DIALOG, true);
	}	
	
	public static void updateLastTimeAdd(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		// Stored as epoch milliseconds; getLastTimeAdd returns 0 when this was never called, which
		// makes any elapsed time measured from it very large.
		ed.putLong(LAST_TIME_ADD, System.currentTimeMillis());
		ed.commit();
	}		

	public static long getLastTimeAdd(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getLong(LAST_TIME_ADD, 0);
	}
	
	public static void setImgPath(final Context ctx, String imgPath) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putString(IMG_PATH, imgPath);
		ed.commit();
	}
	
	public static void setInvisiblePath(final Context ctx, String imgPath) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putString(IMAGE_INVISIBLE_PATH, imgPath);		
		// The path is logged before the commit that stores it.
		AppLog.log("setting to shared=" + imgPath);
		ed.commit();
	}
	
	public static void setBitmapRotation(final Context ctx, int rotation) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(BITMAP_ROTATION, rotation);
		ed.commit();
	}
	
	public static int getBitmapRotation(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getInt(BITMAP_ROTATION, 0);
	}
	
	public static String getPathToImg(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		// null when no path was saved, as with getImgPath and getInvisiblePath.
		return stats.getString(PATH_TO_IMG, null);
	}	

	public static String getImgPath(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getString(IMG_PATH, null);
	}
	
	public static String getInvisiblePath(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		// The key is read twice, once for the log line and once for the return value.
		AppLog.log("load from shared=" + stats.getString(IMAGE_INVISIBLE_PATH, null));
		return stats.getString(IMAGE_INVISIBLE_PATH, null);
	}	
	
	/**
	 * Reads the stored count and then writes count + 1 in a new edit, so the first call stores 1.
	 */
	public static void incrementDragCounter(final Context ctx) {
		int currentCounter = getDragCounter(ctx);
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		ed.putInt(DRAG_COUNTER, currentCounter + 1);
		ed.commit();
	}
	
	public static int getDragCounter(final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		return stats.getInt(DRAG_COUNTER, 0);
	}

	/**
	 * PhotoEditorView.saveState fills the editor passed in, and the commit here is what writes its
	 * keys.
	 */
	public static void saveViewState(final PhotoEditorView pev,final Context ctx) {
		SharedPreferences stats = getPreferences(ctx);
		Editor ed = stats.edit();
		pev.saveState(ed);
		ed.commit();
	}
	
	
	/**
	 * Each call asks the context for the PHOTOS file in private mode, so every method here reads
	 * and writes the same store, and only this app can open it.
	 */
	public static SharedPreferences getPreferences(Context ctx){
		return ctx.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
	}

}
