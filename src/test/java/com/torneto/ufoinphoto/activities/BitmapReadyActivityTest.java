/*
 * Drives the screen that shows a finished photo through saving, rating, sharing, starting over,
 * remove-ads and a missing path. The activity is opened with an IMG_PATH extra that points at a
 * small JPEG written before each test. Saving completes through posted work, so each save is
 * followed by idling the main looper before files and dialogs are checked. The scanner shadow
 * makes media scans report back, so a save can reach its completion.
 */
package com.torneto.ufoinphoto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.torneto.ufoinphoto.PhotoPrefs;
import com.torneto.ufoinphoto.R;
import com.torneto.ufoinphoto.RateDialog;
import com.torneto.ufoinphoto.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapReadyActivityTest.CompletingMediaScanner.class)
public class BitmapReadyActivityTest {

	/** The host's media scanner only records paths; a device's scans and calls back. */
	@Implements(MediaScannerConnection.class)
	public static class CompletingMediaScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				callback.onScanCompleted(path, Uri.fromFile(new File(path)));
			}
		}
	}

	/**
	 * The test expects the web link until something can handle the market link, and the market
	 * link after that.
	 */
	private static final String MARKET_LINK = "market://details?id=com.torneto.ufoinphoto";
	private static final String WEB_LINK = "https://play.google.com/store/apps/details?id=com.torneto.ufoinphoto";

	private Application app;
	private File image;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.setUpDeviceStorage();
		// A 60 by 40 image; the width 60 is what the missing-path test later reads from the
		// preview.
		image = TestSupport.writeJpeg(new File(app.getFilesDir(), "IMG_1.jpg"), 60, 40);
	}

	private BitmapReadyActivity open(String path) {
		Intent intent = new Intent(app, BitmapReadyActivity.class).putExtra("IMG_PATH", path);
		// setup() runs create, start and resume, so views and drawables are ready to inspect.
		return Robolectric.buildActivity(BitmapReadyActivity.class, intent).setup().get();
	}

	@Test
	public void saveCopiesIntoPicturesThenOffersTheRateDialogOnce() {
		BitmapReadyActivity ready = open(image.getPath());
		ready.onClick_Button_Save(null);
		// Runs the posted work so the copied file and the saved dialog exist before they are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				app.getString(R.string.app_name));
		// Equal lengths show the file landed under Pictures/<app name> with its own name and full
		// size.
		assertEquals(image.length(), new File(album, image.getName()).length());
		assertEquals(View.GONE, ready.findViewById(R.id.lay_loading_social).getVisibility());
		AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.image_saved), shadowOf(saved).getMessage().toString());

		// Confirming the saved dialog is what brings up the rating dialog.
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RateDialog rate = (RateDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.findViewById(R.id.rate_cancel).performClick();
		assertFalse(rate.isShowing());

		// A second save and confirm is expected not to show the rating dialog again, although it
		// was cancelled rather than rated.
		ready.onClick_Button_Save(null);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rate.isShowing());
	}

	@Test
	public void saveOfAnImageThatIsGoneShowsNoSavedDialog() {
		BitmapReadyActivity ready = open(image.getPath());
		// Deleting the source after the activity opens makes the save fail. The test expects the
		// loading overlay hidden and no dialog at all.
		image.delete();
		ready.onClick_Button_Save(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, ready.findViewById(R.id.lay_loading_social).getVisibility());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	private static Intent rateAndFollow(BitmapReadyActivity ready) {
		// Called directly, outside the save flow. The ok button both starts a view intent and
		// records the rating in PhotoPrefs.
		ready.showRateDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.rate_ok).performClick();
		return shadowOf(ready).getNextStartedActivity();
	}

	@Test
	public void rateOpensTheMarketLinkOrTheWebLinkAndMarksTheAppRated() {
		BitmapReadyActivity ready = open(image.getPath());
		// With no app registered for the market scheme, the web link is followed.
		assertEquals(WEB_LINK, rateAndFollow(ready).getDataString());
		assertTrue(PhotoPrefs.isAppRated(app));

		// Registering a handler makes the market intent resolvable, so the next rating follows the
		// market link instead.
		TestSupport.installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)), "com.example.market");
		assertEquals(MARKET_LINK, rateAndFollow(ready).getDataString());
	}

	private Intent share(BitmapReadyActivity ready) {
		ready.onClick_Share(null);
		// Sharing goes through a chooser, and the actual ACTION_SEND intent sits in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(ready).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareSendsTheProviderUriWithTheFooterBeforeTheLinkOrAfterItInArabic() {
		Intent send = share(open(image.getPath()));
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is handed out as a content Uri through the app's FileProvider authority, not
		// as a file Uri.
		assertEquals("content", stream.getScheme());
		assertEquals("com.torneto.ufoinphoto.fileprovider", stream.getAuthority());
		assertEquals(app.getString(R.string.email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String footer = app.getString(R.string.email_footer);
		// The text is footer, space, link. In Arabic the order flips to link, space, footer.
		assertEquals(footer + " " + WEB_LINK, send.getStringExtra(Intent.EXTRA_TEXT));

		Locale locale = Locale.getDefault();
		// Only a newly opened activity sees the switched locale. The finally block restores it so
		// later tests keep the old default.
		Locale.setDefault(new Locale("ar"));
		try {
			assertEquals(WEB_LINK + " " + footer, share(open(image.getPath())).getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void startOverOpensTheLauncherInAClearedTaskWithTheExtra() {
		BitmapReadyActivity ready = open(image.getPath());
		ready.onClick_Button_StartOver(null);
		Intent launcher = shadowOf(ready).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
		int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking with both flags checks that each is set, while letting other flags be present
		// too.
		assertEquals(cleared, launcher.getFlags() & cleared);
		// This key is the start-over extra that the main menu reads to decide on its remove-ads
		// prompt.
		assertTrue(launcher.getBooleanExtra("com.just4funmobile.ufoinphoto.extra.dialog", false));
		assertTrue(ready.isFinishing());
	}

	@Test
	public void removeAdsRowFollowsBillingAndThePurchaseFailsUnpaid() {
		BitmapReadyActivity ready = open(image.getPath());
		View row = ready.findViewById(R.id.button_removeAds);
		assertEquals(View.VISIBLE, row.getVisibility());
		// Billing cannot complete a purchase here, so the row stays visible and ads are not marked
		// removed.
		ready.onClick_RemoveAds(null);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertFalse(com.torneto.ufoinphoto.ads.AdsManager.isAdsRemoved(app));

		// The overlay is forced visible so the test can see onActivityResult hide it, even for a
		// cancelled result with null data.
		ready.findViewById(R.id.lay_loading_social).setVisibility(View.VISIBLE);
		ready.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, ready.findViewById(R.id.lay_loading_social).getVisibility());

		// Writing the ads-removed preference directly makes a newly opened activity hide the row.
		app.getSharedPreferences("ads_manager", 0).edit().putBoolean("ads_removed", true).commit();
		assertEquals(View.GONE, open(image.getPath()).findViewById(R.id.button_removeAds).getVisibility());
	}

	@Test
	public void withoutAPathItShowsTheLastImageOrClosesWithTheError() {
		// With no extra and no image opened before, the activity shows the error toast and
		// finishes.
		BitmapReadyActivity ready = Robolectric.buildActivity(BitmapReadyActivity.class).setup().get();
		assertTrue(ready.isFinishing());
		assertEquals(app.getString(R.string.error_no_file_path), ShadowToast.getTextOfLatestToast());

		// Opening once with a path lets a later launch without one fall back to that image. The
		// preview width 60 matches the JPEG written in setUp.
		open(image.getPath());
		ready = Robolectric.buildActivity(BitmapReadyActivity.class).setup().get();
		assertFalse(ready.isFinishing());
		ImageView preview = (ImageView) ready.findViewById(R.id.iv_readybitmap);
		assertEquals(60, preview.getDrawable().getIntrinsicWidth());
	}
}
