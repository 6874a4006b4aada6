package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service (billing is not rebuilt here). It always answers
 * unpaid: billing is supported, no purchase is ever owned, and a buy is never granted (the buy
 * intent opens the store's buy screen, BuyScreen, which ends at once refused: RESULT_CANCELED with
 * BILLING_UNAVAILABLE and no purchase data). The host hands it to the app's bindService for the
 * store's billing intent, and carries the buy screen's result back to the app.
 */
public class StoreBillingStandIn extends IInAppBillingService.Stub {
	public static final String STORE_PACKAGE = "com.android.vending";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final Context mContext;

	public StoreBillingStandIn(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
				new Intent(mContext, BuyScreen.class), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** The store's buy screen: it grants nothing and ends at once as refused. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
			finish();
		}
	}
}
