/*
 * Runs on a worker thread for each intent handed over by GcmBroadcastReceiver. BusinessServices
 * processes the message first, and then the wake lock held for that intent is released.
 */
package au.com.zalnevio.packwriters.Service;

import android.app.IntentService;
import android.content.Intent;

import au.com.zalnevio.packwriters.BusinessServices;
import au.com.zalnevio.packwriters.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {
	
    public GcmIntentService() {
        super("GcmIntentService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		BusinessServices bs = new BusinessServices();
		// Processing has to finish before completeWakefulIntent, so the device stays awake until
		// the message has been handled.
		bs.processMessage(this, intent);
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}


}
