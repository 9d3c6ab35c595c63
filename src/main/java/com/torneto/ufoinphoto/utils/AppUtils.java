package com.torneto.ufoinphoto.utils;

import android.app.Activity;
import android.view.View;

import com.torneto.ufoinphoto.AppLog;

/**
 * Helpers of the main menu. refreshOtherGames is a stand-in: the cross-promotion of the maker's
 * other games has no catalogue here, so their slots stay hidden.
 */
public class AppUtils {

	public static void hideViews(Activity activity, int[] ids) {
		for (int id : ids) {
			View view = activity.findViewById(id);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	public static void refreshOtherGames(Activity activity) {
		AppLog.log("AppUtils: no catalogue of other games, the slots stay hidden");
	}
}
