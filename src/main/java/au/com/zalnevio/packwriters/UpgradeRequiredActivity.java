/*
 * Blocks the user on an upgrade screen while a background task asks BusinessServices every two
 * seconds whether an upgrade is still required. Once the answer is no, it shows a toast, opens
 * PackWrite and closes itself. The update button opens the app's market listing, and header taps
 * go to the shared navigation in BusinessServices.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class UpgradeRequiredActivity extends Activity {

	private BusinessServices mBS;
	private Context mContext;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // It must be called before setContentView()
        setContentView(R.layout.upgrade_required);
        
        mBS = new BusinessServices();
        mContext = this;
        
        // Polling starts once the layout is set, so the screen stays visible for the whole wait.
        new CheckUpgradeRequiredAsyncTask().execute();
    }
	
	
	public void btnUpdateApp_clicked(View view){
		
     	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=au.com.zalnevio.packwriters"));
    	startActivity(intent);

	}
	
	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(mContext, this.getClass(), view);
	}
	
	
	
	private class CheckUpgradeRequiredAsyncTask extends AsyncTask<Void, Void, Void> {
		
		@Override
        protected Void doInBackground(Void... params) {
        	boolean upgradeRequired;
        	// Poll until the upgrade is no longer required
    		do{
        		// Each pass asks again, and the loop sleeps only while the answer is still true,
        		// so a false result ends it at once. An interrupted sleep is only logged, and the
        		// loop keeps going.
        		upgradeRequired = mBS.getUpgradeRequired(mContext);
        		if (upgradeRequired) {
        			try {
        				Thread.sleep(2000);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        		}
        	} while (upgradeRequired == true);
    		return null;
        }

        protected void onPostExecute(Void v) {
	    	Toast.makeText(mContext, "Upgrade Completed", Toast.LENGTH_SHORT).show();
        	Intent intent = new Intent(mContext, PackWrite.class);
        	startActivity(intent);
        	// mContext holds this activity, so the cast lets the task close the upgrade screen
        	// after starting PackWrite.
        	Activity activity = (Activity) mContext;
        	activity.finish();
        }

    }	
	
}
