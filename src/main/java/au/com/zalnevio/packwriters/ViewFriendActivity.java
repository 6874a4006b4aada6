/*
 * Shows one friend record, read from the local SQLite store by the id passed in the intent, and
 * offers connect, edit and remove from a tagged menu. Connect asks for an invite comment in a
 * fragment dialog, after a spam warning when the friend has no known user id. The comment callback
 * then fires the legacy dialog id that sends the request and closes the screen. Remove is refused
 * while shared stories exist. Otherwise a confirmation unfriends on the server when a user id is
 * known, then deletes the local record. A static context lets the nested spam dialog reach the
 * activity.
 */
package au.com.zalnevio.packwriters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

public class ViewFriendActivity extends FragmentActivity implements InviteCommentDialog.EditInviteCommentDialogListener {
  
    ProgressDialog mProgressDialog;

	private int mFriendId;
	BusinessServices mBS;
	private String mName;
	private String mEmail;
	private int mUserId;
	private boolean mFriendActive;
	private Cursor mFriendCursor;
	private SQLiteAccess mDbHelper;
	/**
	 * Static so the static nested NotifySpamDialogFragment can read resources and call back into
	 * the activity. It points at the most recently created instance.
	 */
	private static Context mContext;
	/**
	 * Titles of the stories shared with this friend. They are loaded only when the friend is
	 * active, and the array stays null otherwise.
	 */
	private String[] mConnectedStories;
	private BroadcastReceiver mMessageReceiver;
	/**
	 * Set by the comment dialog's callback just before the send-request dialog id is shown.
	 */
	private String mInviteComment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE); // It must be called before setContentView()
		
		Bundle bundleExtra = getIntent().getExtras();
		// The id arrives as a string extra and is parsed here. An id of 0 leaves every field and
		// button as the layout defines it.
		mFriendId = Integer.parseInt(bundleExtra.getString("friendId")); 

		setContentView(R.layout.friend_view);

		mFriendActive = false;

		// The database stays open only for the read in populateFriendData and is closed right
		// after it.
		mDbHelper = new SQLiteAccess(this);
		mDbHelper.open();
		populateFriendData();

		mDbHelper.close();
		
		UtilityFunctions.setMenuState(this);
		// For an active friend, populateFriendData has already created an instance; this line
		// replaces it with a new one.
		mBS = new BusinessServices();
	}

    /**
     * Handles the legacy showDialog ids. Each case either builds a dialog or, for the send-request
     * id, acts and returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        
        	case UtilityFunctions.DIALOG_CONFIRM_OR_REJECT_FRIEND_REMOVAL: // Remove a Friend Connection
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("Confirm Friend removal")
	            .setCancelable(false)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Reloads the friend to get its server user id. Only a positive id leads
	                	// to the server unfriend call.
	                	Friend friend = mBS.getFriend(mContext, mFriendId);
	                	
				   		if (friend.userId > 0) {
				   			
				   			try {
								mBS.unFriend(mContext, String.valueOf(UserProfile.getInstance(mContext).getUserId()), mBS.getDeviceId(mContext), String.valueOf(friend.userId));
							} catch (Exception e) {
								e.printStackTrace();
							}
				   		}
				   		
				   		mBS.deleteFriend(mContext, mFriendId);
	                	finish();
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
	                }
	            });
	            dialog = builder.create();
	            break;
	
        	case UtilityFunctions.DIALOG_SEND_FRIEND_CONNECTION_REQUEST: // Send Request to Connect with a Friend to the server
        		// The request is sent as a side effect of creating the dialog, using the comment
        		// stored by onFinishEditDialog. The activity then finishes, and returning null
        		// means no dialog appears.
        		mBS.inviteFriend(mContext, String.valueOf(UserProfile.getInstance(mContext).getUserId()), 
        				String.valueOf(mUserId), mName, mEmail, "0", mInviteComment, false);
		        finish();
	            dialog = null;
	            break;
        
        	case UtilityFunctions.DIALOG_INFO_ONLY: // Displays a message saying that a friend can't be unfriended if they are connected to stories
	            dialog = new AlertDialog.Builder(this)
	            .setMessage("You can't remove a friend you're writing a story with.")
	            .setCancelable(false)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            })
	            .create();
	            break;

            default:
            	dialog = null;
            break;
        }
        return dialog;
    }	
	
	@Override
	protected void onPause() {
		// No cursor was read when the screen opened with friend id 0.
		if (mFriendCursor != null) {
			mFriendCursor.close();
		}
		mDbHelper.close();
		super.onPause();
	}	

	@Override
	protected void onResume() {
		super.onResume();
        if (mDbHelper == null) {
            mDbHelper = new SQLiteAccess(this);
            mDbHelper.open();
        }
        
        // Known id but not connected: the edit section is hidden. Connected: the connect section
        // is hidden. No known id and not connected: both sections stay visible.
        if ((mUserId > 0) && (!mFriendActive)) {
			LinearLayout llEditFriend = ((LinearLayout) findViewById(R.id.llEditFriend));
			llEditFriend.setVisibility(View.GONE);
        }
        else {
        	if (mFriendActive) {
				LinearLayout llconnectFriend = ((LinearLayout) findViewById(R.id.llconnectFriend));
				llconnectFriend.setVisibility(View.GONE);     		
        	}
        }
        
		mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
	}
	
	@Override
	protected void onDestroy() {
		UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
		super.onDestroy();
	}	
	
	/**
	 * The title names the friend. The text the user enters comes back through onFinishEditDialog.
	 */
	private void showInviteCommentDialog() {
	    FragmentManager fm = getSupportFragmentManager();
	    InviteCommentDialog inviteCommentDialog = new InviteCommentDialog();
	    Bundle bundle = new Bundle();
        bundle.putString("title", "Connect to " + mName);
        inviteCommentDialog.setArguments(bundle);
	    inviteCommentDialog.show(fm, "fragment_get_invite_comment");
	}	

	@Override
	public void onFinishEditDialog(String inputText) {
		mInviteComment = inputText;
		// The comment must be stored first, because the send case of onCreateDialog reads
		// mInviteComment.
		showDialog(UtilityFunctions.DIALOG_SEND_FRIEND_CONNECTION_REQUEST);
	}

	/**
	 * This method is called when the user clicks on the menu Items
	 * @param view	The object which triggered the event
	 */
	public void menuItemClicked(View view) {
		// Each menu view carries a string tag that names its action.
		String tag = (String)view.getTag();

		if (tag.equals("connectFriend")) {

			// With no known user id, the spam warning appears first, and its "Send Anyway" button
			// leads back to showInviteCommentDialog.
			if (mUserId > 0) {
				showInviteCommentDialog();
			} 
			else {
	        	FragmentManager fragmentManager = getSupportFragmentManager();
	        	NotifySpamDialogFragment notifySpamDialog = new NotifySpamDialogFragment();
	        	notifySpamDialog.show(fragmentManager, "tag");	
			}
			
		}
		else if (tag.equals("editFriend")) {
			mDbHelper.close();
			Bundle bundle = new Bundle();
			bundle.putInt("friendId", mFriendId);
			Intent intent = new Intent(getApplicationContext(), EditFriendActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

		}
		else if (tag.equals("removeFriend")) {
				
			// Removal is blocked while any shared story exists. A null list, which is the case for
			// a friend who isn't connected, counts as none.
			if ((mConnectedStories != null) && (mConnectedStories.length > 0)) {
				showDialog(UtilityFunctions.DIALOG_INFO_ONLY);
			}
			else {
				showDialog(UtilityFunctions.DIALOG_CONFIRM_OR_REJECT_FRIEND_REMOVAL);		
			}				
		}
	}	
	

	private void populateFriendData() {
	    // An id of 0 skips the whole read, so mUserId stays 0 and mFriendActive stays false.
	    if (mFriendId != 0) {
	        mFriendCursor = mDbHelper.fetchFriend(mFriendId);

	        mFriendCursor.moveToFirst();
	        // Get all of the Friend data from the unique row in the database
	        mName = mFriendCursor.getString(mFriendCursor.getColumnIndexOrThrow("friendName"));
	        mEmail = mFriendCursor.getString(mFriendCursor.getColumnIndexOrThrow("email"));
	        String userId = mFriendCursor.getString(mFriendCursor.getColumnIndexOrThrow("userId"));
	        String active = mFriendCursor.getString(mFriendCursor.getColumnIndexOrThrow("active"));
	        String requestDateText = mFriendCursor.getString(mFriendCursor.getColumnIndexOrThrow("connectRequestDate"));
	        mFriendCursor.close();

	        // Display the Friend's Name
	        TextView tvFriendName = (TextView) findViewById(R.id.tvFriendName);
	        tvFriendName.setText(mName);
	        
	        // Display the Friend's Email
	        TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
	        tvEmail.setText(mEmail);
	        
	        // Display the User ID
	        TextView tvId = (TextView) findViewById(R.id.tvUserID);
	        // The userId column is parsed as an integer, and a value of 0 or less is shown as
	        // "Unknown".
	        mUserId = Integer.parseInt(userId);
	        if (mUserId > 0) {
	        	tvId.setText(userId);
	        }
	        else {
	        	tvId.setText("Unknown");
	       }
	        
	        // Display the connection status with this Friend
	        TextView tvConnectedWarning = (TextView) findViewById(R.id.tvConnectedWarning);
	        if (UtilityFunctions.dbToBoolean(active)) {
	        	mFriendActive = true;
	        	String storiesList = "";
	        	
	        	if (mBS == null) {
	        		mBS = new BusinessServices();
	        	}
	        	
	        	mConnectedStories = mBS.getConnectedStoriesList(this, mUserId);
	        	
	        	// Build the list of connected stories, one per line
				if (mConnectedStories.length > 0) {
					
					String storyText = "story";
					// For example, stories "A" and "B" produce "...in the private stories:"
					// followed by a blank line, then " - A" and " - B" on separate lines with no
					// trailing newline.
					if (mConnectedStories.length > 1) {
						storyText = "stories";
					}
						
					for(int x = 0; x < mConnectedStories.length; x++) {
						
						storiesList += " - " + mConnectedStories[x];
						if (x != mConnectedStories.length - 1) {
							storiesList += "\n";
						}
					}
					
					tvConnectedWarning.setText("You are connected with this Friend in the private " + storyText + ":\n\n" + storiesList);
				}
				else {
					tvConnectedWarning.setText("You are connected with this Friend.");
				}
	        }
	        else {
	        	// Build the pending Friend message to show the date the Friend was invited
				if (!UtilityFunctions.dbIsNull(requestDateText)) {

					String dateString = UtilityFunctions.dbDateFormat(requestDateText);
	
					if (!TextUtils.isEmpty(dateString)) {					
						tvConnectedWarning.setText("You requested a connection with this Friend on " + dateString + ".");
					}
				}	        	
	        	
	        	Button btnStartStoryWithFriend = ((Button) findViewById(R.id.startStoryButton));
	        	// The start-story button is hidden for friends who aren't connected.
	        	btnStartStoryWithFriend.setVisibility(View.GONE);
	        }
	
        }
	}
	
	public void btnStartStoryWithFriend(View view) {
		Intent intent = new Intent(this, StartStoryActivity.class);
		Bundle bundle = new Bundle();
		// The friend id is passed as a one-item CSV string.
		bundle.putString("predefinedFriendsCSV", String.valueOf(mFriendId));
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	
	
	
	/**
	* This method is used to go to the different activities 
	* depending on what is clicked
	* @param view	The object which triggered the event
	 */
	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(mContext, this.getClass(), view);
	}	
	
	
	

	    /**
	     * Warns before sending a request to a friend with no known user id. It uses the static
	     * mContext instead of its own activity, so it relies on ViewFriendActivity.onCreate having
	     * run.
	     */
	    public static class NotifySpamDialogFragment extends DialogFragment {

	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	        	
	        	// The warning text comes from a string resource.
	        	String message = mContext.getResources().getString(R.string.spamWarningText);

		        // Use the Builder class for convenient dialog construction
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(message)
		               .setPositiveButton("Send Anyway", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	
			            	   ((ViewFriendActivity)mContext).showInviteCommentDialog();
		                   }
		               })
		               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // User cancelled the dialog
		                   }
		               });
		        // Create the AlertDialog object and return it
		        return builder.create();
	        }
	    }	
	
	
}
