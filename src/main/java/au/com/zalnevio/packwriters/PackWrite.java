package au.com.zalnevio.packwriters;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Service.StoryWritersService;
import au.com.zalnevio.packwriters.Shared.AdsDisabled;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Home screen. It checks for an account and for Play Services, registers for a reg id, and starts
 * the once-per-run server sync.
 */
public class PackWrite extends FragmentActivity {
	private BusinessServices mBS;
	private Context mContext;
	private Dialog playServicesDialog;
	private View.OnClickListener mUpdateRequiredListener;
	private BroadcastReceiver mMessageReceiver;

	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Confirm that user account exists
		int userId = BusinessServices.getUserId(this);
		// A user id of 0 means no account exists yet, so the registration screen is started.
		if (userId == 0) {
			// New installation, require user registration
			Intent myIntent = new Intent(this, InitialiseAccountActivity.class);
			startActivity(myIntent);
			finish();
			return;
		}

		mContext = this;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		UtilityFunctions.setMenuState(this);
		
		mBS = new BusinessServices();

		if(checkPlayServices()) {
			// Check for an existing registration id
			String regId = mBS.getRegistrationId(this);

			// Background registration runs only when an account exists and no reg id is stored.
			if (userId != 0 && regId.isEmpty()) {
				// Proceed with registration to obtain a reg id in background
				mBS.registerInBackground(mContext, null);
			} else {
				Log.v("StoryWriters", "Already registered");
			}

			TextView userIDNotifyText = (TextView) findViewById(R.id.userIDNotifyText);
			String strUserId = String.valueOf(BusinessServices.getUserId(this));
			userIDNotifyText.setText(userIDNotifyText.getText() + " " + strUserId);

			mUpdateRequiredListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UpgradeRequiredActivity.class);
					startActivity(intent);
				}
			};

			// If no live story exists then enable public story mode
			if (!mBS.storyExists(mContext, StoryStatus.Live, false)) {
				mBS.setPublicStoryMode(mContext, true);
			}
		} else {
			Log.i("StoryWriters", "No valid Google Play Services APK found.");
		}
	}

	@Override
	protected void onDestroy() {
		UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skip the rest if Play Services is unavailable or its dialog has been shown
		boolean dialogStarted = false;	
		// While the error dialog is showing the rest is skipped; once it is gone (the user has
		// acted on it) Play Services is checked again.
		if (playServicesDialog == null || !playServicesDialog.isShowing()) {			
			dialogStarted = !checkPlayServices();
		} else {
			dialogStarted = true; 
		}

		if (!dialogStarted) {
			VisibleActivityApplication.setVisibleActivity(this);	
			
			// Get advert status
			AdsDisabled adsDisabled = VisibleActivityApplication.getAdsDisabled();

			// Check whether user initialised before proceeding
			if (BusinessServices.getUserId(this) == 0) {
				// New installation, require user registration
				Intent myIntent = new Intent(this, InitialiseAccountActivity.class);
				startActivity(myIntent);
				finish();
			} else {
				// Show the option to disable ads if ads are currently being shown
				if (adsDisabled != null && adsDisabled.equals(AdsDisabled.AdsDisabled)) {
					showDisableAdsLink(false);
				} else {
					showDisableAdsLink(true);
				}

				if (mBS == null) {
					mBS = new BusinessServices();
				}

				if (mContext == null) {
					mContext = this;
				}
				
				// Remove un-used public stories
				mBS.retainUnjoinedPublicStories(mContext, UserProfile.getInstance(mContext).getUserId(), 10);

				// The service is started only while a pending server call exists.
				if (mBS.getNextServerCall(this) != null) {
					// Start intent service to process pending server calls
					Intent serviceIntent = new Intent(this, StoryWritersService.class);
					startService(serviceIntent);
				}

				// Gather data from the server only once per application run
				if (!VisibleActivityApplication.isSyncStarted()) {

					// Notifications stay blocked on the first refresh unless the user has a story
					// invitation, a friend or a story.
					boolean blockNotifications = true;
					if (mBS.getStoryInvitationCount(mContext) > 0 || 
						mBS.getFriendCount(mContext, true) > 0 || 
						mBS.getStoryCount(mContext) > 0) {

						blockNotifications = false;
					}
					mBS.refreshDataFromServer(mContext, blockNotifications);
					VisibleActivityApplication.setSyncStarted();
				}

				// Check if upgrade required (on each resume: a home made again in this run too)
				if (mBS.getUpgradeRequired(mContext)) {
					Button btMultiUse = (Button) findViewById(R.id.btMultiUse);
					btMultiUse.setOnClickListener(mUpdateRequiredListener);
					Button startStoryHomeButton = (Button) findViewById(R.id.startStoryHomeButton);
					startStoryHomeButton.setOnClickListener(mUpdateRequiredListener);
					Button storiesHomeButton = (Button) findViewById(R.id.storiesHomeButton);
					storiesHomeButton.setOnClickListener(mUpdateRequiredListener);
				}

				// Check if new version info display needed
				if (!mBS.currentVersionAcknowledged(mContext)) {
					showWhatsNew();
				}

				// Set the status bar if either menu items or unread notifications
				UtilityFunctions.adjustMenuState(this);
				
				Button btnLibraryTab = new Button(mContext);
				btnLibraryTab.setText("Library Tabs");
				btnLibraryTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent =  new Intent(mContext, StoriesLibraryTabActivity.class);						 
						startActivity(intent);						
					}
				});

				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
					String versionText = "version " + pi.versionName;
					// " (Ads Disabled)" is appended only for that exact status.
					if (adsDisabled != null && adsDisabled.equals(AdsDisabled.AdsDisabled)) {
						versionText += " (Ads Disabled)";
					}
					tvVersion.setText(versionText);
				} catch (PackageManager.NameNotFoundException e) {
				}

				// Create the broadcast receiver, if not already created
				mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);

			}
		}
	}

	/**
	 * The tag set here drives btMultiUseClicked: "friends" opens the friends list and "ads" opens
	 * the purchase screen.
	 */
	public void showDisableAdsLink(boolean enable) {
		Button btMultiUse = (Button) findViewById(R.id.btMultiUse);
		Resources res = getResources();

		if (enable) {
			// Display disable ads link to premium version
			btMultiUse.setText(res.getString(R.string.wantAdsDisabledText));
			btMultiUse.setTag("ads");
		} else {
			// Display friends link
			btMultiUse.setText(res.getString(R.string.friendListText));
			btMultiUse.setTag("friends");
		}
	}

	// Display WhatsNewDialog
	public void showWhatsNew() {
		VersionAcknowledgementDialog newFragment = new VersionAcknowledgementDialog();
		FragmentManager fm = getSupportFragmentManager();
		newFragment.show(fm, "Tag");
	}

	// Handles top header menu item clicks
	public void menuItemClicked(View v) {
		String tag = (String) v.getTag(); 
		if (tag.equals("refreshData")) {
			// Refresh from server
			mBS.refreshDataFromServer(mContext, false);
		} else if (tag.equals("whatsNew")) {
			showWhatsNew();
		}
	}

	// Shares a pre-defined invitation through a chooser
	public void tvShareClicked(View v) {
		String subject =  UserProfile.getInstance(mContext).getDisplayName() + " is inviting you to join Story Writers";
		String inviteContent = "You are invited to join me on Story Writers for Android (my Story Writers ID is " + 
				UserProfile.getInstance(mContext).getUserId() +
				") " +
				"http://play.google.com/store/apps/details?id=au.com.zalnevio.packwriters";

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteContent);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareUsingText)));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the height of the bottom toolbar
		TableLayout tlBottomMenu = (TableLayout) findViewById(R.id.tlBottomMenu);
		// The bottom toolbar height is stored in application state before activityPaused is
		// recorded.
		VisibleActivityApplication.setBottomMenuHeight(tlBottomMenu.getHeight());

		VisibleActivityApplication.activityPaused();
	}	

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display the Play Services error dialog when the error is
	 * recoverable, otherwise finish the activity.
	 */
	@SuppressWarnings("static-access")
	private boolean checkPlayServices() {
		// Returns false whenever Play Services is unavailable. A recoverable error shows the
		// dialog and keeps it in playServicesDialog; any other error finishes the activity.
		boolean result = true;
		
		Log.d("StoryWriters","CheckingPlayServices");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.d("StoryWriters","PlayServices NOT Available");
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.d("StoryWriters","PlayServices NOT Available, IS recoverable");
				playServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
				playServicesDialog.show();
			} else {
				Log.d("StoryWriters","PlayServices NOT Available, Device not supported");
				finish();
			}
			result = false;
		} else {
			result = true;
		}
		return result;
	}


	// Redirect to upgrade required screen
	public void redirectToUpgradeRequired(View v) {
		Intent intent = new Intent(getApplicationContext(), UpgradeRequiredActivity.class);
		startActivity(intent);
	}

	public void startStoryClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), StartStoryActivity.class);
		startActivity(intent);
	}

	public void btMultiUseClicked(View v) {
		String btTag = (String) v.getTag();
		// Any tag other than "friends", including "ads", opens the purchase screen.
		if (btTag.equals("friends")) {
			Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
			startActivity(intent);			
		} else {
			Intent intent = new Intent(mContext, PurchaseDisableAdsActivity.class);
			startActivity(intent);
		}
	}

	public void storiesLibraryClicked(View v) {		
		Intent intent = new Intent(getApplicationContext(), StoriesLibraryTabActivity.class);
		startActivity(intent);  	
	}	

	public void topHeaderButtonClick(View v) {
		mBS.topHeaderNavigation(mContext, this.getClass(), v);
	} 
}
