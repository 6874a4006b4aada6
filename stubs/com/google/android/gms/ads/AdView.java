package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ads SDK's banner view (ad services are not rebuilt here): a plain visible
 * placeholder strip reading "Advertisement". loadAd "loads" at once and tells the listener.
 */
public class AdView extends TextView {
	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;
	private boolean mPaused;

	public AdView(Context context) {
		super(context);
		setText("Advertisement");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 224, 130));
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
		float density = getResources().getDisplayMetrics().density;
		setHeight((int) (adSize.getHeight() * density));
	}

	public AdSize getAdSize() {
		return mAdSize;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (mAdListener != null) {
			mAdListener.onAdLoaded();
		}
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void destroy() {
		mAdListener = null;
	}
}
