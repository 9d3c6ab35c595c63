/*
 * Checks the launcher entry. Started with the package's launch intent plus the start-over extra,
 * it should open MainMenuActivity with that extra carried over and finish itself. The menu built
 * from that started intent should then have its recent-images strip and keep the other-games row
 * hidden.
 */
package com.torneto.ufoinphoto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.torneto.ufoinphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Test
	public void launcherOpensTheMainMenuWithItsExtras() {
		Application app = RuntimeEnvironment.getApplication();
		// The package's launch intent carries the action and category the launcher activity
		// receives from the home screen. The start-over extra is added to it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.putExtra("com.just4funmobile.ufoinphoto.extra.dialog", true);

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();

		// Only the next started activity is examined, so this holds just if the menu is the first
		// thing launched.
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("com.just4funmobile.ufoinphoto.extra.dialog", false));
		assertTrue(loading.isFinishing());
		// The forwarded intent is fed to a real MainMenuActivity to check the layout it produces.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		assertNotNull(menu.findViewById(R.id.gallery_last_images));
		assertEquals(View.GONE, menu.findViewById(R.id.other_games_1).getVisibility());
	}
}
