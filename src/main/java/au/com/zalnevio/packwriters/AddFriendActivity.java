/*
 * Lets the user add a friend, either by Story Writers Id or by name plus email. The friend is
 * stored in the local database, and an invitation can be sent through BusinessServices. The
 * database helper opens in onResume and closes in onStop or when a valid add finishes. Typing in
 * the id field hides the name and email rows, and that choice decides which path addFriendClicked
 * takes. An email invitation first shows a spam warning dialog, whose Send Anyway button reaches
 * back through the static context to send the invitation and finish.
 */
package au.com.zalnevio.packwriters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

public class AddFriendActivity extends FragmentActivity implements
		TextWatcher {
	private EditText mEtAddStoryWriterId;
	private BusinessServices mBS;
	private SQLiteAccess mDbHelper;
	private Cursor mFriendCursor;
	/**
	 * Static so the nested dialog fragment can reach this activity. It holds the most recently
	 * created instance and is cast to AddFriendActivity in the dialog's button handler.
	 */
	private static Context mContext;
	private BroadcastReceiver mMessageReceiver;
	private String mEmail, mFriendName, mInviteComment;
	private long mFriendId;
	/**
	 * True while the name and email rows are hidden because the id field has text.
	 * afterTextChanged uses it to change visibility only when the id field switches between empty
	 * and non-empty.
	 */
	private boolean mAdditionalFieldsHidden;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAdditionalFieldsHidden = false;
		setContentView(R.layout.friend_add);
		mContext = this;
		mBS = new BusinessServices();

		mFriendId = 0;
		
		// The connect box starts ticked, so an add sends an invitation unless the user unticks it.
		CheckBox cb = (CheckBox) findViewById(R.id.cbAlsoConnectFriend);
		cb.setChecked(true);

		mEtAddStoryWriterId = (EditText) findViewById(R.id.etAddStoryWriterId);
		mEtAddStoryWriterId.addTextChangedListener(this);
	}

	@Override
	protected void onStop() {
		// Any exception from closing is swallowed, so cleanup never makes stopping the screen
		// fail.
		try {
			super.onStop();

			// close the Cursor to prevent memory leaks and other problems. Managed, it would be
			// requeried closed when the screen restarts.
			if (mFriendCursor != null) {
				// Unmanaged first so the activity does not try to requery a cursor that is then
				// closed.
				stopManagingCursor(mFriendCursor);
				mFriendCursor.close();
			}
			if (mDbHelper != null) {
				mDbHelper.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Creates the helper on first resume and reopens it after onStop closed it.
		// addFriendClicked queries it without checking, so this must have run.
		if (mDbHelper == null) {
			mDbHelper = new SQLiteAccess(this);
			mDbHelper.open();
		} else if (!mDbHelper.isOpen()) {
			mDbHelper.open();
		}
		// The returned receiver is kept so onDestroy can unregister the same instance.
		mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this,
				mMessageReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregister since the activity is about to be closed.
		UtilityFunctions.unregisterLocalBroadcastReceiver(this,
				mMessageReceiver);
	}

	/**
	 * Validates the form and adds the friend along one of two paths, chosen by whether the id
	 * field has text. Each failed check shows a toast and clears isValid, so the screen stays
	 * open. A valid add closes the database and finishes, unless the spam dialog was shown.
	 */
	public void addFriendClicked(View v) {
		boolean isValid = true;
		Context context = getApplicationContext();
		boolean cancelFinish = false;

		String storyWriterIdString = mEtAddStoryWriterId.getText().toString();
		int storyWriterId;

		CheckBox cb = (CheckBox) findViewById(R.id.cbAlsoConnectFriend);
		EditText et;
		et = (EditText) findViewById(R.id.etInviteComment);
		mInviteComment = et.getText().toString().trim();
		
		// if the add friend was done with the storyWriterId
		if (storyWriterIdString.length() > 0) {
			try {
				// For example "12" gives 12, while "abc" or "99999999999" fall to 0 and are
				// refused below.
				storyWriterId = Integer.parseInt(storyWriterIdString);
			} catch (NumberFormatException e) {
				// Longer than an int holds: refused as no valid Story Writers Id.
				storyWriterId = 0;
			}
			if (storyWriterId == 0) {
				isValid = false;
				Toast.makeText(context,
						"The Story Writers Id must be greater than zero.",
						Toast.LENGTH_SHORT).show();
			} else if (storyWriterId == UserProfile.getInstance(mContext)
					.getUserId()) {
				isValid = false;
				Toast.makeText(context,
						"You have tried to add your own Story Writers ID.",
						Toast.LENGTH_SHORT).show();
			} else {
				// check if the friend already exists and is connected
				mFriendCursor = mDbHelper.fetchFriendByUserId(storyWriterId);
				// A stored friend who is already active is refused. A stored but inactive friend
				// is invited again if the box is ticked, or left as is if not, and the add still
				// counts as valid either way.
				if (mFriendCursor.getCount() > 0) {
					mFriendCursor.moveToFirst();
					startManagingCursor(mFriendCursor);
					String dbFriendName = mFriendCursor
							.getString(mFriendCursor
									.getColumnIndexOrThrow("friendName"));
					String dbEmail = mFriendCursor.getString(mFriendCursor
							.getColumnIndexOrThrow("email"));
					Boolean connectedToFriend = UtilityFunctions
							.dbToBoolean(mFriendCursor.getString(mFriendCursor
									.getColumnIndexOrThrow("active")));
					if (connectedToFriend) {
						// already friend and connected
						Toast
								.makeText(
										context,
										"You are already friends with and are connected",
										Toast.LENGTH_SHORT).show();
						isValid = false;
					} else if (cb.isChecked()) {
						// connect to friend
						mBS.inviteFriend(context, String.valueOf(UserProfile
								.getInstance(mContext).getUserId()),
								String.valueOf(storyWriterId), "null", "null",
								"0", mInviteComment, false);
					}
				} else 	if (cb.isChecked()) {
					// not a friend yet: save to the device first, then invite
					mDbHelper.createFriend(storyWriterId, "name (awaiting update)", "", false,0);
					mBS.inviteFriend(context, String.valueOf(UserProfile
							.getInstance(mContext).getUserId()),
							String.valueOf(storyWriterId), "null", "null", "0",
							mInviteComment, false);
				} else {
					// no invitation - just store on the device
					mDbHelper.createFriend(storyWriterId, "name (unknown)", "", false,0);
				}
			}
		} else {
			// if the add friend was done with the email

			storyWriterId = 0;
			// On this path the friend has no id, so it is stored with id 0 and identified by
			// email.
			EditText etName = (EditText) findViewById(R.id.etAddFriendName);
			mFriendName = etName.getText().toString();

			// name check - needs to be 2 characters
			if (mFriendName.length() < 2) {
				Toast.makeText(context,
						"The name must be at least 2 characters.",
						Toast.LENGTH_SHORT).show();
				isValid = false;
			}

			EditText etEmail = (EditText) findViewById(R.id.etAddEmail);
			mEmail = etEmail.getText().toString();

			// validate email address
			if (!UtilityFunctions.checkEmail(mEmail)) {
				Toast.makeText(context, "The email address is not valid.",
						Toast.LENGTH_SHORT).show();
				isValid = false;
			}

			// check if this email already exists
			if (isValid) {
				// Only reached when both name and email passed. A friend already stored under this
				// email is refused, and the toast shows the stored name.
				mFriendCursor = mDbHelper.fetchFriendByEmail(mEmail);
				if (mFriendCursor.getCount() > 0) {
					mFriendCursor.moveToFirst();
					startManagingCursor(mFriendCursor);
					String dbFriendName = mFriendCursor
							.getString(mFriendCursor
									.getColumnIndexOrThrow("friendName"));
					Toast.makeText(
							context,
							"That email address already exists in your friends list under the name "
									+ dbFriendName + ".", Toast.LENGTH_SHORT)
							.show();

					isValid = false;
				} else {
					// The friend row is written before the spam dialog appears, so choosing Cancel
					// there leaves the friend stored without an invitation.
					mFriendId = mDbHelper.createFriend(storyWriterId,
							mFriendName, mEmail, false,0);
					if (cb.isChecked()) {
						FragmentManager fm = getSupportFragmentManager();
						NotifySpamDialogFragment inviteFriendDialog = new NotifySpamDialogFragment();
						inviteFriendDialog.show(fm, "tag");

						// Keeps the screen and its database open so the dialog's Send Anyway can
						// still call connectFriend, which finishes the activity itself.
						cancelFinish = true;
					}
				}
			}
		}

		if (isValid) {
			// Closed only when the screen finishes. While the spam warning keeps it open, the
			// database stays open for another Add.
			if (!cancelFinish) {
				mDbHelper.close();
				finish();
			}

		}
	}

	private void connectFriend() {
		// Invites by name and email, passing "0" as the target id because the email path has none.
		mBS.inviteFriend(mContext, String.valueOf(UserProfile
				.getInstance(mContext).getUserId()), "0", mFriendName,
				mEmail, "0", mInviteComment, false);

		Toast.makeText(mContext, "Friend invitation sent", Toast.LENGTH_SHORT)
				.show();
		finish();

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Hides the email explanation and the name and email rows once the id field gains text,
		// and shows them again when it is cleared. The flag check stops the visibility from being
		// set again on every keystroke.
		if (!mAdditionalFieldsHidden
				&& mEtAddStoryWriterId.getText().toString().length() > 0) {
			TextView tv;
			tv = (TextView) findViewById(R.id.tvAddFriendEmailText);
			tv.setVisibility(View.GONE);
			TableRow tr;
			tr = (TableRow) findViewById(R.id.trAddFriendName);
			tr.setVisibility(View.GONE);
			tr = (TableRow) findViewById(R.id.trEmail);
			tr.setVisibility(View.GONE);
			mAdditionalFieldsHidden = true;
		} else if (mEtAddStoryWriterId.getText().toString().length() == 0
				&& mAdditionalFieldsHidden) {
			TextView tv;
			tv = (TextView) findViewById(R.id.tvAddFriendEmailText);
			tv.setVisibility(View.VISIBLE);
			TableRow tr;
			tr = (TableRow) findViewById(R.id.trAddFriendName);
			tr.setVisibility(View.VISIBLE);
			tr = (TableRow) findViewById(R.id.trEmail);
			tr.setVisibility(View.VISIBLE);
			mAdditionalFieldsHidden = false;
		}

	}

	 /**
	  * Static nested fragment, so it reaches the activity only through the static mContext.
	  */
	 public static class NotifySpamDialogFragment extends DialogFragment {

		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		        // Build a message using a string from the Resources
		        String message = mContext.getResources().getString(
		        		R.string.spamWarningText);

		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(message)
		               .setPositiveButton("Send Anyway", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       // Send the invitation
		                       ((AddFriendActivity) mContext).connectFriend();
		                   }
		               })
		               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       // Do nothing
		                   }
		               });
		        // Return the dialog created
		        return builder.create();
		    }
		}

	
}
