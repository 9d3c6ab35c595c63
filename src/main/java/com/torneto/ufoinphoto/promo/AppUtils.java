package com.torneto.ufoinphoto.promo;

import android.app.Activity;

import com.torneto.ufoinphoto.AppLog;

/**
 * Store links by catalogue number. The catalogue holds one app, this one. setupOtherApps and
 * refreshOtherApps are a stand-in: the cross-promotion of the maker's other apps has no catalogue
 * here, so their slots stay hidden.
 */
public class AppUtils {

	private static final int THIS_APP = 26;
	private static final String THIS_APP_PACKAGE = "com.torneto.ufoinphoto";

	private static String getPackage(int appNumber) {
		return appNumber == THIS_APP ? THIS_APP_PACKAGE : null;
	}

	public static String getMarketLink(int appNumber) {
		String packageName = getPackage(appNumber);
		return packageName == null ? null : "market://details?id=" + packageName;
	}

	public static String getWebLink(int appNumber) {
		String packageName = getPackage(appNumber);
		return packageName == null ? null : "https://play.google.com/store/apps/details?id=" + packageName;
	}

	public static void setupOtherApps(Activity activity, int[] ids) {
		com.torneto.ufoinphoto.utils.AppUtils.hideViews(activity, ids);
	}

	public static void refreshOtherApps(Activity activity) {
		AppLog.log("AppUtils: no catalogue of other apps, the slots stay hidden");
	}
}
