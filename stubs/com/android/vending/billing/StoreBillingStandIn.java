package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service (billing is not rebuilt here). It always answers
 * unpaid: billing is supported, no purchase is ever owned, and a buy is never granted (the buy
 * request answers BILLING_UNAVAILABLE with no buy intent). The host hands it to the app's
 * bindService for the store's billing intent.
 */
public class StoreBillingStandIn extends IInAppBillingService.Stub {
	public static final String STORE_PACKAGE = "com.android.vending";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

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
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return bundle;
	}
}
