package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

/**
 * Edits a stored friend's name and email, with the checks AddFriendActivity applies: a name of at
 * least 2 characters, and for a friend known by email alone a valid address that no other friend
 * uses.
 */
public class EditFriendActivity extends Activity {

	private BusinessServices mBS;
	private Friend mFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_edit);
		mBS = new BusinessServices();
		mFriend = mBS.getFriend(this, getIntent().getIntExtra("friendId", 0));

		((EditText) findViewById(R.id.etAddFriendName)).setText(mFriend.friendName);
		((EditText) findViewById(R.id.etAddEmail)).setText(mFriend.email);
		UtilityFunctions.setMenuState(this);
	}

	public void saveClicked(View view) {
		String friendName = ((EditText) findViewById(R.id.etAddFriendName)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.etAddEmail)).getText().toString().trim();
		boolean isValid = true;

		if (friendName.length() < 2) {
			Toast.makeText(this, "The name must be at least 2 characters.", Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		// A friend added by Story Writers ID may have no email; one added by email needs one.
		if ((mFriend.userId == 0 || email.length() > 0) && !UtilityFunctions.checkEmail(email)) {
			Toast.makeText(this, "The email address is not valid.", Toast.LENGTH_SHORT).show();
			isValid = false;
		}

		SQLiteAccess dbHelper = new SQLiteAccess(this);
		dbHelper.open();
		if (isValid && email.length() > 0) {
			Cursor c = dbHelper.fetchFriendByEmail(email);
			if (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID)) != mFriend.friendId) {
				Toast.makeText(this, "That email address already exists in your friends list under the name "
						+ c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_NAME)) + ".", Toast.LENGTH_SHORT).show();
				isValid = false;
			}
			c.close();
		}
		if (isValid) {
			dbHelper.updateFriendContactDetails(mFriend.friendId, mFriend.userId, friendName, email);
		}
		dbHelper.close();
		if (isValid) {
			finish();
		}
	}

	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(this, this.getClass(), view);
	}
}
