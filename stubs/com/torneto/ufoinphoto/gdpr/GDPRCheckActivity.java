package com.torneto.ufoinphoto.gdpr;

import android.app.Activity;
import android.content.Context;

import com.torneto.ufoinphoto.AppLog;

/**
 * Stand-in for the ad network's consent form, which can't be had here. Consent counts as required
 * only where a test's own call sets the preference.
 */
public class GDPRCheckActivity extends Activity {

	private static final String PREFERENCES = "gdpr";
	private static final String CONSENT_REQUIRED = "consent_required";

	public static boolean isConsentRequired(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(CONSENT_REQUIRED, false);
	}

	public static void openConsentForm(Activity activity) {
		AppLog.log("GDPRCheckActivity: no consent form here");
	}
}
