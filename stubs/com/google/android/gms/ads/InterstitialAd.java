package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the ads SDK's full-screen ad (ad services are not rebuilt here): loadAd "loads" at
 * once and tells the listener; show() opens a plain placeholder dialog reading "Advertisement".
 */
public class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;
	private Dialog mDialog;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
		if (mLoaded && adListener != null) {
			adListener.onAdLoaded();
		}
	}

	public void loadAd(AdRequest adRequest) {
		mLoaded = true;
		if (mAdListener != null) {
			mAdListener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded || (mDialog != null && mDialog.isShowing())) {
			return;
		}
		mDialog = new AlertDialog.Builder(mContext).setTitle("Advertisement")
				.setMessage("Interstitial advertisement").setPositiveButton("Close", null).create();
		mDialog.show();
		if (mAdListener != null) {
			mAdListener.onAdOpened();
		}
	}
}
