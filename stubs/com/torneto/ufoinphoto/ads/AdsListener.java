package com.torneto.ufoinphoto.ads;

/**
 * Stand-in: the callbacks of the ad network's manager (see AdsManager beside it).
 */
public interface AdsListener {
	void onAdLoaded();
	void onPurchaseCompleted(String productID);
	void onAdClosed();
	void onAdFailed();
	void onAdClicked();
	void onAdShown();
	void onAdRewarded();
}
