package com.torneto.ufoinphoto.billing;

/**
 * Stand-in: the callbacks of the store's billing manager (see AdsManager beside it).
 */
public interface AdsListener {
	void showAdsButton();
	void hideAdsButton();
	void showAdsButtonOnLoad();
	void hideAdsButtonOnError();
	void hideAdsButtonOnPurchase();
	void onPurchaseFailed(String errorMessage);
	void onBillingReady();
}
