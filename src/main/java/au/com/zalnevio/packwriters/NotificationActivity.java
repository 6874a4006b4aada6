/*
 * Lists the locally stored notifications and reacts to a tap according to the notification's type.
 * populateNotifications reads every row into a cursor and records each row's type id and
 * notification id in two parallel lists indexed by list position. It then binds the cursor to the
 * list and tidies the status bar. A tap looks up its position in those lists and keeps the ids in
 * fields. It then either marks the notification read at once or opens AlertActivity for a result,
 * and onActivityResult uses the kept id to mark it read, answer an invitation, sync or open a
 * story.
 */
package au.com.zalnevio.packwriters;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.Notification;
import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationActivity extends ListActivity {
	/**
	 * Replaced by a fresh query on each populateNotifications call and passed to
	 * startManagingCursor, so the activity manages its lifecycle.
	 */
	private Cursor mNotesCursor;
	/**
	 * Filled from the cursor, one entry per row in list order, by every populateNotifications. A
	 * click position is looked up in this list and in mNotificationIdLookup.
	 */
	private ArrayList<Integer> mNotificationTypesIdLookup = new ArrayList<Integer>(); 
	private ArrayList<Integer> mNotificationIdLookup = new ArrayList<Integer>();
	/**
	 * Set on each tap and read back in onActivityResult. The dialog intents carry no notification
	 * id, so these fields are what match a result to the tapped row; a later tap overwrites them.
	 */
	private int mClickedNotificationTypeId;
	private int mClickedNotificationId;
	private SimpleCursorAdapter mNotesCursorAdapter;
	private SQLiteAccess mDbHelper;
	private BusinessServices mBS;
	private Context mContext;
	private BroadcastReceiver mMessageReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects a window feature requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notifications);
        mDbHelper = new SQLiteAccess(this);
        mDbHelper.open();
        mContext = this;
        mBS = new BusinessServices();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	if (mDbHelper == null) {
    		mDbHelper = new SQLiteAccess(this);
    		mDbHelper.open();
    	}

    	// Create the broadcast receiver, if not already created
    	mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
    	
    	// Rebuilt on every resume, so rows changed while the screen was hidden appear and the
    	// status bar is tidied again.
    	populateNotifications();

    	VisibleActivityApplication.setVisibleActivity(this);	
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with setVisibleActivity in onResume, so the application does not treat this screen
    	// as visible while it is paused.
    	VisibleActivityApplication.activityPaused();
	}

    @Override
    protected void onDestroy() {
    	try {
    		// Errors on closing the database are ignored
    		if (mDbHelper != null) {
    			mDbHelper.close();
    		}
    	} catch (Exception e) {
    	}
    	
    	// The receiver is created in onResume, which replaces an existing one, and the last is
    	// released here.
    	UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
    	super.onDestroy();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The list position indexes the lookups that populateNotifications fills.
		mClickedNotificationTypeId = mNotificationTypesIdLookup.get(position);
		mClickedNotificationId = mNotificationIdLookup.get(position);
		
		// These five types need no further step: a tap only marks them read. The list is rebuilt
		// only when markNotificationAsRead returns true.
		if (mClickedNotificationTypeId == NotificationTypes.FriendAccepted.notificationTypeId() || 
			mClickedNotificationTypeId == NotificationTypes.RemovedFromStory.notificationTypeId() ||
			mClickedNotificationTypeId == NotificationTypes.StoryTerminated.notificationTypeId() ||
			mClickedNotificationTypeId == NotificationTypes.PlayerJoined.notificationTypeId() ||
			mClickedNotificationTypeId == NotificationTypes.PlayerLeftStory.notificationTypeId()) {
			
			if (mDbHelper.markNotificationAsRead(mClickedNotificationId)) {
				populateNotifications();
			}
		} else if (mClickedNotificationTypeId == NotificationTypes.Upgrade.notificationTypeId()) {
			
			Toast.makeText(mContext, "This will open the Google Play store for app update", Toast.LENGTH_SHORT).show();
			if (mDbHelper.markNotificationAsRead(mClickedNotificationId)) {
				populateNotifications();
			}

		} else  if (mClickedNotificationTypeId == NotificationTypes.FriendDeclined.notificationTypeId()) {
			
			if (mDbHelper.markNotificationAsRead(mClickedNotificationId)) {
				populateNotifications();
			}
			
			// Fetched after the row is marked read. A dialog opens only for a non-empty reason,
			// and when it closes the same id is marked read again in the
			// DIALOG_SHOW_DECLINE_REASON case.
			Notification notification = mBS.getNotification(this, mClickedNotificationId);
			if (notification.reason != null && notification.reason.length() > 0) {
				Intent intent = new Intent(this, AlertActivity.class);
				intent.putExtra("reason", notification.reason);
				intent.putExtra("requestCode", UtilityFunctions.DIALOG_SHOW_DECLINE_REASON);
				startActivityForResult(intent, UtilityFunctions.DIALOG_SHOW_DECLINE_REASON);
			}
			
		} else  if (mClickedNotificationTypeId == NotificationTypes.FriendInvitation.notificationTypeId() ||  mClickedNotificationTypeId == NotificationTypes.StoryInvitation.notificationTypeId()) {
			
			// The answer comes back to the DIALOG_ACCEPT_OR_DECLINE_REQUEST case. An invitation is
			// not marked read until that result arrives.
			Intent intent = new Intent(this, AlertActivity.class);
			intent.putExtra("requestCode", UtilityFunctions.DIALOG_ACCEPT_OR_DECLINE_REQUEST);
			startActivityForResult(intent,  UtilityFunctions.DIALOG_ACCEPT_OR_DECLINE_REQUEST);
			
		} else  if (mClickedNotificationTypeId == NotificationTypes.NewEntry.notificationTypeId() ||
				    mClickedNotificationTypeId == NotificationTypes.NewEntryFailed.notificationTypeId() ||
				    mClickedNotificationTypeId == NotificationTypes.StoryResumed.notificationTypeId() ||
				    mClickedNotificationTypeId == NotificationTypes.StoryComplete.notificationTypeId()) {
			
			// The DIALOG_STORY_OR_NOT_REQUEST case marks the row read whatever the answer, and
			// opens a story only on RESULT_OK.
			Intent intent = new Intent(this, AlertActivity.class);
			intent.putExtra("requestCode", UtilityFunctions.DIALOG_STORY_OR_NOT_REQUEST);
			startActivityForResult(intent,  UtilityFunctions.DIALOG_STORY_OR_NOT_REQUEST);
		}
		
	}
	
    // Handles top header menu item clicks
    public void menuItemClicked(View v) {
		String tag = (String) v.getTag(); 
		// Only the "refreshData" tag acts here. It passes false, the value PackWrite passes for
		// the same argument when the user already has invitations, friends or stories.
		if (tag.equals("refreshData")) {
			// Refresh from server
			mBS.refreshDataFromServer(mContext, false);
		}
    }
	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		if (mDbHelper == null) {
			mDbHelper.open();
		}
		
		BusinessServices bs = new BusinessServices();
		
	    switch(requestCode)  { 
		    case UtilityFunctions.DIALOG_STORY_OR_NOT_REQUEST :
		    {
		    	// Marked read before the result code is checked, so cancelling the dialog still
		    	// clears the notification.
		    	if (mDbHelper.markNotificationAsRead(this.mClickedNotificationId)) {
		    		populateNotifications();
		    	}
		    	
		    	if (resultCode == RESULT_OK) {
			    	Notification notification = bs.getNotification(this,  this.mClickedNotificationId);
		    		// A notification whose serverStoryId is 0 or less is only marked read, even on
		    		// RESULT_OK.
		    		if (notification.serverStoryId > 0) {
		    			Story story = bs.getStory(mContext, 0, notification.serverStoryId);
		    			if (notification.message.contains("Welcome to the story")) {
		    			    // Open the settings of the newly joined story before reading it
		        			Bundle bundle = new Bundle();
		        			bundle.putInt("storyId", story.storyId);
		        			bundle.putBoolean("proceedToReadStory", true);
		        			Intent intent = new Intent(mContext, StorySettingsDisplayActivity.class);
		        			intent.putExtras(bundle);
		        			startActivity(intent);
		    			} else {
		    				// Read story
		    				bs.readStoryActivity(mContext, story.storyId, "read", null, 1);
		    			}
		    		}
		    	}
		    	break;
		    }
		    case UtilityFunctions.DIALOG_ACCEPT_OR_DECLINE_REQUEST : 	
		    {
				if (mDbHelper.markNotificationAsRead(this.mClickedNotificationId)) {
					populateNotifications();
				}
				
		    	// The notification is needed on both branches. Its serverStoryId tells a story
		    	// invite (above 0) from a friend invite, and its serverRecommendationId identifies
		    	// the invitation in the reply.
		    	Notification notification = bs.getNotification(this,  this.mClickedNotificationId);
	
		    	if (resultCode == RESULT_OK) {
		    		// Accept invitation and insert story or friend
		    		if (notification.serverStoryId > 0) {
		    			// Story invite - accept invitation and get story 
		    			bs.inviteFriendReply(this, String.valueOf(notification.serverRecommendationId), "1", "");

		    			String message;
		    			// The story sync below is requested whether or not the device is online;
		    			// only the toast text differs.
		    			if (!UtilityFunctions.isInternetOn(this)) {
		    				message = "Story will be retrieved when online";
		    			} else {
		    				message = "Retrieving Story";
		    			}
		    			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		    			mBS.syncObjects(mContext, "stories", true, false, "syncing story because user accepted invitation");
		    		} else {
		    			// Friend invite
		    			bs.insertFriend(this, notification.fromUserId, notification.fromName, null, true, 0L);
		    			// For a friend invite the sender is stored locally first, then the
		    			// acceptance is sent.
		    			bs.inviteFriendReply(this, String.valueOf(notification.serverRecommendationId), "1", "");
		    		}
		    	} else {
		    		// Reject invitation and send reason back
		    		String reason = data.getExtras().getString("reason").trim();
		    		// The reason is trimmed before sending, so "  busy " goes out as "busy".
		    		bs.inviteFriendReply(this, String.valueOf(notification.serverRecommendationId), "0", reason);
		    	}
		    	break;
		    }
		    case UtilityFunctions.DIALOG_ACCEPT_OR_DECLINE_WITH_STORY_OPTION_REQUEST :
		    {
		    	if (mDbHelper.markNotificationAsRead(this.mClickedNotificationId)) {
		    		populateNotifications();
		    	}
		    	
		    	// On RESULT_OK this chains a second dialog, whose result returns to the
		    	// DIALOG_STORY_OR_NOT_REQUEST case.
		    	if (resultCode == RESULT_OK) {
		    		// Ask whether to read the story
					Intent intent = new Intent(this, AlertActivity.class);
					intent.putExtra("requestCode", UtilityFunctions.DIALOG_STORY_OR_NOT_REQUEST);
					startActivityForResult(intent,  UtilityFunctions.DIALOG_STORY_OR_NOT_REQUEST);		    		
		    	} else {
		    		String reason = data.getExtras().getString("reason");
		    		Toast.makeText(this,"TODO: Send this reason: "+reason,Toast.LENGTH_SHORT).show();
		    	}
		    	break;
		    }
		    case UtilityFunctions.DIALOG_SHOW_DECLINE_REASON :
		    	// Closing the reason dialog only marks the notification read; the tap had already
		    	// marked it once.
		    	if (mDbHelper.markNotificationAsRead(this.mClickedNotificationId)) {
		    		populateNotifications();
		    	}
		    	break;
		    default:
		    	break;
	    }
	}	
	
	
	/**
	 * Clears both lookups, refills them from a new cursor, binds it with an adapter, then updates
	 * the status bar.
	 */
	public void populateNotifications() {
		
		// Both lists are emptied first so their indexes match the new cursor's positions. Without
		// this, rows from the previous query would shift every lookup.
		mNotificationIdLookup.clear();
		mNotificationTypesIdLookup.clear();
		
		mNotesCursor = mDbHelper.fetchAllNotes(false);     
		// Counted before the loop. This total chooses the status bar branch below and is the size
		// the background task waits for.
		int totalNotifications = mNotesCursor.getCount();
		// Every row, shown or not, in list order, so a position finds its own notification.
		while (mNotesCursor.moveToNext()) {
			// Each row adds exactly one entry to each list, so the lists stay the same length and
			// one position gives a matching pair.
			mNotificationTypesIdLookup.add(mNotesCursor.getInt(mNotesCursor.getColumnIndexOrThrow("notificationTypeId")));
			mNotificationIdLookup.add(mNotesCursor.getInt(mNotesCursor.getColumnIndexOrThrow("notificationId")));
		}
		startManagingCursor(mNotesCursor);
		String[] from = new String[]{"name", "message"};  
		// Only the name and message columns are bound, into typeName and notificationText; the
		// binder below decides how they are shown.
		mNotesCursorAdapter = new SimpleCursorAdapter(this, R.layout.notification_adaptor_content, mNotesCursor, from, new int[]{R.id.typeName, R.id.notificationText});
		setListAdapter(mNotesCursorAdapter);	
		
		SimpleCursorAdapter.ViewBinder vb = new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View v, Cursor c, int column) {
				String [] allColumnNames = c.getColumnNames();
				String currentColumnName = c.getColumnName(column);
				String currentText;
				if ("name".equals(currentColumnName)) {
					// A '#' is put in front of the color column, so a stored 336699 becomes
					// #336699 for Color.parseColor.
					String hexColor = "#" + c.getString(Arrays.asList(allColumnNames).indexOf("color"));
					TextView tv = (TextView) v;
					tv.setTextColor(Color.parseColor(hexColor)); 
					tv.setText(c.getString(column));
					return true;
				} else if ("message".equals(currentColumnName)) {
					TextView tv = (TextView) v;
					currentText = c.getString(Arrays.asList(allColumnNames).indexOf("message"));
					tv.setText(currentText);
					return true;
				}
				// Returning false leaves any other column to the adapter's default binding.
				return false;
			}
		};
		mNotesCursorAdapter.setViewBinder(vb);		
		
		// Update status bar notification
		if (totalNotifications > 0) {
			// With rows present, status bar entries are cancelled only for types no longer listed,
			// after the background task's wait. With no rows, cancelAll below removes every one at
			// once.
			UtilityFunctions.adjustMenuState(this);
			// Poll the cursor until all the entries have been loaded then remove any status bar
			new StatusNotificationManagement().execute(totalNotifications); 
		} else {
			UtilityFunctions.setMenuState(this); 
			String ns = Context.NOTIFICATION_SERVICE;
	    	@SuppressWarnings("static-access")
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
	    	notificationManager.cancelAll();
		}
	}
	
	
	
	public void topHeaderButtonClick(View v) {
		mBS.topHeaderNavigation(mContext, this.getClass(), v);
	}
	
	
	
	/**
	 * Waits until the lookups hold all notifications, then cancels status bar
	 * notifications whose type is no longer listed
	 */
	private class StatusNotificationManagement extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// The row total that populateNotifications counted before filling the lists.
			int totalRecords = params[0];
			int counter = 0;

			// Because this is a do-while, at least one 100 ms sleep always happens. The loop ends
			// once the type list reaches the total, or after 100 counted sleeps (about 10
			// seconds); an interrupted sleep is not counted.
			do {
				try {
					Thread.sleep(100);
					counter++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (mNotificationTypesIdLookup.size() < totalRecords && counter < 100);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String ns = Context.NOTIFICATION_SERVICE;
	    	// Runs on the UI thread after the wait ends.
	    	NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(ns);
	    	
			for (NotificationTypes nt : NotificationTypes.values()) {
				// Each type's id is used as its status bar notification id. A type with no row
				// left, for example no FriendInvitation rows, loses its status bar entry, while
				// types still listed keep theirs.
				if (!mNotificationTypesIdLookup.contains(nt.notificationTypeId())) {
					notificationManager.cancel(nt.notificationTypeId());
				}
			}
		}
	}
}
