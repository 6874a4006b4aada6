/*
 * Keeps process-wide static state: the activity on screen, a cached public story, the bottom menu
 * height, a sync-started flag and the ads state. On creation it starts CheckAdsDisabled, a
 * background task that waits until some activity is visible. If that activity is PackWrite, the
 * task asks the billing helper whether the ads-removal purchase is owned and sets the ads state
 * from the answer. The task polls visibleActivity, so it only goes on once something calls
 * setVisibleActivity.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;

import au.com.zalnevio.packwriters.Shared.AdsDisabled;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.util.IabHelper;
import au.com.zalnevio.packwriters.util.IabResult;
import au.com.zalnevio.packwriters.util.Inventory;

public class VisibleActivityApplication extends Application {

	/**
	 * Written on the UI thread and read by the background task while it polls.
	 */
	private static Activity visibleActivity;
	private static Story mPublicStory;
	private static int mBottomMenuHeight;
	private static AdsDisabled mAdsDisabled;
	public static boolean mThrowTimeoutException = false;
	/**
	 * Only ever set to true; nothing here resets it, so it stays true for the life of the process.
	 */
	private static boolean mSyncStarted = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mBottomMenuHeight = 0;
		// getAdsDisabled returns AdsActive until the task replaces it with QueryingGooglePlay.
		mAdsDisabled = AdsDisabled.AdsActive;
		initiateAdsDisabledCheck();
	}

	public static void initiateAdsDisabledCheck() {
		// Each call starts a new task, and every task writes the same static mAdsDisabled.
		new CheckAdsDisabled().execute();
	}

	public static void setAdsDisabled() {
		mAdsDisabled = AdsDisabled.AdsDisabled;
	}

	public static AdsDisabled getAdsDisabled() {
		return mAdsDisabled;
	}

	public static boolean isSyncStarted() {
		return mSyncStarted;
	}

	public static void setSyncStarted() {
		mSyncStarted = true;
	}

	// the currently visible activity, or null while none is resumed

	public static Activity getVisibleActivity() {
		return visibleActivity;
	}

	public static void setVisibleActivity(Activity activity) {
		visibleActivity = activity;
	}

	public static void activityPaused() {
		// Clearing this makes a waiting CheckAdsDisabled keep polling, and makes the purchase
		// listener skip touching the activity.
		visibleActivity = null;
	}

	public static void cacheStory(Story story) {
		mPublicStory = story;
	}

	public static Story getCachedStory() {
		return mPublicStory;
	}

	public static void setBottomMenuHeight(int h) {
		mBottomMenuHeight = h;
	}

	public static int getBottomMenuHeight() {
		return mBottomMenuHeight;
	}

	private static class CheckAdsDisabled extends AsyncTask<Void, Void, Void> {

		IabHelper mHelper;

		@Override
		protected Void doInBackground(Void... params) {

			BusinessServices bs = new BusinessServices();

			try {
				// Set before waiting, so the polling loop below keeps spinning until a listener
				// replaces this value.
				mAdsDisabled = AdsDisabled.QueryingGooglePlay;
				// Polls every 200 ms until an activity is visible. The outer while repeats the
				// same test, so the two loops act as one.
				while (visibleActivity == null) {
					// wait for an activity to become visible before querying
					do {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// doesn't matter, wakes up just a millisecond or so earlier
							e.printStackTrace();
						}
					}
					while (visibleActivity == null);
				}

				// Only PackWrite starts the billing query. Any other first visible activity leaves
				// mAdsDisabled null, so callers of getAdsDisabled must handle null.
				if (visibleActivity.getClass() != PackWrite.class) {
					// no need to check if ads disabled in any other activity
					mAdsDisabled = null;
				}
				else {
					Activity context = VisibleActivityApplication.visibleActivity;
					// The helper is built on the visible activity, using the license key from
					// BusinessServices.
					mHelper = new IabHelper(context, bs.getAppLicenseKey());
					// startSetup reports through this listener. On success it queries the
					// inventory, and that listener sets the final state: ConnectionError,
					// AdsDisabled or AdsActive.
					mHelper.startSetup(new
							   IabHelper.OnIabSetupFinishedListener() {
						   public void onIabSetupFinished(IabResult result) {
							   if (!result.isSuccess()) {
								   // Oh noes, there was a problem.
								   mAdsDisabled = AdsDisabled.ConnectionError;
							   } else {

								   IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
													   IabHelper.QueryInventoryFinishedListener() {

									   @Override
									   public void onQueryInventoryFinished(IabResult result, Inventory inv) {

										   if (result.isFailure()) {
											   // handle error here
											   mAdsDisabled = AdsDisabled.ConnectionError;
										   } else {
											   // does the user have the premium upgrade?
											   if (inv.hasPurchase("disableads01"))  {
												   mAdsDisabled = AdsDisabled.AdsDisabled;
												   // if activity is PackWrite then remove the DisableAds link
												   Activity currentActivity = getVisibleActivity();
												   if (currentActivity != null) {
													   // The class check guards the cast, because the
													   // listener can run after the user has moved to
													   // another activity.
													   if (currentActivity.getClass() == PackWrite.class) {
														   ((PackWrite) currentActivity).showDisableAdsLink(false);
													   }
												   }
											   }
											   else
												   mAdsDisabled = AdsDisabled.AdsActive;
										   }
									   }
								   };

							       mHelper.queryInventoryAsync(mGotInventoryListener);
							   }
						   }
					   });

					// pause this async task until the query has completed
					while (mAdsDisabled.equals(AdsDisabled.QueryingGooglePlay)) {
						// Polls every 100 ms until one of the listeners replaces
						// QueryingGooglePlay with a final state.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// doesn't matter, wakes up just a millisecond or so earlier
							e.printStackTrace();
						}
					}

					// The helper is disposed only after a listener has set a final state, so the
					// query has already answered.
					if (mHelper != null) mHelper.dispose();
					mHelper = null;
				}
	        }
			catch (IllegalArgumentException e) {
				// An IllegalArgumentException thrown on this thread during setup is recorded as
				// ConnectionError.
				mAdsDisabled = AdsDisabled.ConnectionError;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
		}
	}


}
