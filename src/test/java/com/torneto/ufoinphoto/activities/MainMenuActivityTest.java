/*
 * Exercises the main menu: gallery picks, camera capture, storage permission refusal and retry,
 * the recent-images strip stored through ThumbnailDbHelper, and the info and remove-ads dialogs.
 * setUp fetches the application and prepares device storage before each test. Several tests write
 * preferences or database rows before launching, because the menu reads them while it is set up.
 * Flows that need storage either grant the permission first or answer the permission request by
 * hand through onRequestPermissionsResult.
 */
package com.torneto.ufoinphoto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.torneto.ufoinphoto.PhotoPrefs;
import com.torneto.ufoinphoto.R;
import com.torneto.ufoinphoto.TestSupport;
import com.torneto.ufoinphoto.db.ThumbnailDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {

	/**
	 * The start-over extra key, the same one the photo screen's start-over passes through the
	 * launcher.
	 */
	private static final String START_OVER = "com.just4funmobile.ufoinphoto.extra.dialog";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.setUpDeviceStorage();
	}

	private void grantStorage() {
		// Granted at application level. Without it, a storage action only requests the permission,
		// as the refused-permission test shows.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private ActivityController<MainMenuActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
	}

	/**
	 * Consumes the next started activity, so each call checks a different start. The path is read
	 * from the IMG_PATH extra.
	 */
	private static void assertEditorOpenedOn(Activity activity, String path) {
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(path, editor.getStringExtra("IMG_PATH"));
	}

	/**
	 * Answers the menu's lookup of a picked content Uri with a single row whose value is a path
	 * built from the Uri's last segment, e.g. .../7 gives /storage/DCIM/picked-7.jpg. addRow
	 * supplies one value, so the projection must name exactly one column.
	 */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]{"/storage/DCIM/picked-" + uri.getLastPathSegment() + ".jpg"});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void galleryPickOpensTheEditorOnTheResolvedPath() {
		grantStorage();
		// Registered under the media authority so queries on MediaStore image Uris reach this
		// provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		MainMenuActivity menu = launch(new Intent()).get();

		menu.onClickGallery(null);

		Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		// Delivers the pick as if the gallery returned image 7. The menu resolves it through the
		// provider and opens the editor on the resulting path.
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEditorOpenedOn(menu, "/storage/DCIM/picked-7.jpg");
	}

	@Test
	public void cameraPhotoPathSurvivesTheRoundTrip() {
		grantStorage();
		// Makes the capture intent resolvable. Without a handler the menu shows the no-camera
		// toast instead, as the next test checks.
		TestSupport.installActivityFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
		ActivityController<MainMenuActivity> controller = launch(new Intent());

		controller.get().onClickCaptureCamera(null);

		Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.torneto.ufoinphoto.fileprovider", output.getAuthority());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(pictures.isDirectory());
		// The target path is stored in preferences when the camera starts, so it can be read back
		// after the recreate below.
		String path = PhotoPrefs.getImgPath(app);
		assertTrue(path.startsWith(pictures.getAbsolutePath() + "/JPEG_"));
		// The activity may be recreated while the camera app is open.
		controller.recreate();
		// The result carries no data, so the recreated activity can only open the editor on the
		// stored path.
		shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
		assertEditorOpenedOn(controller.get(), path);
	}

	@Test
	public void noCameraAppGivesTheErrorToast() {
		grantStorage();
		MainMenuActivity menu = launch(new Intent()).get();
		// Nothing handles the capture intent here, so only the toast appears and no activity
		// starts.
		menu.onClickCaptureCamera(null);
		assertEquals(app.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void refusedPermissionShowsItsDialogWhoseRetryResumesTheAction() {
		MainMenuActivity menu = launch(new Intent()).get();
		// Without the permission, the click only requests storage access.
		menu.onClickGallery(null);
		int requestCode = shadowOf(menu).getLastRequestedPermission().requestCode;
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

		// A denial shows the explanation dialog. Its positive button asks again with the same
		// request code, and a later grant resumes the gallery pick.
		menu.onRequestPermissionsResult(requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.permission_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(requestCode, shadowOf(menu).getLastRequestedPermission().requestCode);

		menu.onRequestPermissionsResult(requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(Intent.ACTION_PICK, shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Writes a last_images row directly. The test expects the highest date first, since child 0
	 * opens the date-3 file.
	 */
	private static long insertRow(SQLiteDatabase db, String thumbnail, String file, long date) {
		ContentValues values = new ContentValues();
		values.put("paththb", thumbnail);
		values.put("pathfile", file);
		values.put("date", date);
		return db.insert("last_images", null, values);
	}

	@Test
	public void recentImagesStripShowsRebuildsAndDropsRows() throws Exception {
		File dir = app.getFilesDir();
		// Three cases: a file with its thumbnail, a file whose thumbnail is missing, and a row
		// whose file is gone.
		String shown = TestSupport.writeJpeg(new File(dir, "shown.jpg"), 80, 60).getPath();
		String shownThumbnail = TestSupport.writeJpeg(new File(dir, "THB_shown.jpg"), 40, 30).getPath();
		String rebuilt = TestSupport.writeJpeg(new File(dir, "rebuilt.jpg"), 80, 60).getPath();
		SQLiteDatabase db = new ThumbnailDbHelper(app).getWritableDatabase();
		insertRow(db, shownThumbnail, shown, 3);
		long rebuiltId = insertRow(db, new File(dir, "missing_thb.jpg").getPath(), rebuilt, 2);
		long goneId = insertRow(db, new File(dir, "gone_thb.jpg").getPath(), new File(dir, "gone.jpg").getPath(), 1);
		db.close();

		MainMenuActivity menu = launch(new Intent()).get();
		// The strip is built from background work, so waiting lets both the views and the database
		// settle before asserting.
		TestSupport.finishBackgroundTasks();

		LinearLayout strip = (LinearLayout) menu.findViewById(R.id.gallery_last_images);
		// Two children: the row whose file is gone is dropped, and the row with a missing
		// thumbnail still shows.
		assertEquals(2, strip.getChildCount());
		db = new ThumbnailDbHelper(app).getReadableDatabase();
		Cursor rows = db.query("last_images", new String[]{"_id", "paththb"}, "pathfile = ?",
				new String[]{rebuilt}, null, null, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		// The same id with a thumbnail path that now exists on disk shows the row was updated in
		// place with a regenerated thumbnail.
		assertEquals(rebuiltId, rows.getLong(0));
		assertTrue(new File(rows.getString(1)).isFile());
		rows.close();
		Cursor gone = db.query("last_images", null, "_id = " + goneId, null, null, null, null);
		assertEquals(0, gone.getCount());
		gone.close();
		db.close();

		// A thumbnail opens its file through the permission check, without the last image's state.
		PhotoPrefs.getPreferences(app).edit().putInt("ELEMENTS_COUNT", 3).commit();
		// A leftover element count of 3 and a rotation of 90 are set so the test can see them
		// reset when a thumbnail opens its file.
		PhotoPrefs.setBitmapRotation(app, 90);
		// Without the permission the click only requests it. Answering the request with a grant
		// completes the open.
		strip.getChildAt(0).performClick();
		int requestCode = shadowOf(menu).getLastRequestedPermission().requestCode;
		grantStorage();
		menu.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertEditorOpenedOn(menu, shown);
		// Both values are back to 0 once the editor is opened.
		assertEquals(0, PhotoPrefs.getPreferences(app).getInt("ELEMENTS_COUNT", -1));
		assertEquals(0, PhotoPrefs.getBitmapRotation(app));
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void firstRunShowsThePlainInfoOnce() {
		// With the first-run flag unset, setup shows the plain info dialog with its negative
		// button hidden.
		ActivityController<MainMenuActivity> controller = launch(new Intent());
		AlertDialog info = latestAlert();
		assertEquals(app.getString(R.string.info_msg), shadowOf(info).getMessage().toString());
		assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		info.dismiss();

		controller.pause().resume();
		// No new dialog is expected after pause and resume, so the latest alert is still the
		// dismissed one.
		assertFalse(latestAlert().isShowing());
	}

	@Test
	public void infoButtonShowsTheDialogForTheAdsAndConsentState() {
		// Clearing the first-run dialog beforehand keeps it from being the latest alert.
		PhotoPrefs.dismissFirstTimeDialog(app);
		MainMenuActivity menu = launch(new Intent()).get();
		menu.onClickInfo(null);
		AlertDialog info = latestAlert();
		// Ads present and no consent required: the negative button offers remove-ads and the
		// neutral consent button is hidden.
		assertEquals(app.getString(R.string.removeads), info.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		// Setting the consent flag shows the neutral consent button on the next info dialog.
		app.getSharedPreferences("gdpr", 0).edit().putBoolean("consent_required", true).commit();
		menu.onClickInfo(null);
		assertEquals(app.getString(R.string.advertisements_consent),
				latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		// Once ads are removed, both extra buttons are hidden even though consent is still marked
		// required.
		app.getSharedPreferences("ads_manager", 0).edit().putBoolean("ads_removed", true).commit();
		menu.onClickInfo(null);
		assertEquals(View.GONE, latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void removeAdsPromptNeedsTheStartOverExtraAndAnHour() {
		PhotoPrefs.dismissFirstTimeDialog(app);
		launch(new Intent());
		// Without the start-over extra, no prompt appears.
		assertNull(ShadowDialog.getLatestDialog());

		MainMenuActivity menu = launch(new Intent().putExtra(START_OVER, true)).get();
		AlertDialog prompt = latestAlert();
		assertEquals(app.getString(R.string.removeads_msg_without_prize), shadowOf(prompt).getMessage().toString());
		// The menu removes the extra from its own intent once the prompt is shown.
		assertFalse(menu.getIntent().hasExtra(START_OVER));
		prompt.dismiss();

		app.getSharedPreferences("ads_manager", 0).edit().putString("removeads_price", "1,99 EUR").commit();
		launch(new Intent().putExtra(START_OVER, true));
		// With a price stored, a relaunch right after the first prompt shows no new one, so the
		// latest alert is still the dismissed prompt.
		assertFalse(latestAlert().isShowing());

		// Backdating the last prompt by 3600001 ms, one millisecond past an hour, allows the next
		// prompt. The message then includes the stored price.
		app.getSharedPreferences("just4funmobile.addghost.shared", 0).edit()
				.putLong("just4funmobile.addghost.lastTimeAdsRemove", System.currentTimeMillis() - 3600001L).commit();
		launch(new Intent().putExtra(START_OVER, true));
		assertEquals(app.getString(R.string.removeads_msg_with_prize, "1,99 EUR"),
				shadowOf(latestAlert()).getMessage().toString());
		// A different dialog instance proves a new prompt was shown rather than the old one being
		// reused.
		assertNotEquals(prompt, latestAlert());
	}
}
