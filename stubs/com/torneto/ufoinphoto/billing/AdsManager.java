package com.torneto.ufoinphoto.billing;

import android.content.Context;

/**
 * Stand-in for the store's billing, which can't be had here: it answers unpaid. The remove-ads
 * button shows unless ads.AdsManager says the ads are removed, and every purchase fails.
 */
public class AdsManager {

	private static AdsManager instance;

	private Context context;
	private AdsListener listener;
	private boolean ready;

	/** The one instance, answering for the application that asks. */
	public static synchronized AdsManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdsManager();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void setListener(AdsListener listener) {
		this.listener = listener;
	}

	public void start() {
		ready = true;
		listener.onBillingReady();
		if (com.torneto.ufoinphoto.ads.AdsManager.isAdsRemoved(context)) {
			listener.hideAdsButton();
		} else {
			listener.showAdsButtonOnLoad();
		}
	}

	public boolean isReady() {
		return ready;
	}

	/** Nothing can be bought here: the purchase fails and nothing is stored. */
	public void purchase(String productId) {
		listener.onPurchaseFailed("No store here: " + productId + " can't be bought");
	}
}
