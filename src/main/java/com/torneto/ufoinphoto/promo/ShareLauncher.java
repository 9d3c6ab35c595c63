package com.torneto.ufoinphoto.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links: the market app's link, or the web link where no app takes that one.
 */
public class ShareLauncher {

	private static ShareLauncher instance;

	public static synchronized ShareLauncher getInstance(Context context) {
		if (instance == null) {
			instance = new ShareLauncher();
		}
		return instance;
	}

	public void openLink(Activity activity, String marketLink, String webLink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
		}
		activity.startActivity(intent);
	}
}
