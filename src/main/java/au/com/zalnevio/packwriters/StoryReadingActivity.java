/*
 * Shows one story's entries as stacked panels, builds a plain-text copy of the story for sharing,
 * and lets the user add an entry, join or leave, complete or terminate, or reload. onCreate loads
 * the story either by local id or from the application cache, sets up ads, registers a local
 * broadcast receiver and builds the Volley listener that every server request made here reports
 * back to. onResume decides whether to display local entries, sync from the server first, or load
 * the whole story before anything can be shown. displayStory rebuilds all entry views, the entry
 * form and the menu each time it runs. mWaitingForListener, mProgressDialog and mHasPendingEntry
 * are shared between lifecycle methods, the listener, the broadcast receiver and the background
 * retry task.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.AdsDisabled;
import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.EntryAuthor;
import au.com.zalnevio.packwriters.Shared.EntryStatus;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.Shared.VolleyServiceListener;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONException;

public class StoryReadingActivity extends Activity {
	
	private Context mContext;
	private Activity mThisActivity;
	private Story mStory;
	/**
	 * Local row id of the story; stays 0 when the story came from the cache without a local copy,
	 * until onResume or the listener finds one.
	 */
	private int mStoryId;
	/**
	 * Plain-text version of the whole story assembled by displayStory and sent by the share menu
	 * item; stays empty when there are no entries.
	 */
	private String mStoryTextOutput;
	/**
	 * Set after a successful insert so onPause does not warn that an entry-less story stays in
	 * Editing.
	 */
	private boolean mNewEntrySaved;
	/**
	 * Limits the server reload that displayStory forces for an empty non-Editing story to once per
	 * resume; onResume clears it.
	 */
	private boolean mForcedEntriesRefresh;
	/**
	 * Once set by a new-entry arrival, btnSaveEntry ignores every later tap for the life of this
	 * activity instance.
	 */
	private boolean mCancelEntrySave;
	/**
	 * Read only by onPause to decide whether to warn that a story without players stays in
	 * Editing.
	 */
	private boolean mStoryHasPlayers;
	/**
	 * Latest word or character count computed by the text watcher; btnSaveEntry checks it against
	 * the story's limits.
	 */
	private int mTotalEntryUnits;
	/**
	 * Guard flag that stops afterTextChanged from running its count while a previous call is still
	 * in progress.
	 */
	private boolean mCalculatingEntryLength;
	/**
	 * True while a displayed entry has no server id; PendingRetryAsyncTask keeps looping only
	 * while this holds, so clearing it stops the task.
	 */
	private boolean mHasPendingEntry;
	/**
	 * Highest server entry id among the displayed entries; btnSaveEntry compares it with the last
	 * synced id to detect entries the user has not seen.
	 */
	private int mLastViewedServerEntryId;
	/**
	 * PENDING label of the entry not yet on the server, hidden when a broadcast asks only to clear
	 * the pending state.
	 */
	private TextView mTvPendingIntro;
	/**
	 * Read by newEntryArrival, which on old API levels finishes a paused activity instead of
	 * showing a dialog.
	 */
	private boolean mActivityPaused;
	private ArrayList<Entry> mEntries;
	private BusinessServices mBS;
	private VolleyServiceListener mVolleyServiceListener;
	/**
	 * True from a server reload request until the listener answers; onResume then skips its normal
	 * display path.
	 */
	private boolean mWaitingForListener;
	private ProgressDialog mProgressDialog;
	private boolean mIsStoryParticipant;
	/**
	 * Last dialog built by onCreateDialog, checked so a second new-entry dialog is not shown over
	 * a showing one.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Friend list passed in by the caller and handed on to the friends screen and to the reopened
	 * reading screen.
	 */
	private String mPredefinedFriendsCSV;
	/**
	 * Opening mode from the intent; "new" (or a positive entry index) makes displayStory scroll to
	 * the last entry.
	 */
	private String mStoryEntryActivityMode;
	private int mEntryIndex;
	private AdsDisabled mAdsDisabled;
	/**
	 * Per-user cache filled by getEntryAuthor so author lookups hit the database once per user.
	 */
	private SparseArray<EntryAuthor> mEntryAuthors;
	/**
	 * Status captured once in onCreate; displayStory uses it for the prompt and share text, while
	 * the menu logic rereads storyStatusId.
	 */
	private StoryStatus mStoryStatus;
	/**
	 * Newest local entry timestamp recorded just before a sync, so the listener can tell whether
	 * the sync brought anything new.
	 */
	private long mEntriesLastUpdated;
	private InterstitialAd mInterstitial;
	private AdView mAdView;
	/**
	 * True only when the banner path was taken; guards AdView pause, resume and destroy, since
	 * mAdView is otherwise not set here.
	 */
	private boolean mBannerShown;

	/**
	 * Handles "storyReadingEvent" local broadcasts. A missing or zero storyId is ignored;
	 * joinConfirmed routes to confirmJoin, anything else to newEntryArrival with the
	 * clearPendingOnly flag.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    int storyId = intent.getIntExtra("storyId", 0);
	    boolean clearPendingOnly = intent.getBooleanExtra("clearPendingOnly", false );
	    boolean joinConfirmed = intent.getBooleanExtra("joinConfirmed", false );
    	if (storyId > 0) {	
    		if (joinConfirmed)
    			confirmJoin(storyId);
    		else
    			newEntryArrival(storyId, clearPendingOnly);
    	}	
	  }
	};	
	
	/**
	 * Reads the intent extras, loads the story, works out whether the owner has any players, shows
	 * title and status, sets up ads and wires the receiver and server listener before onResume
	 * runs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mThisActivity = this;
        mEntryAuthors = new SparseArray<EntryAuthor>();
        mWaitingForListener = false;
		setContentView(R.layout.story_reading);
		mContext = this;
        mNewEntrySaved = false; 
        mCancelEntrySave = false;
        mIsStoryParticipant = false;
        mAdsDisabled = VisibleActivityApplication.getAdsDisabled();
        mCalculatingEntryLength = false;
        Bundle extras = getIntent().getExtras();
        mStoryEntryActivityMode = "new";
        // When the intent has no extras the NullPointerException is swallowed, so mode stays
        // "new", storyId stays 0 and the friend list stays null.
        try {
        	mStoryEntryActivityMode = extras.getString("mode");
        	mStoryId = extras.getInt("storyId");
        	mPredefinedFriendsCSV = extras.getString("predefinedFriendsCSV");
        } catch (NullPointerException e) {
        	//Do nothing
        }
        mEntryIndex = 0;
        try {
        	mEntryIndex = extras.getInt("entryIndex"); 
        } catch (Exception e) {
        	 //Do nothing
        }
        mBS = new BusinessServices();
        // With no positive local id the story comes from the application-wide cached story instead
        // of the database.
        if (mStoryId > 0)
        	mStory = mBS.getStory(this, mStoryId, 0);
        else
        	mStory = VisibleActivityApplication.getCachedStory();
        // Runs in the background with the server story id; that task does nothing when the id is
        // 0.
        new ClearNewEntryNotifications().execute(mStory.serverStoryId);
        mStoryHasPlayers = false;
        // The owner counts as having players only with at least one active invitation or
        // participant; for anyone else the owner is another player, so the flag is always true.
        if (UserProfile.getInstance(mContext).getUserId() == mStory.ownerUserId) {
        	if (mBS.getActiveStoryInvitationsCount(this, mStoryId) > 0 || mBS.getStoryParticipantsCount(this, mStoryId) > 0)
        		mStoryHasPlayers = true;
        } else  
        	mStoryHasPlayers = true;
        TextView tvStoryReadingStatus = (TextView)findViewById(R.id.tvStoryReadingStatus); 
        mStoryStatus = StoryStatus.reverseLookup(mStory.storyStatusId);
        tvStoryReadingStatus.setText(mStoryStatus.name());
        TextView tvStoryTitle = (TextView)findViewById(R.id.tvStoryTitle); 
        tvStoryTitle.setText(" " + mStory.title);
        mBannerShown = false;
        // Ads are skipped only when the disabled flag is set; otherwise BusinessServices chooses
        // between a full-screen interstitial and a banner placed in llStoryReading.
        if (mAdsDisabled == null || !mAdsDisabled.equals(AdsDisabled.AdsDisabled))
        	if (mBS.showInterstitialAd(mThisActivity)) {
        		// Create the interstitial.
        		mInterstitial = new InterstitialAd(mContext);
        		mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        		// Create ad request.
        		AdRequest adRequest = new AdRequest.Builder().build();
        		// Begin loading your interstitial.
        		mInterstitial.loadAd(adRequest);
        		// The interstitial is shown as soon as its ad finishes loading.
        		mInterstitial.setAdListener(new AdListener() {
        			@Override
        			public void onAdLoaded() {
        				super.onAdLoaded();
        				mInterstitial.show();
        			}
        		});        		
        	} else {
        		LinearLayout llStoryReading = (LinearLayout)findViewById(R.id.llStoryReading);
        		mAdView = mBS.showAdMob(mThisActivity, mAdView, llStoryReading);
        		mBannerShown = true;
        	}
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
			    new IntentFilter("storyReadingEvent"));		
		// Single callback for every sync and reload started here. All-zero arguments with no error
		// mean the story no longer exists, so the screen closes. A non-zero lastUpdated is a sync
		// result: with 1000 recorded by checkForNewEntries, a reply of 1200 redisplays and toasts,
		// while 1000 does nothing. A non-zero storyId with lastUpdated 0 is a finished reload: the
		// story is reread by that local id and shown, returning early so the error handling below
		// is skipped. Other paths report any error, then dismiss the dialog and clear the waiting
		// flag.
		mVolleyServiceListener = new VolleyServiceListener() {  
			@Override  
			public void volleyReturn(int storyId, int lastUpdated, int waitNumberOfVolleyReturns, VolleyError volleyError, JSONException jsonException) { 
				if (storyId == 0 && lastUpdated == 0 && volleyError == null && jsonException == null) {
					Toast.makeText(mContext, "This story has been removed", Toast.LENGTH_SHORT).show();
					mThisActivity.finish();
				}
				if (lastUpdated != 0) {
			        Log.i("StoryWriters", "Completed update: syncStoryFromServer");
			        if (lastUpdated > mEntriesLastUpdated) {
						displayStory();
						Toast.makeText(mContext, "Entries added", Toast.LENGTH_SHORT).show();
			        }
				} else if (storyId != 0) {
					mStoryId = storyId;
					mStory = mBS.getStory(mContext, storyId, 0);
					if (mProgressDialog != null)
							mProgressDialog.dismiss();
					mWaitingForListener = false;
					displayStory();
					return;
				}
				if (volleyError != null) {
					Toast.makeText(mContext, "Server communications error: " + volleyError, Toast.LENGTH_LONG).show();
					Log.i("StoryWriters", "Server communications error: " + volleyError);
				} else if (jsonException != null) {
					Toast.makeText(mContext, "JSONException:" + jsonException.getMessage(), Toast.LENGTH_LONG).show();
					Log.i("StoryWriters", "JSONException: " + jsonException.getMessage());
				}
				if (mProgressDialog != null)
						mProgressDialog.dismiss();
				mWaitingForListener = false;
			}  
		}; 		
	}
	
	/**
	 * Public stories check whether the viewer is the owner or a participant; non-participants with
	 * a local copy also get a server sync. A public story with no local id is looked up by server
	 * id, and if still missing a progress dialog is shown and the full story is reloaded, with the
	 * listener setting mStoryId and displaying. Non-public stories are displayed directly with the
	 * viewer treated as a participant.
	 */
	protected void onResume() {
		super.onResume();
		Log.d("StoryWriters", "StoryReadingActivity.onResume()");
		// Lets displayStory force one server reload again in this resume if the entry list turns
		// out empty.
		mForcedEntriesRefresh = false;
		if (mBannerShown)
			mAdView.resume();	
		mActivityPaused = false;
		if (!mWaitingForListener) {
			Log.d("StoryWriters", "StoryReadingActivity.onResume(): not waiting for a listener");
			if (!mStory.publicView) {
				mIsStoryParticipant = true;
				displayStory();
			} else {
				if ((mStory.ownerUserId == UserProfile.getInstance(mContext).getUserId()) || mBS.isStoryParticipant(mContext, mStory))
					mIsStoryParticipant = true;
				if (mStoryId != 0) {
					if (!mIsStoryParticipant) {
						checkForNewEntries();
						displayStory();
					} else
					    displayStory();
				} else {
					Story story = mBS.getStory(mContext, 0, mStory.serverStoryId);
					if (story.storyId > 0) {
						mStoryId = story.storyId;
						checkForNewEntries();
						displayStory();
					} else {
						mProgressDialog = ProgressDialog.show(mContext, "", "Loading Story...", true);
						mProgressDialog.show();
						mWaitingForListener = true;
						mBS.reloadStoryExtensionsFromServer(mContext, mStory, false, true, mVolleyServiceListener);
					}
				}
			}	
		} else {
			// onPause dismisses and nulls the progress dialog, so it is shown again here if
			// nothing has arrived yet.
			Log.d("StoryWriters", "StoryReadingActivity.onResume(): waiting for a listener");
			ArrayList<Entry> entries = mBS.getStoryEntries(mContext, mStoryId);
			if (entries != null && entries.size() == 0 && mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(mContext, "", "Loading Story...", true);
				mProgressDialog.show();
			}
		}
		VisibleActivityApplication.setVisibleActivity(mThisActivity);
	}	
	
	/**
	 * The timestamp must be read before the sync starts, so the listener compares against the
	 * state the user was looking at.
	 */
	private void checkForNewEntries() {
		mEntriesLastUpdated = mBS.getLatestStoryObject(mContext, "Entry", mStory.storyId);
		Log.i("StoryWriters", "About to update: syncStoryFromServer");
		mBS.syncStoryFromServer(mContext, mStory.serverStoryId, false, true, mVolleyServiceListener);
	}	
	
	/**
	 * Clears pending state, rereads entries and, for a story not in Editing that has none, starts
	 * one forced server reload while still drawing the empty screen. It then builds one panel per
	 * entry and the share text, chooses the entry prompt, shows or hides the form, scrolls, and
	 * sets menu item visibility.
	 */
	private void displayStory() { 
		mHasPendingEntry = false;
		mLastViewedServerEntryId = 0;
		mEntries = mBS.getStoryEntries(mContext, mStoryId);
		// The status enum's toString is parsed as its numeric id, so this compares the stored id
		// with the Editing id.
		if (mStory.storyStatusId != Integer.valueOf(StoryStatus.Editing.toString()) && !mForcedEntriesRefresh && mEntries != null && mEntries.size() == 0) {
			mForcedEntriesRefresh = true;
			mProgressDialog = ProgressDialog.show(mContext, "", "Reloading Story...", true);
			mProgressDialog.show();
			mWaitingForListener = true;
			mBS.reloadStoryExtensionsFromServer(mContext, mStory, false, true, mVolleyServiceListener);
		}
		mStoryTextOutput = "";
		String newLine = System.getProperty("line.separator");
		// The promotional text is placed both before the first entry and after the last one in the
		// share text; its wording depends on whether the story is Live.
		String sourcePromoTag = "(This story shared by '" + UserProfile.getInstance(mContext).getDisplayName() + "' and ";
		if (mStoryStatus.equals(StoryStatus.Live))
			sourcePromoTag = sourcePromoTag + " is still in progress & being ";
		else
			sourcePromoTag = sourcePromoTag + " has been ";
		sourcePromoTag = sourcePromoTag + "written in Story Writers, the Android app for collaborative story writing in real time.  The leader of this story is " + getEntryAuthor(mStory.ownerUserId).name + " with a Story Writers ID of '" + mStory.ownerUserId + "'.  To find out more go to http://play.google.com/store/apps/details?id=au.com.zalnevio.packwriters )" + newLine + newLine;			
		if (mEntries.size() > 0) {
			mStoryTextOutput = mStoryTextOutput + sourcePromoTag;
			LinearLayout llContentLayout = (LinearLayout)findViewById(R.id.llContentLayout);
			// displayStory runs again on every resume and listener reply, so old panels must be
			// removed before adding new ones.
			llContentLayout.removeAllViews();
			LayoutParams layoutParamsEntryIntro = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParamsEntryIntro.setMargins(3, 0, 0, 1);
			LayoutParams layoutParamsEntryContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParamsEntryContent.setMargins(1, 0, 1, 0);
			LayoutParams llEntryPanelParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			llEntryPanelParams.setMargins(0, 0, 0, 10);
			for (int i = 0; i < mEntries.size(); i++) {
				Entry entry = mEntries.get(i);
				EntryAuthor entryAuthor = getEntryAuthor(entry.userId);
				// Entries by anyone who is not the leader, a friend or the current user get a
				// green "+Friend" link that opens the user review screen.
				boolean clickableRecord = false;
				if (!entryAuthor.isStoryLeader && !entryAuthor.isFriend && !entryAuthor.isMe)
					clickableRecord = true;
				if (entry.serverEntryId > mLastViewedServerEntryId)
					mLastViewedServerEntryId = entry.serverEntryId;
				LinearLayout llIntroLayout = new LinearLayout(this);
				llIntroLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout llEntryPanel = new LinearLayout(this); 
				llEntryPanel.setBackgroundColor(getResources().getColor(R.color.darkGreyColor));  
				llEntryPanel.setLayoutParams(llEntryPanelParams);
				// A server id of 0 means the entry has not reached the server yet; it is labelled
				// PENDING and a retry task is started for it on each display.
				if (entry.serverEntryId == 0) {
					mTvPendingIntro = new TextView(this);     
					mTvPendingIntro.setLayoutParams(layoutParamsEntryIntro);
					mTvPendingIntro.setText("PENDING:");
					mTvPendingIntro.setTextSize(11);
					mTvPendingIntro.setTextColor(getResources().getColor(R.color.statusTextColor));
					llIntroLayout.addView(mTvPendingIntro);
					mHasPendingEntry = true;

					PendingRetryAsyncTask pendingRetryAsyncTask = new PendingRetryAsyncTask();
					pendingRetryAsyncTask.execute();
				}
				TextView tvEntryIntro = new TextView(this);     
				tvEntryIntro.setLayoutParams(layoutParamsEntryIntro);
				String firstThenNext = "First";
				if (i > 0)
					firstThenNext = "Next";
				// The token is replaced with the author's id in the share text and removed on
				// screen. For author A with id 42, entry 2 of 5 shows "Entry by A (2 of 5)" while
				// the share text gets "----Next Entry by A , Story Writers ID of '42', (2 of 5)".
				String strEntryIntro = "Entry by " + entryAuthor.name + " $UserIdToken(" + (i+1) + " of " + mEntries.size() + ")";
				mStoryTextOutput = mStoryTextOutput + "----" + firstThenNext + " " + strEntryIntro.replace("$UserIdToken", ", Story Writers ID of '" + entryAuthor.userId + "', ") + newLine;
				tvEntryIntro.setText(strEntryIntro.replace("$UserIdToken", ""));
				tvEntryIntro.setTextSize(11);
				tvEntryIntro.setTextColor(getResources().getColor(R.color.lightGreyColor));
				llIntroLayout.addView(tvEntryIntro);
				if (clickableRecord) {
					TextView tvCheckUser = new TextView(this);
					//TODO: E - Move to strings.xml
					tvCheckUser.setTextSize(11);
					tvCheckUser.setTextColor(getResources().getColor(R.color.greenColor));
					tvCheckUser.setText(" +Friend");
					llIntroLayout.addView(tvCheckUser);
				}
				llContentLayout.addView(llIntroLayout);
				// The listener captures this loop's entry, so each panel opens the review screen
				// for its own author.
				if (clickableRecord) {
					llIntroLayout.setClickable(true);
					OnClickListener friendViewLauncher =
							new View.OnClickListener() {
							 public void onClick(View v) {
							      Intent intent = new Intent(mContext, ReviewUserActivity.class);
							      intent.putExtra("userId", entry.userId);
							      intent.putExtra("displayName", getEntryAuthor(entry.userId).name);
							      startActivity(intent);
							 }
							};
					llIntroLayout.setOnClickListener(friendViewLauncher);
				    llEntryPanel.setOnClickListener(friendViewLauncher);
				}
				mStoryTextOutput = mStoryTextOutput + entry.entryContent + newLine + newLine;
				TextView tvEntryContent = new TextView(this);
				tvEntryContent.setLayoutParams(layoutParamsEntryContent);
				tvEntryContent.setText(entry.entryContent);
				tvEntryContent.setTextSize(14);
				llEntryPanel.addView(tvEntryContent);
				llContentLayout.addView(llEntryPanel);
			}
			mStoryTextOutput = mStoryTextOutput + sourcePromoTag;
		} 
		// Used to stop the same user adding two entries in a row.
		boolean createdLastEntry = false;
		if (mEntries.size() > 0 && mEntries.get(mEntries.size() - 1).userId == UserProfile.getInstance(mContext).getUserId())
			createdLastEntry = true;
		boolean newEntryInactive = false;
		String strSummaryOrEntryPrompt = "Add entry to the story here:";
			// The first matching case wins: non-participant viewer of a public story, then last
			// author is me, then under the limit, then at the limit, then a status other than Live
			// or Editing. For a Live story with limit 10 and 10 entries, the last one by someone
			// else gives "maximum entries", but if it is mine the "another player" message wins.
			if (mStory.publicView && (mStory.ownerUserId != UserProfile.getInstance(mContext).getUserId()) && !mIsStoryParticipant) {
				newEntryInactive = true;
				strSummaryOrEntryPrompt = "You can create a new entry after Joining story";
		} else if (createdLastEntry && (mStoryStatus.equals(StoryStatus.Live) || mStoryStatus.equals(StoryStatus.Editing))) {
			strSummaryOrEntryPrompt = "You can create a new entry after another player submits one";
			newEntryInactive = true;
		} else if (mEntries.size() < mStory.entriesLimit && (mStoryStatus.equals(StoryStatus.Live) || mStoryStatus.equals(StoryStatus.Editing))) {
			if (mEntries.size() == 0)
				strSummaryOrEntryPrompt = "Create first entry:";
			else
			  strSummaryOrEntryPrompt = "Add entry:";
		} else if (mEntries.size() >= mStory.entriesLimit && (mStoryStatus.equals(StoryStatus.Live) || mStoryStatus.equals(StoryStatus.Editing))) {
			strSummaryOrEntryPrompt = "Story has reached its maximum entries";
			newEntryInactive = true;
		} else if (!mStoryStatus.equals(StoryStatus.Live) && !mStoryStatus.equals(StoryStatus.Editing) ) {
			strSummaryOrEntryPrompt = "Story is " + mStoryStatus.name();
			newEntryInactive = true;
		}
		TextView tvSummaryOrEntryPrompt = (TextView)findViewById(R.id.tvSummaryOrEntryPrompt);
		tvSummaryOrEntryPrompt.setText(strSummaryOrEntryPrompt);
		EditText etNewEntry = (EditText)findViewById(R.id.etNewEntry);
		Button btnSaveEntry = (Button)findViewById(R.id.btnSaveEntry);
		TextView tvEntriesRemaining = (TextView)findViewById(R.id.tvEntriesRemaining);
		TextView tvEntryCapacityStatus = (TextView)findViewById(R.id.tvEntryCapacityStatus);
        // An inactive form is hidden but kept in the layout; an active form is shown and the saved
        // draft restored.
        if (newEntryInactive) {
        	tvEntriesRemaining.setVisibility(View.INVISIBLE);
        	tvEntryCapacityStatus.setVisibility(View.INVISIBLE);
        	etNewEntry.setVisibility(View.INVISIBLE);
        	btnSaveEntry.setVisibility(View.INVISIBLE);
        } else {
        	tvEntriesRemaining.setVisibility(View.VISIBLE);
        	tvEntryCapacityStatus.setVisibility(View.VISIBLE);
        	etNewEntry.setVisibility(View.VISIBLE);
        	btnSaveEntry.setVisibility(View.VISIBLE);
        	// The draft is set again in initEntryCreation after the length watcher is attached, so
        	// the counter reflects the restored text. Text being typed is kept as the draft first.
        	cacheUnsubmittedEntry();
        	etNewEntry.setText(mStory.unsubmittedEntry);
        	initEntryCreation();
        } 
        // Posting the scroll lets it run after the new panels have been laid out, so it reaches
        // the real bottom.
        if (mStoryEntryActivityMode.equals("new") || (mEntryIndex > 0) ) {
	        final ScrollView svAllEntries = (ScrollView)findViewById(R.id.svAllEntries);
	        svAllEntries.post(new Runnable() {
	            @Override
	            public void run() {
	            	svAllEntries.fullScroll(View.FOCUS_DOWN);
	            }
	        });
        }
        // Menu visibility rereads the status from the story instead of using mStoryStatus.
        StoryStatus storyStatus = StoryStatus.reverseLookup(mStory.storyStatusId);
        LinearLayout llCompleteStoryMenuItem = (LinearLayout)findViewById(R.id.llCompleteStoryMenuItem);
        LinearLayout llTerminateStoryMenuItem = (LinearLayout)findViewById(R.id.llTerminateStoryMenuItem);
        LinearLayout llJoinStoryMenuItem = (LinearLayout)findViewById(R.id.llJoinStoryMenuItem);
        LinearLayout llLeaveStoryMenuItem = (LinearLayout)findViewById(R.id.llLeaveStoryMenuItem);
        LinearLayout llRefreshMenuItem = (LinearLayout)findViewById(R.id.llRefreshMenuItem);
        // Public view hides complete and terminate; the owner also loses join and leave, a
        // participant loses join and others lose leave. A private, unfinished story owned by me
        // keeps complete and terminate but loses join and leave. Every other case hides all four.
        // Refresh is hidden while the story is in Editing.
        if (mStory.publicView) {
        	//Public View
        	llCompleteStoryMenuItem.setVisibility(View.GONE);
        	llTerminateStoryMenuItem.setVisibility(View.GONE);
        	if (mStory.ownerUserId == UserProfile.getInstance(mContext).getUserId()) {
        		llJoinStoryMenuItem.setVisibility(View.GONE);
        		llLeaveStoryMenuItem.setVisibility(View.GONE);
        	} else if (mIsStoryParticipant) {
        		llJoinStoryMenuItem.setVisibility(View.GONE);
        	} else {
        		llLeaveStoryMenuItem.setVisibility(View.GONE);
        	}
        } else if (!storyStatus.equals(StoryStatus.Completed) && !storyStatus.equals(StoryStatus.Terminated) && mStory.ownerUserId == UserProfile.getInstance(mContext).getUserId()) {
        	//Privately Shared Story and I am the Leader
        	if (mStory.ownerUserId == UserProfile.getInstance(mContext).getUserId()) {
        		llJoinStoryMenuItem.setVisibility(View.GONE);
        		llLeaveStoryMenuItem.setVisibility(View.GONE);
        	}	
        } else {
        	//Shared Story and I am a Player
        	//Private Story
        	llCompleteStoryMenuItem.setVisibility(View.GONE);
        	llTerminateStoryMenuItem.setVisibility(View.GONE);
        	llJoinStoryMenuItem.setVisibility(View.GONE);
        	llLeaveStoryMenuItem.setVisibility(View.GONE);
        }
        if (mStory.storyStatusId == Integer.valueOf(StoryStatus.Editing.toString()))
        	llRefreshMenuItem.setVisibility(View.GONE);
	}
	
	/**
	 * Attaches a length watcher to the entry field, then sets the draft text so the watcher fills
	 * the counter, and shows how many entries remain.
	 */
	private void initEntryCreation() {
		final TextView tvEntryCapacityStatus = (TextView)findViewById(R.id.tvEntryCapacityStatus);
		EditText etNewEntry = (EditText)findViewById(R.id.etNewEntry);
		// add a listener for EditText length
		etNewEntry.addTextChangedListener(new TextWatcher () {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (!mCalculatingEntryLength) {
				mCalculatingEntryLength = true;
				// "word" stories count words through UtilityFunctions and any other type counts
				// characters. With a 50-word limit, "one two three" shows "3/50 words" in white;
				// 51 words turns it red.
				if (mStory.entryLengthType.equals("word")) {
					mTotalEntryUnits = UtilityFunctions.wordCount(s.toString());
					tvEntryCapacityStatus.setText(mTotalEntryUnits + "/" + mStory.entryLengthValue + " words");
				} else {
					mTotalEntryUnits = s.length();
					tvEntryCapacityStatus.setText(mTotalEntryUnits + "/" + mStory.entryLengthValue + " characters");
				}	
				// Going over the limit only colours the counter; btnSaveEntry is what refuses the
				// save.
				if (mTotalEntryUnits > mStory.entryLengthValue)
					tvEntryCapacityStatus.setTextColor(Color.RED);
				else
					tvEntryCapacityStatus.setTextColor(Color.WHITE);
				mCalculatingEntryLength = false;
			}
		}});	
		etNewEntry.setText(mStory.unsubmittedEntry);
		TextView tvEntriesRemaining = (TextView)findViewById(R.id.tvEntriesRemaining);
		// With a limit of 10 and 9 entries this shows "(last one!)"; with 7 entries it shows "(3
		// left)".
		int entriesRemaining = mStory.entriesLimit - mEntries.size();
		if (entriesRemaining == 1)
			tvEntriesRemaining.setText("(last one!)");
		else
		    tvEntriesRemaining.setText("(" + entriesRemaining + " left)");
	}
	
	/**
	 * Saves the draft, drops the progress dialog so onResume can show a fresh one, warns when an
	 * Editing story cannot go Live yet and tells the application no activity is visible.
	 */
	protected void onPause() {
		super.onPause();
		Log.d("StoryWriters", "StoryReadingActivity.onPause()");
		if (mBannerShown)
			mAdView.pause();
		mActivityPaused = true;
		cacheUnsubmittedEntry();	
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mProgressDialog = null;
		// The no-entries warning takes precedence; the no-players warning shows only when entries
		// exist or one was saved here.
		if (mStory.storyStatusId == Integer.valueOf(StoryStatus.Editing.toString())) {
			if (mEntries.size() == 0 && !mNewEntrySaved)
				Toast.makeText(this, "Stories without entries will remain in Editing status", Toast.LENGTH_LONG).show();
			else if (!mStoryHasPlayers)
				Toast.makeText(this, "Stories without any Players will remain in Editing status", Toast.LENGTH_LONG).show();
		}
		VisibleActivityApplication.activityPaused();
	}

	/**
	 * Clearing the pending flag ends any running PendingRetryAsyncTask loop, and the receiver is
	 * removed so broadcasts no longer reach this instance.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mBannerShown)
			mAdView.destroy();
		mHasPendingEntry = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * On API levels below Honeycomb a paused screen simply finishes. Otherwise, for this story
	 * only, the pending flag is cleared, which stops the retry task. A clear-only request hides
	 * the PENDING label; without that label, or for a real arrival, saving is blocked and a dialog
	 * reloads the story unless one is already showing. btnSaveEntry also calls this when it
	 * detects unseen entries.
	 */
	protected void newEntryArrival(int storyId, boolean clearPendingOnly) {
		if (mActivityPaused && Config.CURRENT_API_VERSION < Build.VERSION_CODES.HONEYCOMB)
			finish();
		else {		
			if (storyId == mStoryId) {
				mHasPendingEntry = false;
				if (clearPendingOnly && mTvPendingIntro != null)
					mTvPendingIntro.setVisibility(View.GONE);
				else {
					mCancelEntrySave = true;
					Button btnSaveEntry = (Button)findViewById(R.id.btnSaveEntry);
					btnSaveEntry.setEnabled(false);
					if (mAlertDialog == null || !mAlertDialog.isShowing())
						showDialog(UtilityFunctions.DIALOG_NEW_ENTRY_ARRIVAL);
				}
			}
		}	
	}
	
	/**
	 * Join confirmations for other stories are ignored.
	 */
	protected void confirmJoin(int storyId) {
		if (storyId == mStoryId)
			showDialog(UtilityFunctions.DIALOG_JOIN_STORY_SUCCESSFUL);
	}	

	/**
	 * Builds the dialog for each id; showDialog creates a managed dialog only once per id and
	 * reuses it afterwards. An unknown id yields an empty dialog from the bare builder.
	 */
	protected Dialog onCreateDialog(int id) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) { 
		// Both OK and cancel reopen the story in "new" mode and finish this screen, so a fresh
		// instance displays the incoming entry.
		case UtilityFunctions.DIALOG_NEW_ENTRY_ARRIVAL:
			{
			builder.setTitle("New Entry Arrival");
			builder.setMessage("The new entry will now load.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               mBS.readStoryActivity(mContext, mStoryId, "new", null, 0);
			               mThisActivity.finish();
			           }
			       });
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mBS.readStoryActivity(mContext, mStoryId, "new", null, 0);
					mThisActivity.finish();
				} 
			});	
			break;
			}
		// Confirming sets Completed, saves locally, pushes the story to the server and returns to
		// the library.
		case UtilityFunctions.DIALOG_CONFIRM_COMPLETE_STORY:
		{
			builder.setTitle("Complete Story");
			builder.setMessage("Are you sure this story is Complete?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mStory.storyStatusId = Integer.valueOf(StoryStatus.Completed.toString());
			        	   mBS.saveStory(mContext, mStory);
			        	   mBS.syncStoryToServer(mContext, mStoryId);
			               Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
					       startActivity(intent);
					       mThisActivity.finish();
			           }
			      });
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {}
		   	  }); 
			break;
			}
		// Same flow as completion but with the Terminated status.
		case UtilityFunctions.DIALOG_CONFIRM_TERMINATE_STORY:
		{
			builder.setTitle("Terminate Story");
			builder.setMessage("Are you sure you want to Terminate this story?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mStory.storyStatusId = Integer.valueOf(StoryStatus.Terminated.toString());
			        	   mBS.saveStory(mContext, mStory);
			        	   mBS.syncStoryToServer(mContext, mStoryId);
			               Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
				    	   startActivity(intent);
				    	   mThisActivity.finish();
			           }
			      });
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {}
		   	  }); 
			break;
			}
		// The story is reread by local id for its title; confirming quits it and returns to the
		// library.
		case UtilityFunctions.DIALOG_LEAVE_STORY: 
		{
			builder.setTitle("Leave Story:");
			final Story story = mBS.getStory(mContext, mStoryId, 0);
			builder.setMessage("Are you sure you want to leave the story '" + story.title + "'?");	
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mBS.quitStory(mContext, story);
			        	   Intent intent = new Intent(mContext, StoriesLibraryTabActivity.class);
					       startActivity(intent);
					       mThisActivity.finish();
			           }
			      });
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {}
	       	  });
			break;
		}
		// Reopening in "new" mode lets the new instance see this user as a participant.
		case UtilityFunctions.DIALOG_JOIN_STORY_SUCCESSFUL:
		{
			builder.setTitle("Story Joined");
			builder.setMessage("You have now joined this story which will reload.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               mBS.readStoryActivity(mContext, mStoryId, "new", null, 0);
			               mThisActivity.finish();
			           }
			       });
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mBS.readStoryActivity(mContext, mStoryId, "new", null, 0);
					mThisActivity.finish();
				} 
			});	
			break;
			}
		}
		// Kept so newEntryArrival can check whether a dialog is already showing.
		mAlertDialog = builder.create();
		return mAlertDialog;
	}
	
	/**
	 * Only non-empty text is stored, so an empty field leaves any earlier saved draft unchanged.
	 */
	private void cacheUnsubmittedEntry() {
		EditText etNewEntry = (EditText)findViewById(R.id.etNewEntry);
		if (etNewEntry != null) {
			String unsubmittedEntry = etNewEntry.getText().toString();
			if (unsubmittedEntry.length() > 0) {
				mBS.saveUnsubmittedEntry(this, mStoryId, unsubmittedEntry);
				mStory.unsubmittedEntry = unsubmittedEntry;
			}
		}
	}
	
	/**
	 * Does nothing after a new-entry arrival. Checks the watcher's count against the maximum and a
	 * minimum of STORY_MIN_WORDS words, multiplied by STORY_CHARACTERS_FACTOR for character
	 * stories. An Editing story goes Live if it is public or has participants or invitations;
	 * otherwise the user is sent to pick friends after saving. If newer server entries exist the
	 * save is abandoned as an arrival; otherwise the entry is inserted as pending, the draft
	 * cleared, the story saved and synced, and the screen reopened or redirected.
	 */
	public void btnSaveEntry(View view) {
		if (!mCancelEntrySave) {
			int entryLengthMin = UtilityFunctions.STORY_MIN_WORDS;
			String entryLengthTypePlural;
			if (mStory.entryLengthType.equals("word")) {
				entryLengthTypePlural = "words";
			} else {
				entryLengthTypePlural = "characters";
				entryLengthMin = entryLengthMin * UtilityFunctions.STORY_CHARACTERS_FACTOR;
			}
			if (mTotalEntryUnits > mStory.entryLengthValue) {
				String errMsg = "You have entered too many " + entryLengthTypePlural + ".";
				Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (mTotalEntryUnits < entryLengthMin) {
				Toast.makeText(this, "Minimum " + entryLengthTypePlural + " for an entry is " + entryLengthMin, Toast.LENGTH_SHORT).show();
			} else {
				boolean redirectUserToStoryFriends = false;
				String saveResult = "Entry Saved";
				boolean storySyncToServerRequired = false;
				StoryStatus storyStatus = StoryStatus.reverseLookup(mStory.storyStatusId);
				if (storyStatus.equals(StoryStatus.Editing)) {
					ArrayList<StoryParticipant> participants = mBS.getParticipantsByStoryId(this, mStoryId, false);
					int totalInvitations = mBS.getActiveStoryInvitationsCount(this, mStoryId);
					if (mStory.publicView || participants.size() > 0 || totalInvitations > 0) {
						mStory.storyStatusId = Integer.valueOf(StoryStatus.Live.toString());
						saveResult = saveResult + " and Story went Live";
						storySyncToServerRequired = true;
					} else {
						redirectUserToStoryFriends = true;
					}
				}
				// A last synced id above the highest one displayed means someone else posted
				// meanwhile, so the user must reload before their entry is accepted; the text
				// stays in the field.
				if (mBS.lastSyncedEntry(mContext, mStoryId) > mLastViewedServerEntryId) {
					newEntryArrival(mStoryId, false);
				} else {
					EditText etNewEntry = (EditText)findViewById(R.id.etNewEntry);
					Entry entry = new Entry();
					// Server id 0 makes the entry display as PENDING, and sync "ready" marks it
					// for upload.
					entry.serverEntryId = 0;
					entry.storyId = mStoryId;
					entry.userId = UserProfile.getInstance(mContext).getUserId();
					entry.entryContent = etNewEntry.getText().toString().trim();
					entry.entryStatus = EntryStatus.Live;
					entry.lastUpdated = 0;
					entry.inactive = false;
					entry.sync = "ready";
					long insertId = mBS.insertEntry(this, entry);
					if (insertId > 0) {
						entry.entryId = (int)insertId;
						mNewEntrySaved = true; 
						etNewEntry.setText("");
						mStory.unsubmittedEntry = "";
						mBS.saveStory(this, mStory);
						// A story that just went Live is pushed whole; otherwise only the new
						// entry is pushed, and only when the story already exists on the server.
						if (storySyncToServerRequired)
							mBS.syncStoryToServer(mContext, mStoryId);
						else if (mStory.serverStoryId > 0)
							mBS.checkUnsyncedEntry(this, mStory, mLastViewedServerEntryId);
						Toast.makeText(this, saveResult, Toast.LENGTH_SHORT).show();
						if (redirectUserToStoryFriends) {
							Bundle bundle = new Bundle();
							bundle.putInt("storyId", mStoryId);
							if (mPredefinedFriendsCSV != null)
								bundle.putString("predefinedFriendsCSV", mPredefinedFriendsCSV);
							Intent intent = new Intent(mContext, StoryFriendsActivity.class);
							intent.putExtras(bundle); 
							startActivity(intent);
						} else {
							// The index is zero-based, so with 4 entries it passes 3; a positive
							// index makes the reopened screen scroll to the bottom.
							mBS.readStoryActivity(this, mStoryId, "read", mPredefinedFriendsCSV, mBS.getStoryEntriesTotal(this, mStoryId) - 1);
							finish();
						}	
					} else
						Toast.makeText(this, "Error: Entry couldn't Save", Toast.LENGTH_LONG).show();
				}	
			}	
		}
	}
	
	public int getStoryId() {
		return mStoryId;
	}
	
	/**
	 * Opens the settings screen for this story.
	 */
	public void onSettingsClick(View view) {
        Bundle bundle = new Bundle();
		bundle.putInt("storyId", mStoryId) ;
		Intent intent = new Intent(getApplicationContext(), StorySettingsDisplayActivity.class);
		intent.putExtras(bundle); 
		startActivity(intent);
	}
	
   public void menuItemClicked(View view) {	
	   // The clicked view's tag selects the action and must match one of these strings exactly.
	   String tag = (String)view.getTag();
	   if (tag.equals("shareStory")) {
		   String subject = "'" + mStory.title + "' - a Story Writers story shared by " + UserProfile.getInstance(mContext).getDisplayName();
		   //Create the intent.
		   Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		   // Setting the MIME type.		
		   sharingIntent.setType("text/plain");
		   // Adding the subject to the intent.
		   sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		   // Adding the text to share to the intent.
		   sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mStoryTextOutput);
		   // Starting the chooser activity.
		   startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareUsingText)));
	   } else if (tag.equals("storySettings")) {
		   Bundle bundle = new Bundle();
		   bundle.putInt("storyId", mStoryId) ;
		   Intent intent = new Intent(getApplicationContext(), StorySettingsDisplayActivity.class);
		   intent.putExtras(bundle); 
		   startActivity(intent);
	   } else if (tag.equals("completeStory")) {
		   showDialog(UtilityFunctions.DIALOG_CONFIRM_COMPLETE_STORY);
	   } else if (tag.equals("terminateStory")) {
		   showDialog(UtilityFunctions.DIALOG_CONFIRM_TERMINATE_STORY);   
	   } else if (tag.equals("joinStory")) {
		   // Only sends the request; the confirmation arrives later as a joinConfirmed broadcast
		   // handled by confirmJoin.
		   mBS.joinPublicStory(mContext, mStory.serverStoryId);
		   Toast.makeText(mContext, "Join story sent", Toast.LENGTH_SHORT).show();     
	   } else if (tag.equals("leaveStory")) {
		   showDialog(UtilityFunctions.DIALOG_LEAVE_STORY);
	   } else if (tag.equals("refreshData")) {
		   if (UtilityFunctions.isInternetOn(mContext)) {
			  if (mEntries != null && mEntries.size() > 0) {
			       Entry pendingEntry = mEntries.get(mEntries.size() - 1);
				   // A pending last entry is turned back into the draft and marked inactive before
				   // the reload, and clearing the flag stops its retry task.
				   if (pendingEntry.serverEntryId == 0 && mHasPendingEntry) {
					   mHasPendingEntry = false;
					   mStory.unsubmittedEntry = pendingEntry.entryContent;
					   mBS.saveStory(mContext, mStory);
					   pendingEntry.inactive = true;
					   mBS.saveEntry(mContext, pendingEntry);
				   }
			  }  
			  mProgressDialog = ProgressDialog.show(mContext, "", "Reloading Story...", true);
			  mProgressDialog.show();
			  mWaitingForListener = true;
			  mBS.reloadStoryExtensionsFromServer(mContext, mStory, false, true, mVolleyServiceListener);
		   } else 
			   Toast.makeText(mContext, "No connection to internet", Toast.LENGTH_SHORT).show();
		}
	}

   /**
    * Waits in one-second steps until the device is online and BusinessServices has no queued
    * server call, then waits ten more seconds. If the entry is still pending it locates it, marks
    * it "ready" if needed and asks for it to be pushed when the story has a server id. The loop
    * then breaks, so each task makes at most one push attempt; ending mHasPendingEntry while
    * waiting ends it with none.
    */
   private class PendingRetryAsyncTask extends AsyncTask<Void, Void, Void> { 
	   protected Void doInBackground(Void... arg) {
		   while (mHasPendingEntry) {
   			  boolean notReadyToRetry = true;
			  if (UtilityFunctions.isInternetOn(mContext) && mBS.getNextServerCall(mContext) == null)
				  notReadyToRetry = false;
			  if (notReadyToRetry)
				  try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
			  if (!notReadyToRetry) {
				  try {Thread.sleep(10000);} catch (InterruptedException e) {e.printStackTrace();}
				  if (mHasPendingEntry) {
					  Entry pendingEntry = mBS.getLastEntry(mContext, mStoryId);
					  // When getLastEntry returns no local id, the last entry in the full list is
					  // used if it has no server id.
					  if (pendingEntry.entryId == 0) {
						  ArrayList<Entry> allEntries = mBS.getStoryEntries(mContext, mStoryId);
						  if (allEntries.size() > 0 && allEntries.get(allEntries.size() - 1).serverEntryId == 0)
							  pendingEntry = allEntries.get(allEntries.size() - 1);
					  }				  
					  if (pendingEntry.entryId != 0) {
						  if (pendingEntry.sync == null || !pendingEntry.sync.equals("ready")) {
							  pendingEntry.sync = "ready";
							  mBS.saveEntry(mContext, pendingEntry);
						  }	  
						  // The story is reread here to check whether it has reached the server
						  // yet.
						  if (mBS.getStory(mContext, mStoryId, 0).serverStoryId > 0)
								mBS.checkUnsyncedEntry(mContext, mStory, mLastViewedServerEntryId);
					  }
				  }  
				  break;
			  }  
		   }  	
		   return null;
	   }
   }
	
	/**
	 * Resolves and caches an author by user id: the current user first, then the owner when they
	 * are an active friend, then any story participant. An author still holding userId 0 after
	 * these checks is treated as unresolved, but is cached anyway so the lookup is not repeated.
	 */
	private EntryAuthor getEntryAuthor(int userId) {
		EntryAuthor entryAuthor = mEntryAuthors.get(userId);
		if (entryAuthor == null) {
			entryAuthor = new EntryAuthor();
			if (UserProfile.getInstance(mContext).getUserId() == userId) {
				entryAuthor.isFriend = false;
				entryAuthor.isStoryLeader = (mStory.ownerUserId == UserProfile.getInstance(mContext).getUserId());
				entryAuthor.userId = userId;
				entryAuthor.name = UserProfile.getInstance(mContext).getDisplayName();
				entryAuthor.isMe = true;
			} else if (mStory.ownerUserId == userId) {
				Friend friend = mBS.getFriendByUserId(this, userId);
				if (friend.friendId > 0 && friend.active) {  
                	entryAuthor.isFriend = true;
                	entryAuthor.isStoryLeader = true;
                	entryAuthor.userId = userId;
                	entryAuthor.name = friend.friendName;
                	entryAuthor.isMe = false;
				}	
			}
			// Reached for participants and for an owner who is not an active friend; the
			// participant's own name is used.
			if (entryAuthor.userId == 0) {  
				StoryParticipant sp = mBS.getStoryParticipantByUserId(this, mStory.storyId, userId);
				if (sp != null && sp.storyParticipantId > 0) {
					Friend friend = mBS.getFriendByUserId(this, userId);
					if (friend.friendId > 0 && friend.active)
                		entryAuthor.isFriend = true;
                	else
                		entryAuthor.isFriend = false;
                	entryAuthor.isStoryLeader = false;
                	entryAuthor.userId = userId;
                	entryAuthor.name = sp.participantName;
                	entryAuthor.isMe = false;
				}	
			}	
			mEntryAuthors.put(userId, entryAuthor);	
		}
		return entryAuthor;
	}
	
	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(mContext, getClass(), view);
	}

	/**
	 * Scans every stored notification, marking NewEntry ones for this server story as read. The
	 * shared system notification is cancelled only if no NewEntry notification for another story
	 * was found; with entries for stories 5 and 7, opening 5 marks its entry read but keeps the
	 * notification for 7. A server story id of 0 skips everything.
	 */
	private class ClearNewEntryNotifications extends AsyncTask<Integer, Void, Void> { 
		protected Void doInBackground(Integer... passedServerStoryId) {
			int serverStoryId = passedServerStoryId[0];
			if (serverStoryId != 0) {
				SQLiteAccess dbHelper = new SQLiteAccess(mContext);
				dbHelper.open(); 
				Cursor cursor = dbHelper.fetchAllNotes(false);
				boolean foundNewEntryNotification = false;
				boolean keepNotifications = false;
				if (cursor.moveToFirst()) {
					do {
						int notificationId = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("notificationId")));
						int notificationTypeId = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("notificationTypeId")));
						int notificationServerStoryId = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("serverStoryId")));
						if (notificationTypeId == NotificationTypes.NewEntry.notificationTypeId()) {
							foundNewEntryNotification = true;
							if (notificationServerStoryId != serverStoryId)
								keepNotifications = true;
							else
								mBS.markNotificationAsRead(mContext, notificationId);
						}	
					} while (cursor.moveToNext());
				}	
				cursor.close();
				dbHelper.close();
				if (foundNewEntryNotification && !keepNotifications) {
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(ns);
					// The system notification id is the NewEntry type id, so one notification
					// covers all stories.
					notificationManager.cancel(NotificationTypes.NewEntry.notificationTypeId());
				}	
			}	
			return null;
		}
		/**
		 * Runs on the main thread after the scan so the menu reflects the updated notification
		 * state.
		 */
		protected void onPostExecute(Void arg0) {
			UtilityFunctions.setMenuState(mContext);
		}
	}
	
}
