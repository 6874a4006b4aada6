/*
 * The list is backed by one SQLite helper that is opened in onCreate and closed in onDestroy. Each
 * resume, and each matching broadcast from mFriendCountReceiver, calls populateFriends. That
 * method builds a new cursor and adapter, binds them, then closes the cursor it replaced. The sync
 * receiver stays registered from onCreate to onDestroy, so the list can refresh even while paused.
 * The local receiver and the visible-activity flag only cover the span from resume to pause.
 */
package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

/**
 * The friends list: each friend's name and whether the friendship is connected or pending. A tap
 * opens ViewFriendActivity; the add button opens AddFriendActivity. The list is read again on each
 * resume and when StoryWritersService reports that the friends sync has run.
 */
public class FriendsActivity extends Activity {

	private BusinessServices mBS;
	/**
	 * Open for the activity's whole life so populateFriends can query on every resume without
	 * reopening.
	 */
	private SQLiteAccess mDbHelper;
	/**
	 * Owned here: closed when populateFriends replaces it or when the activity is destroyed.
	 */
	private Cursor mFriendsCursor;
	private BroadcastReceiver mMessageReceiver;

	// StoryWritersService broadcasts ACTION_MAIN with command "getActiveFriendCount" once the
	// friends sync has run.
	private BroadcastReceiver mFriendCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other ACTION_MAIN broadcasts carry other commands and are ignored, so only a
			// completed friends sync reloads the list.
			if (UtilityFunctions.COMMAND_GET_ACTIVE_FRIEND_COUNT.equals(intent.getStringExtra("command"))) {
				populateFriends();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends);
		mBS = new BusinessServices();
		mDbHelper = new SQLiteAccess(this);
		mDbHelper.open();

		ListView lvFriends = (ListView) findViewById(R.id.lvFriends);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ViewFriendActivity reads the friendId extra as a string.
				Intent intent = new Intent(FriendsActivity.this, ViewFriendActivity.class);
				// For a CursorAdapter, id is the row's _id value rather than the list position.
				intent.putExtra("friendId", String.valueOf(id));
				startActivity(intent);
			}
		});
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mFriendCountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mFriendCountReceiver, filter);
		}
		UtilityFunctions.setMenuState(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateFriends();
		VisibleActivityApplication.setVisibleActivity(this);
		// The previous receiver is passed in and the returned one kept, so onPause can unregister
		// that same instance.
		mMessageReceiver = UtilityFunctions.createLocalBroadcastReceiver(this, mMessageReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VisibleActivityApplication.activityPaused();
		UtilityFunctions.unregisterLocalBroadcastReceiver(this, mMessageReceiver);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the cursor is closed before the helper it came
		// from.
		unregisterReceiver(mFriendCountReceiver);
		if (mFriendsCursor != null) {
			mFriendsCursor.close();
		}
		mDbHelper.close();
		super.onDestroy();
	}

	private void populateFriends() {
		// The old cursor stays open until the new adapter is set, because the list is still bound
		// to it until then.
		Cursor old = mFriendsCursor;
		mFriendsCursor = mDbHelper.fetchAllFriends();
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.friends_adapter_content, mFriendsCursor,
				new String[] { SQLiteAccess.KEY_FRIENDS_NAME, SQLiteAccess.KEY_FRIENDS_ACTIVE },
				new int[] { R.id.tvFriendName, R.id.tvStatus }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Only the status column is translated, a stored true showing "connected" and
				// false "pending"; returning false lets the adapter set the name as plain text.
				if (view.getId() == R.id.tvStatus) {
					((TextView) view).setText(UtilityFunctions.dbToBoolean(cursor.getString(columnIndex)) ? "connected" : "pending");
					return true;
				}
				return false;
			}
		});
		ListView lvFriends = (ListView) findViewById(R.id.lvFriends);
		lvFriends.setAdapter(adapter);
		TextView tvEmpty = (TextView) findViewById(R.id.tvNoFriends);
		// With zero rows the list shows nothing, so tvNoFriends is shown instead.
		tvEmpty.setVisibility(mFriendsCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		if (old != null) {
			old.close();
		}
	}

	public void addFriendClicked(View view) {
		startActivity(new Intent(this, AddFriendActivity.class));
	}

	public void topHeaderButtonClick(View view) {
		mBS.topHeaderNavigation(this, this.getClass(), view);
	}
}
