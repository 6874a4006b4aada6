package au.com.zalnevio.packwriters.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Stand-in for the in-app billing helper (billing is not rebuilt here): only the members the app
 * calls. It binds the store's billing service, checks billing support and reads the owned
 * purchases from it; with no store bound, setup fails. The store decides what is owned.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private final Context mContext;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * The public key is ignored, so no purchase signature is checked, unlike the library's helper,
	 * which verifies each purchase with it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(IABHELPER_ERROR_BASE, "Billing service unavailable on device.");
				} else {
					try {
						int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Billing is not supported.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		boolean bound;
		try {
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (RuntimeException e) {
			bound = false;
		}
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR_BASE, "Billing service unavailable on device."));
		}
	}

	/**
	 * The library's helper throws if setup has not finished and posts the listener back through
	 * the caller's Handler. This one does neither: the listener runs on the new thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
					int response = owned.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
					ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					if (response == BILLING_RESPONSE_RESULT_OK && skus != null) {
						for (String sku : skus) {
							inventory.addPurchase(sku);
						}
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					} else {
						result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
								"Error refreshing inventory.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
				} catch (NullPointerException e) {
					result = new IabResult(IABHELPER_ERROR_BASE, "Billing service not connected.");
				}
				listener.onQueryInventoryFinished(result, inventory);
			}
		}).start();
	}

	public void dispose() {
		if (mServiceConn != null && mService != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				// not bound any more
			}
		}
		mServiceConn = null;
		mService = null;
	}
}
