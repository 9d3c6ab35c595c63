package com.torneto.ufoinphoto.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.torneto.ufoinphoto.AppLog;

/**
 * Stand-in for the ad network and the store's billing, which can't be had here. No ad can be
 * loaded and nothing can be bought: it answers unpaid. The ads-removed flag and the price are read
 * from preferences that nothing in the app writes, so they are false and null unless a test's own
 * call stores them.
 */
public class AdsManager {

	private static final String PREFERENCES = "ads_manager";
	private static final String ADS_REMOVED = "ads_removed";
	private static final String PRICE = "removeads_price";

	private AdsListener listener;
	private boolean ready;

	public static AdsManager create(Activity activity) {
		return new AdsManager();
	}

	public void setListener(AdsListener listener) {
		this.listener = listener;
	}

	/** No ad network here: the ad fails at once, and the manager is then ready. */
	public void start() {
		AppLog.log("AdsManager: no ad network here, no ad loaded");
		ready = true;
		if (listener != null) {
			listener.onAdFailed();
		}
	}

	public boolean isReady() {
		return ready;
	}

	/** Nothing can be bought here: the purchase never completes and nothing is stored. */
	public void purchase(String productId) {
		AppLog.log("AdsManager: no store here, " + productId + " not bought");
	}

	public static boolean isAdsRemoved(Context context) {
		return getPreferences(context).getBoolean(ADS_REMOVED, false);
	}

	public static String getPrize(Context context) {
		return getPreferences(context).getString(PRICE, null);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
