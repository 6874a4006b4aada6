package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener: the callbacks the app overrides, doing nothing by default.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
