/*
 * Sells a one-time in-app product that turns off ads, through the Google Play In-app Billing
 * service bound in onCreate. The button handler asks the bound service for a buy intent tagged
 * with a fresh random payload and launches it with request code 1001. onActivityResult checks that
 * the returned purchase names the same product and payload, then calls
 * VisibleActivityApplication.setAdsDisabled() and hides the purchase controls. onDestroy unbinds
 * the service and unregisters the local broadcast receiver that onResume sets up.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.android.vending.billing.IInAppBillingService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDisableAdsActivity extends Activity {

    BusinessServices mBS;
    /**
     * Null until onServiceConnected runs and again after a disconnect; a purchase attempted then
     * raises a NullPointerException, which btDisableAdsClicked catches and reports in a toast.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * Payload of the current purchase attempt. onActivityResult accepts a purchase only when its
     * developerPayload equals this value, so each new click replaces the value expected.
     */
    String mDeveloperPayload;
    private BroadcastReceiver mMessageReceiver;
    Context mContext;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_disable_ads);

        mContext = this;
        mBS = new BusinessServices();

        // The explicit package limits the bind to the Play Store's billing service, and
        // BIND_AUTO_CREATE starts it if needed. The connection arrives asynchronously, so mService
        // may still be null just after this call.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A receiver is obtained from the utility on each resume, passing the previous one;
        // onDestroy unregisters whichever one is held last.
        mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
    }

    public void btDisableAdsClicked(View view) {

        //create a unique developer payload id
        mDeveloperPayload = UUID.randomUUID().toString();

        PendingIntent pendingIntent;
        try {
            // The arguments are billing API version 3, this app's package, the product id
            // "disableads01", the "inapp" item type and the payload; onActivityResult checks the
            // same product id again.
            Bundle buyIntentBundle = mService.getBuyIntent(3, "au.com.zalnevio.packwriters", "disableads01", "inapp", mDeveloperPayload);
            pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 1001 must match the check in onActivityResult; the three zeros are the
            // flag mask, flag values and extra flags, so no intent flags are changed.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));

        } catch (RemoteException e) {
            Toast.makeText(mContext, "Error: RemoteException", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            Toast.makeText(mContext, "Error: SendIntentException", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (NullPointerException e) {
            Toast.makeText(mContext, "Error: NullPointerException", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled. The result text is made visible before the outcome is
        // known, so a result code not listed below, such as 4, shows whatever text the view
        // already held.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            TextView tvResultText = (TextView)findViewById(R.id.tvResultText);
            TextView tvDisableAdsDescription = (TextView)findViewById(R.id.tvDisableAdsDescription);
            Button btDisableAds = (Button)findViewById(R.id.btDisableAds);

            tvResultText.setVisibility(View.VISIBLE);

            // RESULT_OK or 0 leads to reading INAPP_PURCHASE_DATA as JSON; ads are disabled only
            // when both productId and developerPayload match, and otherwise no message is set.
            if (resultCode == Activity.RESULT_OK || resultCode == 0) {
                //process the json result
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String purchasedProductId = jo.getString("productId");
                    String receivedDeveloperPayload = jo.getString("developerPayload");

                    if (purchasedProductId.equals("disableads01") && receivedDeveloperPayload.equals(mDeveloperPayload)) {
                        VisibleActivityApplication.setAdsDisabled();
                        tvResultText.setText("Thank-you for your purchase.  Ads successfully disabled!  " +
                                "Your order id is:\n\r\n\r" + jo.getString("orderId"));
                        tvDisableAdsDescription.setVisibility(View.GONE);
                        btDisableAds.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    tvResultText.setText("Failure to read Google Play Store response.");
                    e.printStackTrace();
                } catch (NullPointerException npe) {
                    // A NullPointerException raised while reading the purchase is reported as an
                    // incomplete purchase.
                    tvResultText.setText("Google Play Store purchase not completed.");
                    npe.printStackTrace();
                }

            } else if (resultCode == 1) {
                //user cancelled purchase
                tvResultText.setText("Error: User Cancelled");
            } else if (resultCode == 2) {
                tvResultText.setText("Error: Invalid command for API");
            } else if (resultCode == 3) {
                tvResultText.setText("Error: Product not available for purchase");
            } else if (resultCode == 5) {
                //Developer Error
                tvResultText.setText("Error: Invalid application configuration");
            } else if (resultCode == 6) {
                //Error
                tvResultText.setText("Error: Fatal error during API action");
            } else if (resultCode == 7) {
                //Item Already Owned
                VisibleActivityApplication.setAdsDisabled();
                // Handled like a successful purchase: ads are disabled and the description and
                // button are hidden.
                tvResultText.setText("Our records show that you have already disabled ads.");
                tvDisableAdsDescription.setVisibility(View.GONE);
                btDisableAds.setVisibility(View.GONE);
            } else if (resultCode == 8) {
                //Item Not Owned
                tvResultText.setText("Error: Can't consume item not owned");
            }

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // mServiceConn is assigned at declaration and never cleared, so this check always passes
        // and unbindService always runs.
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    public void topHeaderButtonClick(View view) {
        mBS.topHeaderNavigation(mContext, this.getClass(), view);
    }


}
