package au.com.zalnevio.packwriters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Service.JSONParser;
import au.com.zalnevio.packwriters.Service.StoryWritersService;
import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.EntryStatus;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.Genre;
import au.com.zalnevio.packwriters.Shared.InvitationStatus;
import au.com.zalnevio.packwriters.Shared.Notification;
import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.PendingNetworkCall;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.Shared.VolleyServiceListener;
import au.com.zalnevio.packwriters.util.ServiceURLBuilder;
import au.com.zalnevio.packwriters.util.ToastAdListener;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's business layer: local data through SQLiteAccess, preferences, screen starts, and the
 * server, either at once through Volley or through the pending call queue that
 * StoryWritersService works. Every method opens and closes its own database connection.
 */
public class BusinessServices {

	private static final String TAG = "StoryWriters";

	/** GCM sender (project number) the registration is made for. */
	private static final String SENDER_ID = "000000000000";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/** Used when the device reports no ANDROID_ID: a random id made once and kept. */
	private static final String DEVICE_ID_PREFERENCE_NAME = "deviceId";
	private static final String NOTIFICATION_CHANNEL_ID = "storyNotifications";
	private static final long INITIAL_BACKOFF_MILLIS = 30000;
	private static final long MAX_BACKOFF_MILLIS = 3600000;

	// =====================================
	// Account and device
	// =====================================

	public static int getUserId(Context context) {
		return UserProfile.getInstance(context).getUserId();
	}

	public String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null) {
			SharedPreferences prefs = context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE);
			deviceId = prefs.getString(DEVICE_ID_PREFERENCE_NAME, null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				prefs.edit().putString(DEVICE_ID_PREFERENCE_NAME, deviceId).commit();
			}
		}
		return deviceId;
	}

	/**
	 * The GCM registration id, or "" when the device has not registered yet.
	 */
	public String getRegistrationId(Context context) {
		return context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE)
				.getString(UtilityFunctions.REGISTRATION_ID_PREFERENCE_NAME, "");
	}

	/**
	 * Registers with GCM off the main thread and keeps the id. The listener (may be null) then
	 * hears volleyReturn(0, 0, 0, null, null) on the main thread, or a VolleyError holding the
	 * IOException. The thread pool is used because execute() would wait behind the start-up ads
	 * check in VisibleActivityApplication.
	 */
	public void registerInBackground(final Context context, final VolleyServiceListener listener) {
		new AsyncTask<Void, Void, VolleyError>() {
			@Override
			protected VolleyError doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE).edit()
							.putString(UtilityFunctions.REGISTRATION_ID_PREFERENCE_NAME, regId).commit();
					Log.i(TAG, "Device registered, registration id " + regId);
					return null;
				} catch (IOException e) {
					Log.e(TAG, "GCM registration failed: " + e.getMessage());
					return new VolleyError(e);
				}
			}

			@Override
			protected void onPostExecute(VolleyError error) {
				if (listener != null)
					listener.volleyReturn(0, 0, 0, error, null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * CreateUser on the server. On success the new user id, account, display name and auth token
	 * go into the UserProfile and the listener hears no error; otherwise it gets the VolleyError,
	 * or a JSONException for an {"Error"} reply. Tagged "registration" so the registration screen
	 * can cancel it.
	 */
	public void createUser(final Context context, final String googleAccount, final String displayName, String androidId,
			final String authToken, String regId, final VolleyServiceListener listener) {
		String url = ServiceURLBuilder.getInstance(context).createUser(googleAccount, displayName, androidId, authToken, regId);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						storeUpgradeRequired(context, json);
						try {
							throwJSONErrors(json);
							UserProfile userProfile = UserProfile.getInstance(context);
							userProfile.setUserId(json.getInt("UserId"));
							userProfile.setGoogleAccount(googleAccount);
							userProfile.setDisplayName(displayName);
							userProfile.setAuthToken(authToken);
							userProfile.saveUserProfile();
							if (listener != null)
								listener.volleyReturn(0, 0, 0, null, null);
						} catch (JSONException e) {
							if (listener != null)
								listener.volleyReturn(0, 0, 0, null, e);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null)
							listener.volleyReturn(0, 0, 0, error, null);
					}
				});
		request.setTag("registration");
		VolleySingleton.getInstance(context).addToRequestQueue(UtilityFunctions.setRetryPolicy(request));
	}

	public void saveAuthToken(Context context, String authToken) {
		UserProfile userProfile = UserProfile.getInstance(context);
		userProfile.setAuthToken(authToken);
		userProfile.saveUserProfile();
	}

	/**
	 * The billing licence key. None is made here, so the billing check runs with an empty key.
	 */
	public String getAppLicenseKey() {
		return "";
	}

	// =====================================
	// Settings
	// =====================================

	public void setPublicStoryMode(Context context, boolean publicStoryMode) {
		context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(UtilityFunctions.SHOW_PUBLIC_LIBRARY_PREFERENCE_NAME, publicStoryMode).commit();
	}

	public boolean getPublicStoryMode(Context context) {
		return context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE)
				.getBoolean(UtilityFunctions.SHOW_PUBLIC_LIBRARY_PREFERENCE_NAME, false);
	}

	/**
	 * The "UpgradeRequired" flag of the last server reply parsed. While it is set, a call from a
	 * worker thread (UpgradeRequiredActivity polls this way) first asks the server again with a
	 * friends sync, as nothing else talks to the server while that screen waits.
	 */
	public boolean getUpgradeRequired(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(UtilityFunctions.UPGRADE_REQUIRED_PREFERENCE_NAME, false)
				&& Looper.myLooper() != Looper.getMainLooper()) {
			try {
				syncObjects(context, UtilityFunctions.SYNC_OBJECT_FRIENDS, false, true, "checking whether an upgrade is still required");
			} catch (Exception e) {
				Log.i(TAG, "getUpgradeRequired: server not reached: " + e);
			}
		}
		return prefs.getBoolean(UtilityFunctions.UPGRADE_REQUIRED_PREFERENCE_NAME, false);
	}

	public boolean currentVersionAcknowledged(Context context) {
		return context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE)
				.getInt(UtilityFunctions.ACKNOWLEDGED_VERSION_CODE_PREFERENCE_NAME, -1) == getVersionCode(context);
	}

	public void acknowledgeVersion(Context context) {
		context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE).edit()
				.putInt(UtilityFunctions.ACKNOWLEDGED_VERSION_CODE_PREFERENCE_NAME, getVersionCode(context)).commit();
	}

	private int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The genre's name as the StartStoryActivity spinner shows it, e.g. 5 gives "Historical
	 * Fiction". An unknown code gives "None".
	 */
	public static String getGenreName(int genreId) {
		for (Genre genre : Genre.values()) {
			if (genre.toString().equals(String.valueOf(genreId)))
				return genre.name().replace("_", " ");
		}
		return Genre.None.name();
	}

	/**
	 * True once the public stories list fetched at lastUpdate is older than
	 * UtilityFunctions.PUBLIC_STORIES_LIST_OLD_MINUTES.
	 */
	public boolean publicStoriesListOld(Calendar lastUpdate) {
		Calendar expiry = (Calendar) lastUpdate.clone();
		expiry.add(Calendar.MINUTE, UtilityFunctions.PUBLIC_STORIES_LIST_OLD_MINUTES);
		return Calendar.getInstance().after(expiry);
	}

	// =====================================
	// Local data: stories
	// =====================================

	/**
	 * The story by local id, or by server id when serverStoryId > 0. Absent: a Story with
	 * storyId 0.
	 */
	public Story getStory(Context context, int storyId, int serverStoryId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Story story = readStory(db, storyId, serverStoryId);
		db.close();
		return story;
	}

	private Story readStory(SQLiteAccess db, int storyId, int serverStoryId) {
		Story story = new Story();
		Cursor c = db.fetchStory(storyId, serverStoryId);
		if (c.moveToFirst()) {
			story.storyId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID));
			story.serverStoryId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SERVER_STORY_ID));
			story.ownerUserId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_OWNER_USER_ID));
			story.storyStatusId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_STORY_STATUS_ID));
			story.genreId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_GENRE_ID));
			story.title = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_TITLE));
			story.entriesLimit = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ENTRIES_LIMIT));
			story.instructions = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_INSTRUCTIONS));
			story.entryLengthType = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ENTRY_LENGTH_TYPE));
			story.entryLengthValue = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ENTRY_LENGTH_VALUE));
			story.publicView = UtilityFunctions.dbToBoolean(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_PUBLIC_VIEW)));
			story.cancelNotifications = UtilityFunctions.dbToBoolean(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_CANCEL_NOTIFICATIONS)));
			story.unsubmittedEntry = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_UNSUBMITTED_ENTRY));
			story.dateCommenced = UtilityFunctions.getDateFromDB(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_DATE_COMMENCED)));
			story.dateCompleted = UtilityFunctions.getDateFromDB(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_DATE_COMPLETED)));
			story.sync = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SYNC));
			story.lastUpdated = c.getLong(c.getColumnIndexOrThrow(SQLiteAccess.KEY_LAST_UPDATED));
			story.totalEntries = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_TOTAL_ENTRIES));
		}
		c.close();
		return story;
	}

	/**
	 * Inserts the story when storyId is 0, else updates it. Returns the local row id (-1 when the
	 * insert failed). A copy without a server id keeps the one the local story got meanwhile.
	 */
	public long saveStory(Context context, Story story) {
		takeServerId(context, story);
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		long storyId = writeStory(db, story);
		db.close();
		return storyId;
	}

	/**
	 * A copy of a local story read before StoryWritersService gave it its server id takes that
	 * id and the sync state from the local story.
	 */
	private void takeServerId(Context context, Story story) {
		if (story.serverStoryId == 0 && story.storyId > 0) {
			Story held = getStory(context, story.storyId, 0);
			if (held.serverStoryId > 0) {
				story.serverStoryId = held.serverStoryId;
				story.sync = held.sync;
			}
		}
	}

	private long writeStory(SQLiteAccess db, Story story) {
		long storyId = story.storyId;
		if (story.storyId == 0) {
			storyId = db.insertStory(story.serverStoryId, StoryStatus.reverseLookup(story.storyStatusId), story.ownerUserId,
					story.genreId, story.title, story.entriesLimit, story.instructions, story.entryLengthType,
					story.entryLengthValue, story.publicView, story.cancelNotifications, story.sync, story.lastUpdated);
		} else {
			db.updateStory(story.storyId, story.serverStoryId, story.storyStatusId, story.ownerUserId, story.genreId,
					story.title, story.entriesLimit, story.instructions, story.entryLengthType, story.entryLengthValue,
					story.publicView, story.cancelNotifications, story.unsubmittedEntry, story.sync, story.lastUpdated);
		}
		return storyId;
	}

	public boolean storyExists(Context context, StoryStatus storyStatus, boolean publicStory) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Cursor c = db.storyExists(storyStatus, publicStory);
		boolean exists = c.getCount() > 0;
		c.close();
		db.close();
		return exists;
	}

	public int getStoryCount(Context context) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int count = readInt(db.fetchStoryCount(), "totalStories");
		db.close();
		return count;
	}

	public int getStoryInvitationCount(Context context) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int count = readInt(db.fetchStoryInvitationCount(), "totalStoryInvitations");
		db.close();
		return count;
	}

	public int getFriendCount(Context context, boolean includeInactive) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int count = readInt(db.fetchFriendCount(includeInactive), "totalFriends");
		db.close();
		return count;
	}

	/**
	 * Removes local public stories the user neither owns nor takes part in, keeping the newest
	 * keepNumber.
	 */
	public void retainUnjoinedPublicStories(Context context, int userId, int keepNumber) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Integer> storyIds = new ArrayList<Integer>();
		Cursor c = db.fetchPublicStoriesNotJoined(userId, keepNumber);
		while (c.moveToNext()) {
			storyIds.add(c.getInt(0));
		}
		c.close();
		for (int storyId : storyIds) {
			db.removeStory(storyId);
		}
		db.close();
	}

	/**
	 * The newest lastUpdated of the table's rows (of that story when storyId > 0), in whole
	 * seconds, so that it compares with the lastUpdated a sync hands its VolleyServiceListener
	 * (an int). 0 when there are none.
	 */
	public long getLatestStoryObject(Context context, String table, int storyId) {
		return latestLastUpdated(context, table, storyId) / 1000;
	}

	/**
	 * True when the newest local row of the table (of that story) is at least as new as the
	 * server's serverLastUpdated (ms).
	 */
	public boolean haveLatestStoryObject(Context context, String table, int storyId, long serverLastUpdated) {
		return latestLastUpdated(context, table, storyId) >= serverLastUpdated;
	}

	private long latestLastUpdated(Context context, String table, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		long lastUpdated = 0;
		Cursor c = db.fetchLastUpdatedStoryObjectDate(table, storyId);
		if (c.moveToFirst())
			lastUpdated = c.getLong(0);
		c.close();
		db.close();
		return lastUpdated;
	}

	// =====================================
	// Local data: entries
	// =====================================

	/**
	 * The story's active entries, accepted ones in server order, then those still pending (server
	 * id 0) in the order they were written.
	 */
	public ArrayList<Entry> getStoryEntries(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Entry> entries = readEntries(db.fetchEntriesByStoryId(storyId));
		db.close();
		// The query orders by server id, which would put pending entries (0) first.
		ArrayList<Entry> ordered = new ArrayList<Entry>();
		for (Entry entry : entries) {
			if (entry.serverEntryId > 0)
				ordered.add(entry);
		}
		for (Entry entry : entries) {
			if (entry.serverEntryId == 0)
				ordered.add(entry);
		}
		return ordered;
	}

	public ArrayList<Entry> getLatestEntries(Context context, int userId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Entry> entries = readEntries(db.fetchLatestEntries(userId));
		db.close();
		return entries;
	}

	/**
	 * The story's newest active entry by local row, or an Entry with entryId 0 when none.
	 */
	public Entry getLastEntry(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Entry> entries = readEntries(db.fetchLastEntry(storyId));
		db.close();
		return entries.size() > 0 ? entries.get(0) : new Entry();
	}

	public long insertEntry(Context context, Entry entry) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		long entryId = db.insertEntry(entry);
		db.close();
		return entryId;
	}

	/**
	 * Inserts the entry when entryId is 0, else updates it. Returns its local id.
	 */
	public long saveEntry(Context context, Entry entry) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		long entryId = entry.entryId;
		if (entry.entryId == 0)
			entryId = db.insertEntry(entry);
		else
			db.updateEntry(entry);
		db.close();
		return entryId;
	}

	/**
	 * The highest server entry id held for the story, 0 when none.
	 */
	public int lastSyncedEntry(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Entry> entries = readEntries(db.fetchLastSyncedEntry(storyId));
		db.close();
		return entries.size() > 0 ? entries.get(0).serverEntryId : 0;
	}

	public int getStoryEntriesTotal(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int total = readInt(db.fetchStoryEntriesTotal(storyId), SQLiteAccess.KEY_TOTAL_ENTRIES);
		db.close();
		return total;
	}

	public void saveUnsubmittedEntry(Context context, int storyId, String unsubmittedEntry) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		db.updateStoryUnsubmittedEntry(storyId, unsubmittedEntry);
		db.close();
	}

	private ArrayList<Entry> readEntries(Cursor c) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		int friendActiveColumn = c.getColumnIndex("friendActive");
		while (c.moveToNext()) {
			Entry entry = new Entry();
			entry.entryId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID));
			entry.serverEntryId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SERVER_ENTRY_ID));
			entry.storyId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_STORY_ID));
			entry.userId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_USER_ID));
			entry.entryContent = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ENTRY_CONTENT));
			entry.entryStatus = EntryStatus.reverseLookup(c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ENTRY_STATUS_ID)));
			entry.lastUpdated = c.getLong(c.getColumnIndexOrThrow(SQLiteAccess.KEY_LAST_UPDATED));
			entry.inactive = UtilityFunctions.dbToBoolean(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_INACTIVE)));
			entry.sync = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SYNC));
			if (friendActiveColumn >= 0)
				entry.friendActive = UtilityFunctions.dbToBoolean(c.getString(friendActiveColumn));
			entries.add(entry);
		}
		c.close();
		return entries;
	}

	// =====================================
	// Local data: participants and invitations
	// =====================================

	public ArrayList<StoryParticipant> getParticipantsByStoryId(Context context, int storyId, boolean includeInactive) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<StoryParticipant> participants = readParticipants(db.fetchParticipantsByStoryId(storyId, includeInactive));
		db.close();
		return participants;
	}

	/**
	 * The participant by local id, or by server id when serverStoryParticipantId > 0. Absent: one
	 * with storyParticipantId 0.
	 */
	public StoryParticipant getStoryParticipant(Context context, int storyParticipantId, int serverStoryParticipantId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<StoryParticipant> participants = readParticipants(db.fetchStoryParticipant(storyParticipantId, serverStoryParticipantId));
		db.close();
		return participants.size() > 0 ? participants.get(0) : new StoryParticipant();
	}

	/**
	 * The user's participant row in the story, an active one first; null when there is none.
	 */
	public StoryParticipant getStoryParticipantByUserId(Context context, int storyId, int userId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<StoryParticipant> participants = readParticipants(db.fetchStoryParticipantByUserId(storyId, userId));
		db.close();
		return participants.size() > 0 ? participants.get(0) : null;
	}

	/**
	 * Inserts the participant when storyParticipantId is 0, else updates it. Returns its local id.
	 */
	public long saveStoryParticipant(Context context, StoryParticipant storyParticipant) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		long storyParticipantId = writeStoryParticipant(db, storyParticipant);
		db.close();
		return storyParticipantId;
	}

	private long writeStoryParticipant(SQLiteAccess db, StoryParticipant storyParticipant) {
		if (storyParticipant.storyParticipantId == 0)
			return db.insertStoryParticipant(storyParticipant);
		db.updateStoryParticipant(storyParticipant);
		return storyParticipant.storyParticipantId;
	}

	public int getStoryParticipantsCount(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int count = readInt(db.fetchStoryParticipantsCountByStoryId(storyId), SQLiteAccess.KEY_TOTAL_STORY_PARTICIPANTS);
		db.close();
		return count;
	}

	public int getActiveStoryInvitationsCount(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int count = readInt(db.fetchActiveInvitationsByStoryId(storyId), SQLiteAccess.KEY_TOTAL_INVITATIONS);
		db.close();
		return count;
	}

	/**
	 * True when the user has an active participant row in the story.
	 */
	public boolean isStoryParticipant(Context context, Story story) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Cursor c = db.verifyStoryParticipantRecord(story.storyId, getUserId(context));
		boolean participant = c.getCount() > 0;
		c.close();
		db.close();
		return participant;
	}

	/**
	 * Marks the StoryInvitation row as known to the server.
	 */
	public void markStoryInvitationSynced(Context context, int storyInvitationId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		db.updateStoryInvitation(storyInvitationId, 0, "");
		db.close();
	}

	private ArrayList<StoryParticipant> readParticipants(Cursor c) {
		ArrayList<StoryParticipant> participants = new ArrayList<StoryParticipant>();
		while (c.moveToNext()) {
			StoryParticipant sp = new StoryParticipant();
			sp.storyParticipantId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID));
			sp.serverStoryParticipantId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SERVER_STORY_PARTICIPANT_ID));
			sp.storyId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_STORY_ID));
			sp.participantUserId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_PARTICIPANT_USER_ID));
			sp.participantName = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_PARTICIPANT_NAME));
			sp.inactive = UtilityFunctions.dbToBoolean(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_INACTIVE)));
			sp.sync = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SYNC));
			sp.lastUpdated = c.getLong(c.getColumnIndexOrThrow(SQLiteAccess.KEY_LAST_UPDATED));
			participants.add(sp);
		}
		c.close();
		return participants;
	}

	// =====================================
	// Local data: friends
	// =====================================

	/**
	 * The friend by local id; friendId 0 when absent.
	 */
	public Friend getFriend(Context context, int friendId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Friend friend = readFriend(db.fetchFriend(friendId));
		db.close();
		return friend;
	}

	/**
	 * The friend by user id; friendId 0 when absent.
	 */
	public Friend getFriendByUserId(Context context, int userId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Friend friend = readFriend(db.fetchFriendByUserId(userId));
		db.close();
		return friend;
	}

	/**
	 * Adds the friend, or when a row for that user id is already held, sets its name and
	 * connection. Returns the local friend id.
	 */
	public long insertFriend(Context context, int userId, String friendName, String email, boolean active, long lastUpdated) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Friend friend = userId > 0 ? readFriend(db.fetchFriendByUserId(userId)) : new Friend();
		long friendId;
		if (friend.friendId > 0) {
			db.updateFriendConnection(userId, friendName, active, lastUpdated);
			friendId = friend.friendId;
		} else {
			friendId = db.createFriend(userId, friendName, email, active, lastUpdated);
		}
		db.close();
		return friendId;
	}

	/**
	 * Inserts the friend when friendId is 0, else updates its details and connection. Returns
	 * its local id.
	 */
	public long saveFriend(Context context, Friend friend) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		long friendId = friend.friendId;
		if (friend.friendId == 0) {
			friendId = db.createFriend(friend.userId, friend.friendName, friend.email, friend.active, friend.lastUpdated);
		} else {
			db.updateFriendContactDetails(friend.friendId, friend.userId, friend.friendName, friend.email);
			if (friend.userId > 0)
				db.updateFriendConnection(friend.userId, null, friend.active, friend.lastUpdated);
		}
		db.close();
		return friendId;
	}

	/**
	 * A friend known by email alone (no writer id, so ViewFriendActivity sends no unFriend) has its
	 * email invitation ended on the server too.
	 */
	public boolean deleteFriend(Context context, int friendId) {
		Friend friend = getFriend(context, friendId);
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		boolean deleted = db.deleteFriend(friendId);
		db.close();
		if (deleted && friend.userId == 0 && friend.email != null && !friend.email.isEmpty()) {
			queueServerCall(context, ServiceURLBuilder.getInstance(context).unFriend(String.valueOf(getUserId(context)), "0",
					friend.friendName, friend.email, "0", ""), 0);
			startStoryWritersService(context);
		}
		return deleted;
	}

	/**
	 * Titles of the live or editing private stories the user shares with that writer.
	 */
	public String[] getConnectedStoriesList(Context context, int connectedUserId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<String> titles = new ArrayList<String>();
		Cursor c = db.fetchConnectedStoriesList(getUserId(context), connectedUserId);
		while (c.moveToNext()) {
			titles.add(c.getString(0));
		}
		c.close();
		db.close();
		return titles.toArray(new String[titles.size()]);
	}

	private Friend readFriend(Cursor c) {
		Friend friend = new Friend();
		if (c.moveToFirst()) {
			friend.friendId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_ID));
			friend.userId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_USERID));
			friend.friendName = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_NAME));
			friend.email = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_EMAIL));
			friend.active = UtilityFunctions.dbToBoolean(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_ACTIVE)));
			friend.connectRequestDate = UtilityFunctions.getDateFromDB(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FRIENDS_CONNECTREQUESTDATE)));
			friend.lastUpdated = c.getLong(c.getColumnIndexOrThrow(SQLiteAccess.KEY_LAST_UPDATED));
		}
		c.close();
		return friend;
	}

	// =====================================
	// Local data: notifications and the call queue
	// =====================================

	/**
	 * The notification by local id; notificationId 0 when absent.
	 */
	public Notification getNotification(Context context, int notificationId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Notification notification = new Notification();
		Cursor c = db.fetchNotification(notificationId);
		if (c.moveToFirst()) {
			notification.notificationId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID));
			notification.notificationTypeId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_NOTIFICATION_TYPE_ID));
			notification.message = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_MESSAGE));
			notification.reason = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_REASON));
			notification.read = UtilityFunctions.dbToBoolean(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_READ)));
			notification.date = UtilityFunctions.getDateFromDB(c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_DATE)));
			notification.serverRecommendationId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SERVER_RECOMMENDATION_ID));
			notification.serverStoryId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_SERVER_STORY_ID));
			notification.fromUserId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FROM_USER_ID));
			notification.fromName = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_FROM_NAME));
		}
		c.close();
		db.close();
		return notification;
	}

	public boolean markNotificationAsRead(Context context, int notificationId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		boolean marked = db.markNotificationAsRead(notificationId);
		db.close();
		return marked;
	}

	/**
	 * The oldest queued server call, or null when the queue is empty.
	 */
	public PendingNetworkCall getNextServerCall(Context context) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		PendingNetworkCall pnc = null;
		Cursor c = db.fetchNextPendingServerCall();
		if (c.moveToFirst()) {
			pnc = new PendingNetworkCall();
			pnc.pendingNetworkCallId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID));
			pnc.URL = c.getString(c.getColumnIndexOrThrow(SQLiteAccess.KEY_URL));
			pnc.localRefId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_LOCAL_REF_ID));
		}
		c.close();
		db.close();
		return pnc;
	}

	public boolean deletePendingNetworkCall(Context context, int pendingNetworkCallId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		boolean deleted = db.deletePendingNetworkCall(pendingNetworkCallId);
		db.close();
		return deleted;
	}

	private void queueServerCall(Context context, String url, int localRefId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		db.insertPendingNetworkCall(url, localRefId);
		db.close();
	}

	/**
	 * Queues a sync word ("stories", "friends") unless it is queued already. localRefId 1 makes
	 * StoryWritersService run it with refreshObjectDataOnly: data only, no notifications.
	 */
	private void queueSync(Context context, String typeName, boolean refreshObjectDataOnly) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		if (readInt(db.fetchServerCallCountByURL(typeName), "totalCalls") == 0)
			db.insertPendingNetworkCall(typeName, refreshObjectDataOnly ? 1 : 0);
		db.close();
	}

	private void startStoryWritersService(Context context) {
		context.startService(new Intent(context, StoryWritersService.class));
	}

	private int readInt(Cursor c, String column) {
		int value = 0;
		if (c.moveToFirst())
			value = c.getInt(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	// =====================================
	// Screens and ads
	// =====================================

	/**
	 * Opens the activity the header button leads to, unless it is the one showing.
	 */
	public void topHeaderNavigation(Context context, Class currentClass, View view) {
		Class newActivity = ActivityNavigation.newActivity(currentClass, view);
		if (newActivity != null) {
			Intent intent = new Intent(context, newActivity);
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the story. mode is "new" (scrolls to the end to add an entry) or "read".
	 */
	public void readStoryActivity(Context context, int storyId, String mode, String predefinedFriendsCSV, int entryIndex) {
		Bundle bundle = new Bundle();
		bundle.putInt("storyId", storyId);
		bundle.putString("mode", mode);
		bundle.putString("predefinedFriendsCSV", predefinedFriendsCSV);
		bundle.putInt("entryIndex", entryIndex);
		Intent intent = new Intent(context, StoryReadingActivity.class);
		intent.putExtras(bundle);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The STORY_ACTION_* labels for a story in the library. storyId 0 is a public story not held
	 * on this device (publicStory): it can only be read or looked at until it is loaded. Otherwise
	 * players (the owner or an active participant) may add an entry to a live or editing story
	 * when the last entry is not theirs and the limit is not reached; the owner completes or
	 * terminates a live private story and resumes a completed or terminated one; other players
	 * may leave a live story.
	 */
	public String[] getStoryActions(Context context, int storyId, Story publicStory) {
		ArrayList<String> actions = new ArrayList<String>();
		if (storyId == 0) {
			actions.add(UtilityFunctions.STORY_ACTION_READ_STORY);
			actions.add(UtilityFunctions.STORY_ACTION_SETTINGS);
			return actions.toArray(new String[actions.size()]);
		}
		Story story = getStory(context, storyId, 0);
		int userId = getUserId(context);
		boolean owner = story.ownerUserId == userId;
		boolean player = owner || isStoryParticipant(context, story);
		StoryStatus storyStatus = StoryStatus.reverseLookup(story.storyStatusId);
		boolean open = StoryStatus.Live.equals(storyStatus) || StoryStatus.Editing.equals(storyStatus);
		boolean myTurn = getLastEntry(context, storyId).userId != userId && story.totalEntries < story.entriesLimit;
		if (player && open && myTurn)
			actions.add(UtilityFunctions.STORY_ACTION_CREATE_ENTRY);
		actions.add(UtilityFunctions.STORY_ACTION_READ_STORY);
		actions.add(UtilityFunctions.STORY_ACTION_SETTINGS);
		actions.add(UtilityFunctions.STORY_ACTION_LIST_PLAYERS);
		if (owner) {
			if (StoryStatus.Live.equals(storyStatus) && !story.publicView) {
				actions.add(UtilityFunctions.STORY_ACTION_COMPLETE);
				actions.add(UtilityFunctions.STORY_ACTION_TERMINATE);
			} else if (StoryStatus.Completed.equals(storyStatus) || StoryStatus.Terminated.equals(storyStatus)) {
				actions.add(UtilityFunctions.STORY_ACTION_RESUME);
			}
		} else if (player && StoryStatus.Live.equals(storyStatus)) {
			actions.add(UtilityFunctions.STORY_ACTION_LEAVE);
		}
		return actions.toArray(new String[actions.size()]);
	}

	/**
	 * Alternates the story screen's advert: false (banner) on one call, true (interstitial) on
	 * the next.
	 */
	public boolean showInterstitialAd(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE);
		int index = prefs.getInt(UtilityFunctions.INTERSTITIAL_AD_INDEX_PREFERENCE_NAME, 0);
		prefs.edit().putInt(UtilityFunctions.INTERSTITIAL_AD_INDEX_PREFERENCE_NAME, (index + 1) % 2).commit();
		return index == 1;
	}

	/**
	 * Adds a banner advert to the layout, loads it and returns it.
	 */
	public AdView showAdMob(Activity activity, AdView adView, ViewGroup layout) {
		adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		adView.setAdListener(new ToastAdListener(activity));
		layout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	// =====================================
	// Server: queue, back-off and errors
	// =====================================

	/**
	 * Queues a stories and a friends sync (once each) and starts the queue. With
	 * blockNotifications they only store data.
	 */
	public void refreshDataFromServer(Context context, boolean blockNotifications) {
		queueSync(context, UtilityFunctions.SYNC_OBJECT_STORIES, blockNotifications);
		queueSync(context, UtilityFunctions.SYNC_OBJECT_FRIENDS, blockNotifications);
		startStoryWritersService(context);
	}

	public void initBackoff(Context context) {
		context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE).edit()
				.putLong(UtilityFunctions.EXP_BACKOFF_PREFERENCE_NAME, INITIAL_BACKOFF_MILLIS).commit();
	}

	/**
	 * Starts StoryWritersService again after the current back-off (30 s at first), then doubles
	 * the back-off up to one hour.
	 */
	public void startServiceDelayed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE);
		long backoff = prefs.getLong(UtilityFunctions.EXP_BACKOFF_PREFERENCE_NAME, INITIAL_BACKOFF_MILLIS);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, StoryWritersService.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + backoff, pendingIntent);
		Log.i(TAG, "Server not reached, queue retried in " + backoff + " ms");
		prefs.edit().putLong(UtilityFunctions.EXP_BACKOFF_PREFERENCE_NAME, Math.min(backoff * 2, MAX_BACKOFF_MILLIS)).commit();
	}

	/**
	 * Throws a JSONException holding the server's text when the reply is {"Error": ...}.
	 */
	public void throwJSONErrors(JSONObject json) throws JSONException {
		if (json.has("Error"))
			throw new JSONException(json.getString("Error"));
	}

	/**
	 * Keeps the reply's "UpgradeRequired" flag for getUpgradeRequired.
	 */
	void storeUpgradeRequired(Context context, JSONObject json) {
		if (json.has("UpgradeRequired"))
			context.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, Context.MODE_PRIVATE).edit()
					.putBoolean(UtilityFunctions.UPGRADE_REQUIRED_PREFERENCE_NAME, json.optBoolean("UpgradeRequired")).commit();
	}

	/**
	 * Fetches a reply on the calling (worker) thread, keeps its upgrade flag and throws its error.
	 */
	private JSONObject getJSON(Context context, String url) throws IOException, JSONException {
		JSONObject json = new JSONParser().getJSONFromUrl(url);
		storeUpgradeRequired(context, json);
		throwJSONErrors(json);
		return json;
	}

	private void volleyGet(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(UtilityFunctions.setRetryPolicy(request));
	}

	/**
	 * Lets syncObjects pass an IOException or JSONException on to StoryWritersService, which
	 * keeps the call for a delayed retry on timeouts or an unreachable server; other callers call
	 * syncObjects without a try, so these are not declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// =====================================
	// Server: syncing
	// =====================================

	/**
	 * Fetches the stories or friends changed on the server since the newest held (runs on a
	 * worker thread, as StoryWritersService and GcmIntentService do) and stores them: stories by
	 * server id with their participants and entries, a story marked "Removed" is dropped; friends
	 * by user id (or email), a removed friendship is deleted. When other calls wait in the queue
	 * (say the InviteFriendReply a screen has just queued), the sync is queued behind them
	 * instead. refreshObjectDataOnly stores data without notifications; includeInfoOnlyNotifications
	 * allows the new entry and player joined or left ones.
	 */
	public void syncObjects(Context context, String typeName, boolean includeInfoOnlyNotifications, boolean refreshObjectDataOnly, String reason) {
		Log.d(TAG, "syncObjects " + typeName + ": " + reason);
		PendingNetworkCall next = getNextServerCall(context);
		if (next != null && !next.URL.equals(typeName)) {
			queueSync(context, typeName, refreshObjectDataOnly);
			startStoryWritersService(context);
			return;
		}
		try {
			SQLiteAccess db = new SQLiteAccess(context);
			db.open();
			long lastUpdated = 0;
			Cursor c = db.fetchSyncHistory(typeName);
			if (c.moveToFirst())
				lastUpdated = c.getLong(0);
			c.close();
			db.close();
			JSONObject json = getJSON(context, ServiceURLBuilder.getInstance(context).syncObjects(typeName, lastUpdated));
			JSONArray syncObjects = json.getJSONArray("SyncObjects");
			for (int i = 0; i < syncObjects.length(); i++) {
				if (typeName.equals(UtilityFunctions.SYNC_OBJECT_STORIES))
					storeSyncedStory(context, syncObjects.getJSONObject(i), includeInfoOnlyNotifications, !refreshObjectDataOnly);
				else
					storeSyncedFriend(context, syncObjects.getJSONObject(i));
			}
		} catch (IOException e) {
			BusinessServices.<RuntimeException>rethrow(e);
		} catch (JSONException e) {
			BusinessServices.<RuntimeException>rethrow(e);
		}
	}

	private void storeSyncedStory(Context context, JSONObject json, boolean includeInfoOnlyNotifications, boolean notify) throws IOException, JSONException {
		int serverStoryId = json.getInt("StoryId");
		Story local = getStory(context, 0, serverStoryId);
		if (UtilityFunctions.jsonToBoolean(json.optString("Removed", "false"))) {
			// The user's participation ended on the server (a player who left on this device has
			// already dropped it).
			if (local.storyId != 0) {
				removeStory(context, local.storyId);
				if (notify && local.ownerUserId != getUserId(context))
					createNotification(context, NotificationTypes.RemovedFromStory, storyBundle(local));
			}
			return;
		}
		StoryStatus previousStatus = local.storyId != 0 ? StoryStatus.reverseLookup(local.storyStatusId) : null;
		Story story = storyFromJSON(json, local);
		story.storyId = (int) saveStory(context, story);
		StoryStatus currentStatus = StoryStatus.reverseLookup(story.storyStatusId);
		boolean knownStory = previousStatus != null;

		long participantsUpdated = knownStory ? latestLastUpdated(context, SQLiteAccess.TABLE_STORY_PARTICIPANT, story.storyId) : 0;
		JSONObject participants = getJSON(context, ServiceURLBuilder.getInstance(context)
				.getSyncObjectsList(UtilityFunctions.SYNC_OBJECT_STORY_PARTICIPANTS, serverStoryId, participantsUpdated));
		storeParticipants(context, story, participants.getJSONArray("SyncObjects"), notify && includeInfoOnlyNotifications && knownStory);

		syncStoryEntries(context, story, notify && includeInfoOnlyNotifications && knownStory, knownStory);

		if (notify && knownStory && story.ownerUserId != getUserId(context)) {
			if (StoryStatus.Live.equals(previousStatus) && StoryStatus.Terminated.equals(currentStatus))
				createNotification(context, NotificationTypes.StoryTerminated, storyBundle(story));
			else if (!StoryStatus.Live.equals(previousStatus) && StoryStatus.Live.equals(currentStatus))
				createNotification(context, NotificationTypes.StoryResumed, storyBundle(story));
		}
		if (notify && knownStory && StoryStatus.Live.equals(previousStatus) && StoryStatus.Completed.equals(currentStatus))
			createNotification(context, NotificationTypes.StoryComplete, storyBundle(story));
		// A story brought by an invitation answered here (its notification is held): a welcome with the "Go to story" prompt.
		if (notify && !knownStory && hasNotification(context, NotificationTypes.StoryInvitation, serverStoryId)) {
			Bundle bundle = storyBundle(story);
			bundle.putString("message", UtilityFunctions.TEXT_STORY_WELCOME + " '" + story.title + "'");
			createNotification(context, NotificationTypes.NewEntry, bundle);
		}
	}

	private boolean hasNotification(Context context, NotificationTypes notificationType, int serverStoryId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		int count = readInt(db.fetchNotificationCount(notificationType.notificationTypeId(), serverStoryId), "totalNotifications");
		db.close();
		return count > 0;
	}

	/**
	 * Fetches the story's entries changed since the newest held and stores them (worker thread).
	 * New entries by others send the storyReadingEvent broadcast (announce) and a NewEntry
	 * notification (notify).
	 */
	private void syncStoryEntries(Context context, Story story, boolean notify, boolean announce) throws IOException, JSONException {
		long entriesUpdated = latestLastUpdated(context, SQLiteAccess.TABLE_ENTRY, story.storyId);
		JSONObject entries = getJSON(context, ServiceURLBuilder.getInstance(context)
				.getSyncObjectsList(UtilityFunctions.SYNC_OBJECT_ENTRIES, story.serverStoryId, entriesUpdated));
		int newEntries = storeEntries(context, story.storyId, entries.getJSONArray("SyncObjects"));
		if (newEntries > 0) {
			if (announce)
				sendStoryReadingEvent(context, story.storyId, false, false);
			if (notify)
				createNotification(context, NotificationTypes.NewEntry, storyBundle(story));
		}
	}

	private void storeSyncedFriend(Context context, JSONObject json) throws JSONException {
		int userId = json.getInt("UserId");
		String friendName = json.getString("FriendName");
		String email = json.optString("Email", "");
		boolean connected = UtilityFunctions.jsonToBoolean(json.getString("Connected"));
		long lastUpdated = UtilityFunctions.jsonToUnixTimestamp(json.getString("UpdatedDate"));
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		Friend friend = readFriend(userId > 0 ? db.fetchFriendByUserId(userId) : db.fetchFriendByEmail(email));
		if (UtilityFunctions.jsonToBoolean(json.optString("Removed", "false"))) {
			if (friend.friendId > 0)
				db.deleteFriend(friend.friendId);
		} else if (friend.friendId > 0) {
			db.updateFriendContactDetails(friend.friendId, userId, friendName, email);
			if (userId > 0)
				db.updateFriendConnection(userId, friendName, connected, lastUpdated);
		} else {
			db.createFriend(userId, friendName, email, connected, lastUpdated);
		}
		db.close();
	}

	/**
	 * Stores the participants by server id, keeping a local removal still on its way to the
	 * server. With notify, the owner hears of players joining or leaving.
	 */
	private void storeParticipants(Context context, Story story, JSONArray participants, boolean notify) throws JSONException {
		int userId = getUserId(context);
		ArrayList<Bundle> joined = new ArrayList<Bundle>();
		ArrayList<Bundle> left = new ArrayList<Bundle>();
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		for (int i = 0; i < participants.length(); i++) {
			JSONObject json = participants.getJSONObject(i);
			ArrayList<StoryParticipant> held = readParticipants(db.fetchStoryParticipant(0, json.getInt("StoryParticipantId")));
			if (held.size() == 0)
				held = readParticipants(db.fetchStoryParticipantByUserId(story.storyId, json.getInt("UserId")));
			StoryParticipant sp = held.size() > 0 ? held.get(0) : new StoryParticipant();
			if (SQLiteAccess.SYNC_STATE_READY.equals(sp.sync) || SQLiteAccess.SYNC_STATE_SERVER.equals(sp.sync))
				continue;
			boolean wasActive = sp.storyParticipantId != 0 && !sp.inactive;
			sp.serverStoryParticipantId = json.getInt("StoryParticipantId");
			sp.storyId = story.storyId;
			sp.participantUserId = json.getInt("UserId");
			sp.participantName = json.getString("ParticipantName");
			sp.inactive = UtilityFunctions.jsonToBoolean(json.getString("Inactive"));
			sp.lastUpdated = UtilityFunctions.jsonToUnixTimestamp(json.getString("UpdatedDate"));
			sp.sync = "";
			writeStoryParticipant(db, sp);
			if (notify && story.ownerUserId == userId && sp.participantUserId != userId) {
				Bundle bundle = storyBundle(story);
				bundle.putInt("fromUserId", sp.participantUserId);
				bundle.putString("fromName", sp.participantName);
				if (!wasActive && !sp.inactive)
					joined.add(bundle);
				else if (wasActive && sp.inactive)
					left.add(bundle);
			}
		}
		db.close();
		for (Bundle bundle : joined)
			createNotification(context, NotificationTypes.PlayerJoined, bundle);
		for (Bundle bundle : left)
			createNotification(context, NotificationTypes.PlayerLeftStory, bundle);
	}

	/**
	 * Stores the story's entries by server id. An entry of the user's that was written here and
	 * is still pending (server id 0, same text) takes the server's id, and the storyReadingEvent
	 * broadcast with clearPendingOnly tells the story screen. Returns how many entries by other
	 * writers were new.
	 */
	private int storeEntries(Context context, int storyId, JSONArray entries) throws JSONException {
		int userId = getUserId(context);
		int newEntries = 0;
		boolean pendingAccepted = false;
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Entry> held = readEntries(db.fetchEntriesByStoryId(storyId));
		for (int i = 0; i < entries.length(); i++) {
			JSONObject json = entries.getJSONObject(i);
			int serverEntryId = json.getInt("EntryId");
			int entryUserId = json.getInt("UserId");
			String entryContent = json.getString("EntryContent");
			boolean inactive = UtilityFunctions.jsonToBoolean(json.optString("Inactive", "false"));
			ArrayList<Entry> found = readEntries(db.fetchEntry(0, serverEntryId));
			Entry entry = found.size() > 0 ? found.get(0) : null;
			if (entry == null && entryUserId == userId) {
				for (Entry pending : held) {
					if (pending.serverEntryId == 0 && pending.userId == userId && entryContent.equals(pending.entryContent)) {
						entry = pending;
						pendingAccepted = true;
						break;
					}
				}
			}
			if (entry == null) {
				if (inactive)
					continue;
				entry = new Entry();
				if (entryUserId != userId)
					newEntries++;
			}
			entry.serverEntryId = serverEntryId;
			entry.storyId = storyId;
			entry.userId = entryUserId;
			entry.entryContent = entryContent;
			entry.entryStatus = EntryStatus.reverseLookup(json.optInt("EntryStatusId", 2));
			entry.lastUpdated = UtilityFunctions.jsonToUnixTimestamp(json.getString("UpdatedDate"));
			entry.inactive = inactive;
			entry.sync = "";
			if (entry.entryId == 0)
				db.insertEntry(entry);
			else
				db.updateEntry(entry);
		}
		db.close();
		if (pendingAccepted)
			sendStoryReadingEvent(context, storyId, true, false);
		return newEntries;
	}

	/**
	 * The story from a server Story object, keeping the local id, draft, notification setting
	 * and sync state of the held copy (base).
	 */
	Story storyFromJSON(JSONObject json, Story base) throws JSONException {
		Story story = new Story();
		story.storyId = base.storyId;
		story.unsubmittedEntry = base.unsubmittedEntry;
		story.cancelNotifications = base.cancelNotifications;
		story.sync = base.storyId != 0 ? base.sync : "";
		story.serverStoryId = json.getInt("StoryId");
		story.ownerUserId = json.getInt("OwnerUserId");
		story.ownerDisplayName = json.optString("OwnerDisplayName");
		story.storyStatusId = json.getInt("StoryStatusId");
		story.title = json.getString("Title");
		story.genreId = json.getInt("GenreId");
		story.entriesLimit = json.getInt("EntriesLimit");
		story.instructions = json.getString("Instructions");
		story.entryLengthType = json.getString("EntryLengthType");
		story.entryLengthValue = json.getInt("EntryLengthValue");
		story.publicView = UtilityFunctions.jsonToBoolean(json.getString("PublicView"));
		story.dateCommenced = UtilityFunctions.jsonToDate(json.getString("DateCommenced"));
		story.dateCompleted = UtilityFunctions.jsonToDate(json.getString("DateCompleted"));
		story.lastUpdated = UtilityFunctions.jsonToUnixTimestamp(json.getString("UpdatedDate"));
		story.totalEntries = json.optInt("StoryEntryCount");
		story.participantCount = json.optInt("StoryParticipantCount");
		story.lastEntryUserId = json.optInt("LastEntryUserId");
		return story;
	}

	private Bundle storyBundle(Story story) {
		Bundle bundle = new Bundle();
		bundle.putString("title", story.title);
		bundle.putInt("storyId", story.storyId);
		bundle.putInt("serverStoryId", story.serverStoryId);
		return bundle;
	}

	void removeStory(Context context, int storyId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		db.removeStory(storyId);
		db.close();
	}

	/**
	 * The local broadcast "storyReadingEvent" StoryReadingActivity listens to: a new entry for
	 * the story, the user's own pending entry accepted (clearPendingOnly), or a join confirmed.
	 */
	private void sendStoryReadingEvent(Context context, int storyId, boolean clearPendingOnly, boolean joinConfirmed) {
		Intent intent = new Intent("storyReadingEvent");
		intent.putExtra("storyId", storyId);
		intent.putExtra("clearPendingOnly", clearPendingOnly);
		intent.putExtra("joinConfirmed", joinConfirmed);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * GetStory through Volley; SyncStoryCallback saves the story, loads its participants and
	 * finishes through SyncStoryVolleyListener, which syncs the entries when the server has newer
	 * ones. The listener hears (storyId, lastUpdated, ...) as StoryReadingActivity describes;
	 * (0, 0, 0, null, null) when the story is gone from the server.
	 */
	public void syncStoryFromServer(Context context, int serverStoryId, boolean includeInfoOnlyNotifications,
			boolean blockNotifications, VolleyServiceListener listener) {
		if (serverStoryId == 0)
			return;
		SyncStoryCallback callback = new SyncStoryCallback(this, context, serverStoryId, includeInfoOnlyNotifications,
				listener, blockNotifications);
		volleyGet(context, ServiceURLBuilder.getInstance(context).getStory(serverStoryId), callback, callback);
	}

	/**
	 * Loads all of the story's participants (GetSyncObjectsList) through Volley and reports
	 * (storyId, 0, 0, error, jsonException) to the listener.
	 */
	void syncParticipantsFromServer(final Context context, final Story story, final VolleyServiceListener listener) {
		String url = ServiceURLBuilder.getInstance(context)
				.getSyncObjectsList(UtilityFunctions.SYNC_OBJECT_STORY_PARTICIPANTS, story.serverStoryId, 0);
		volleyGet(context, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				storeUpgradeRequired(context, json);
				try {
					throwJSONErrors(json);
					storeParticipants(context, story, json.getJSONArray("SyncObjects"), false);
					listener.volleyReturn(story.storyId, 0, 0, null, null);
				} catch (JSONException e) {
					listener.volleyReturn(story.storyId, 0, 0, null, e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.volleyReturn(story.storyId, 0, 0, error, null);
			}
		});
	}

	/**
	 * Fetches the story's entries changed since the newest held (Volley) and stores them. The
	 * listener then hears (storyId, lastUpdated, waitNumberOfVolleyReturns, null, null) where
	 * lastUpdated is the newest entry's time in whole seconds rounded up (see
	 * getLatestStoryObject), or 0 when nothing came; on failure (0, 0, ..., error).
	 * includeInfoOnlyNotifications with entries already held (totalEntries) notifies new entries
	 * by others.
	 */
	public void syncEntriesFromServer(final Context context, final int storyId, int serverStoryId, final int waitNumberOfVolleyReturns,
			final boolean includeInfoOnlyNotifications, final int totalEntries, final VolleyServiceListener listener) {
		String url = ServiceURLBuilder.getInstance(context).getSyncObjectsList(UtilityFunctions.SYNC_OBJECT_ENTRIES, serverStoryId,
				latestLastUpdated(context, SQLiteAccess.TABLE_ENTRY, storyId));
		volleyGet(context, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				storeUpgradeRequired(context, json);
				try {
					throwJSONErrors(json);
					JSONArray entries = json.getJSONArray("SyncObjects");
					int newEntries = storeEntries(context, storyId, entries);
					if (includeInfoOnlyNotifications && totalEntries > 0 && newEntries > 0)
						createNotification(context, NotificationTypes.NewEntry, storyBundle(getStory(context, storyId, 0)));
					int lastUpdated = 0;
					if (entries.length() > 0)
						lastUpdated = (int) ((latestLastUpdated(context, SQLiteAccess.TABLE_ENTRY, storyId) + 999) / 1000);
					if (listener != null)
						listener.volleyReturn(storyId, lastUpdated, waitNumberOfVolleyReturns, null, null);
				} catch (JSONException e) {
					if (listener != null)
						listener.volleyReturn(0, 0, waitNumberOfVolleyReturns, null, e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null)
					listener.volleyReturn(0, 0, waitNumberOfVolleyReturns, error, null);
			}
		});
	}

	/**
	 * Loads the story, its participants and newer entries from the server (syncStoryFromServer)
	 * and then tells the listener the local story id: (storyId, 0, 0, null, null). A story held
	 * only on this device needs nothing loaded.
	 */
	public void reloadStoryExtensionsFromServer(Context context, Story story, boolean includeInfoOnlyNotifications,
			boolean blockNotifications, final VolleyServiceListener listener) {
		takeServerId(context, story);
		if (story.serverStoryId == 0) {
			if (listener != null)
				listener.volleyReturn(story.storyId, 0, 0, null, null);
			return;
		}
		syncStoryFromServer(context, story.serverStoryId, includeInfoOnlyNotifications, blockNotifications, new VolleyServiceListener() {
			@Override
			public void volleyReturn(int storyId, int lastUpdated, int waitNumberOfVolleyReturns, VolleyError volleyError, JSONException jsonException) {
				if (listener != null)
					listener.volleyReturn(storyId, 0, waitNumberOfVolleyReturns, volleyError, jsonException);
			}
		});
	}

	// =====================================
	// Server: user actions
	// =====================================

	/**
	 * Queues CreateUpdateStory for the local story (localRefId: its id, so the service can keep
	 * the server id and then queue what the story still owes).
	 */
	public void syncStoryToServer(Context context, int storyId) {
		Story story = getStory(context, storyId, 0);
		queueServerCall(context, ServiceURLBuilder.getInstance(context).createUpdateStory(story), storyId);
		startStoryWritersService(context);
	}

	/**
	 * Once the story has a server id, queues what it still owes the server: its unsent entries,
	 * its invitations (InviteFriend, localRefId the StoryInvitation row) and participant removals
	 * (RemoveStoryParticipant, localRefId the participant row).
	 */
	public void checkUnsyncedStoryObjects(Context context, Story story) {
		if (story.serverStoryId == 0)
			return;
		checkUnsyncedEntry(context, story, lastSyncedEntry(context, story.storyId));
		ServiceURLBuilder urlBuilder = ServiceURLBuilder.getInstance(context);
		String fromUserId = String.valueOf(getUserId(context));
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<int[]> invitations = new ArrayList<int[]>();
		Cursor c = db.fetchStoryInvitationsToSync(story.storyId);
		while (c.moveToNext()) {
			invitations.add(new int[] { c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID)),
					c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_USER_ID)) });
		}
		c.close();
		for (int[] invitation : invitations) {
			Friend friend = readFriend(db.fetchFriendByUserId(invitation[1]));
			db.insertPendingNetworkCall(urlBuilder.inviteFriend(fromUserId, String.valueOf(invitation[1]), friend.friendName,
					friend.email, String.valueOf(story.serverStoryId), ""), invitation[0]);
			db.updateStoryInvitation(invitation[0], 0, SQLiteAccess.SYNC_STATE_SERVER);
		}
		for (StoryParticipant sp : readParticipants(db.fetchParticipantsByStoryId(story.storyId, true))) {
			if (sp.inactive && SQLiteAccess.SYNC_STATE_READY.equals(sp.sync)) {
				db.insertPendingNetworkCall(urlBuilder.removeStoryParticipant(story.serverStoryId, sp.participantUserId), sp.storyParticipantId);
				sp.sync = SQLiteAccess.SYNC_STATE_SERVER;
				db.updateStoryParticipant(sp);
			}
		}
		db.close();
		startStoryWritersService(context);
	}

	/**
	 * Sends the story's entries marked "ready". The server's copy of the story's entries is
	 * fetched first (Volley): an entry it already holds keeps the server's id (and the story
	 * screen is told, see storeEntries) instead of being sent twice. The rest are queued as
	 * AddEntry (previousEntryId: lastViewedServerEntryId) and marked "server".
	 */
	public void checkUnsyncedEntry(Context activityContext, final Story story, final int lastViewedServerEntryId) {
		takeServerId(activityContext, story);
		if (story.serverStoryId == 0)
			return;
		// The reply may come after the calling screen or service has finished.
		final Context context = activityContext.getApplicationContext();
		String url = ServiceURLBuilder.getInstance(context).getSyncObjectsList(UtilityFunctions.SYNC_OBJECT_ENTRIES,
				story.serverStoryId, latestLastUpdated(context, SQLiteAccess.TABLE_ENTRY, story.storyId));
		volleyGet(context, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				storeUpgradeRequired(context, json);
				try {
					throwJSONErrors(json);
					storeEntries(context, story.storyId, json.getJSONArray("SyncObjects"));
				} catch (JSONException e) {
					Log.i(TAG, "checkUnsyncedEntry: entries not read: " + e.getMessage());
				}
				queueUnsyncedEntries(context, story, lastViewedServerEntryId);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				queueUnsyncedEntries(context, story, lastViewedServerEntryId);
			}
		});
	}

	private void queueUnsyncedEntries(Context context, Story story, int lastViewedServerEntryId) {
		ServiceURLBuilder urlBuilder = ServiceURLBuilder.getInstance(context);
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<Entry> entries = readEntries(db.fetchUnsyncedEntriesByStoryId(story.storyId));
		for (Entry entry : entries) {
			if (entry.inactive || entry.serverEntryId > 0)
				continue;
			db.insertPendingNetworkCall(urlBuilder.addEntry(story.serverStoryId, entry.entryContent, lastViewedServerEntryId), entry.entryId);
			entry.sync = SQLiteAccess.SYNC_STATE_SERVER;
			db.updateEntry(entry);
		}
		db.close();
		if (entries.size() > 0)
			startStoryWritersService(context);
	}

	/**
	 * JoinPublicStory at once (Volley). On success the user's participant row is stored and the
	 * storyReadingEvent broadcast with joinConfirmed tells the story screen.
	 */
	public void joinPublicStory(final Context context, final int serverStoryId) {
		volleyGet(context, ServiceURLBuilder.getInstance(context).joinPublicStory(serverStoryId), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				storeUpgradeRequired(context, json);
				try {
					throwJSONErrors(json);
					Story story = getStory(context, 0, serverStoryId);
					if (story.storyId == 0)
						return;
					int userId = getUserId(context);
					StoryParticipant sp = getStoryParticipantByUserId(context, story.storyId, userId);
					if (sp == null)
						sp = new StoryParticipant();
					sp.serverStoryParticipantId = json.getInt("StoryParticipantId");
					sp.storyId = story.storyId;
					sp.participantUserId = userId;
					sp.participantName = UserProfile.getInstance(context).getDisplayName();
					sp.inactive = false;
					sp.sync = "";
					sp.lastUpdated = UtilityFunctions.jsonToUnixTimestamp(json.getString("UpdatedDate"));
					saveStoryParticipant(context, sp);
					sendStoryReadingEvent(context, story.storyId, false, true);
				} catch (JSONException e) {
					Toast.makeText(context, "Story not joined: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "Server communications error: " + error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The owner completing or terminating a story (the caller has set that status): saved and
	 * sent with CreateUpdateStory. Anyone else leaves it: LeaveStory is queued and the story
	 * removed from this device.
	 */
	public void quitStory(Context context, Story story) {
		StoryStatus storyStatus = StoryStatus.reverseLookup(story.storyStatusId);
		if (story.ownerUserId == getUserId(context)
				&& (StoryStatus.Completed.equals(storyStatus) || StoryStatus.Terminated.equals(storyStatus))) {
			saveStory(context, story);
			syncStoryToServer(context, story.storyId);
		} else {
			if (story.serverStoryId > 0) {
				queueServerCall(context, ServiceURLBuilder.getInstance(context).leaveStory(story.serverStoryId), 0);
				startStoryWritersService(context);
			}
			removeStory(context, story.storyId);
		}
	}

	public void resumeStory(Context context, int storyId) {
		Story story = getStory(context, storyId, 0);
		story.storyStatusId = Integer.valueOf(StoryStatus.Live.toString());
		saveStory(context, story);
		syncStoryToServer(context, storyId);
	}

	/**
	 * Queues InviteFriend: a friend invitation (serverStoryId "0"; toUserId "0" invites by name
	 * and email) or a story invitation. deferServiceStart leaves starting the queue to the caller.
	 */
	public void inviteFriend(Context context, String fromUserId, String toUserId, String friendName, String email,
			String serverStoryId, String inviteComment, boolean deferServiceStart) {
		queueServerCall(context, ServiceURLBuilder.getInstance(context)
				.inviteFriend(fromUserId, toUserId, friendName, email, serverStoryId, inviteComment), 0);
		Friend friend = Integer.valueOf(toUserId) > 0 ? getFriendByUserId(context, Integer.valueOf(toUserId)) : new Friend();
		if (friend.friendId > 0) {
			SQLiteAccess db = new SQLiteAccess(context);
			db.open();
			db.updateFriendRequest(friend.friendId);
			db.close();
		}
		if (!deferServiceStart)
			startStoryWritersService(context);
	}

	/**
	 * Queues the answer to an invitation: accept "1" or "0" with a reason.
	 */
	public void inviteFriendReply(Context context, String recommendationId, String accept, String reason) {
		queueServerCall(context, ServiceURLBuilder.getInstance(context).inviteFriendReply(recommendationId, accept, reason), 0);
		startStoryWritersService(context);
	}

	/**
	 * Sets the friend's invitation to the story (a new StoryInvitation row, or the held one:
	 * storyInvitationId, or found by story and friend). An invitation to a story the server
	 * already has is queued at once (InviteFriend, localRefId the row), others once
	 * CreateUpdateStory gives the story its server id (checkUnsyncedStoryObjects). Removed, for
	 * a writer who is no player on the device, withdraws the invitation on the server
	 * (RemoveStoryParticipant; removeStoryParticipant sends it for players). A friendId with no
	 * friend on the device stores and sends nothing. deferServiceStart leaves starting the queue
	 * to the caller.
	 */
	public void changeStoryInvitation(Context context, int storyId, int friendId, int storyInvitationId,
			InvitationStatus invitationStatus, String inviteComment, boolean deferServiceStart) {
		Friend friend = getFriend(context, friendId);
		if (friend.friendId == 0)
			return;
		Story story = getStory(context, storyId, 0);
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		if (storyInvitationId == 0) {
			Cursor c = db.fetchStoryInvitation(storyId, friend.userId);
			if (c.moveToFirst())
				storyInvitationId = c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID));
			c.close();
		}
		if (storyInvitationId == 0)
			storyInvitationId = (int) db.insertStoryInvitation(storyId, friend.userId, invitationStatus);
		else
			db.updateStoryInvitation(storyInvitationId, Integer.valueOf(invitationStatus.toString()), SQLiteAccess.SYNC_STATE_READY);
		boolean queued = false;
		if (InvitationStatus.Invited.equals(invitationStatus) && story.serverStoryId > 0 && storyInvitationId > 0) {
			db.insertPendingNetworkCall(ServiceURLBuilder.getInstance(context).inviteFriend(String.valueOf(getUserId(context)),
					String.valueOf(friend.userId), friend.friendName, friend.email, String.valueOf(story.serverStoryId), inviteComment),
					storyInvitationId);
			db.updateStoryInvitation(storyInvitationId, 0, SQLiteAccess.SYNC_STATE_SERVER);
			queued = true;
		} else if (InvitationStatus.Removed.equals(invitationStatus) && story.serverStoryId > 0
				&& readParticipants(db.verifyStoryParticipantRecord(storyId, friend.userId)).isEmpty()) {
			db.insertPendingNetworkCall(ServiceURLBuilder.getInstance(context).removeStoryParticipant(story.serverStoryId, friend.userId), 0);
			queued = true;
		}
		db.close();
		if (queued && !deferServiceStart)
			startStoryWritersService(context);
	}

	/**
	 * Marks the user's active participation in the story inactive and, when the story is on the
	 * server, queues RemoveStoryParticipant (localRefId the participant row); a story still
	 * without a server id sends it through checkUnsyncedStoryObjects.
	 */
	public void removeStoryParticipant(Context context, Story story, int userId) {
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		ArrayList<StoryParticipant> participants = readParticipants(db.verifyStoryParticipantRecord(story.storyId, userId));
		if (participants.size() == 0) {
			db.close();
			return;
		}
		StoryParticipant sp = participants.get(0);
		sp.inactive = true;
		sp.sync = SQLiteAccess.SYNC_STATE_READY;
		if (story.serverStoryId > 0) {
			db.insertPendingNetworkCall(ServiceURLBuilder.getInstance(context).removeStoryParticipant(story.serverStoryId, userId),
					sp.storyParticipantId);
			sp.sync = SQLiteAccess.SYNC_STATE_SERVER;
		}
		db.updateStoryParticipant(sp);
		db.close();
		if (story.serverStoryId > 0)
			startStoryWritersService(context);
	}

	/**
	 * Queues UnFriend: the friendship with friendUserId ends on the server for both writers.
	 */
	public void unFriend(Context context, String fromUserId, String deviceId, String friendUserId) {
		queueServerCall(context, ServiceURLBuilder.getInstance(context).unFriend(fromUserId, friendUserId, "", "", "0", ""), 0);
		startStoryWritersService(context);
	}

	// =====================================
	// Push messages and notifications
	// =====================================

	/**
	 * Handles a GCM push message (on GcmIntentService's worker thread). Only messages of GCM type
	 * "gcm" are read; their extras are strings, as GCM delivers them (numbers may also come as
	 * ints), and "type" names one of the UtilityFunctions.MESSAGE_TYPE_* messages, each with its
	 * payload written at its branch below.
	 */
	public void processMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
		if (extras == null || !GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			Log.i(TAG, "processMessage: ignored message of type " + messageType);
			return;
		}
		String type = extras.getString("type");
		int fromUserId = intExtra(extras, "fromUserId");
		String fromName = extras.getString("fromName");
		int recommendationId = intExtra(extras, "recommendationId");
		int serverStoryId = intExtra(extras, "storyId");
		String title = extras.getString("title");
		String comment = extras.getString("message");
		String commentText = (comment != null && comment.length() > 0) ? ": \"" + comment + "\"" : "";
		Log.i(TAG, "processMessage: " + type);
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("fromUserId", fromUserId);
			bundle.putString("fromName", fromName);
			bundle.putInt("recommendationId", recommendationId);
			bundle.putInt("serverStoryId", serverStoryId);
			bundle.putString("title", title);
			if (UtilityFunctions.MESSAGE_TYPE_FRIEND_INVITATION_NOTIFICATION.equals(type)) {
				// type=friendInvitationNotification, fromUserId, fromName, recommendationId, message
				// (the invitation's comment, optional): a FriendInvitation notification.
				bundle.putString("message", fromName + " would like to be your friend" + commentText);
				createNotification(context, NotificationTypes.FriendInvitation, bundle);
			} else if (UtilityFunctions.MESSAGE_TYPE_FRIEND_INVITATION_REPLY_NOTIFICATION.equals(type)) {
				// type=friendInvitationReplyNotification, fromUserId, fromName, recommendationId,
				// accept ("1" or "0"), reason, storyId (the server story id, "0" for a friend
				// invitation), title. Friend invitation: FriendAccepted or FriendDeclined (with the
				// reason) and a friends sync; story invitation: the StoryInvitation row marked
				// Accepted or Declined, PlayerJoined or FriendDeclined, and a stories sync.
				boolean accepted = "1".equals(extras.getString("accept")) || intExtra(extras, "accept") == 1;
				String reason = extras.getString("reason");
				bundle.putString("reason", reason);
				if (serverStoryId > 0) {
					Story story = getStory(context, 0, serverStoryId);
					if (story.storyId != 0) {
						SQLiteAccess db = new SQLiteAccess(context);
						db.open();
						Cursor c = db.fetchStoryInvitation(story.storyId, fromUserId);
						if (c.moveToFirst())
							db.updateStoryInvitation(c.getInt(c.getColumnIndexOrThrow(SQLiteAccess.KEY_ROWID)),
									Integer.valueOf((accepted ? InvitationStatus.Accepted : InvitationStatus.Declined).toString()), "");
						c.close();
						db.close();
						if (title == null)
							bundle.putString("title", story.title);
						bundle.putInt("storyId", story.storyId);
					}
					String storyTitle = bundle.getString("title");
					if (accepted) {
						createNotification(context, NotificationTypes.PlayerJoined, bundle);
					} else {
						bundle.putString("message", fromName + " declined your invitation to the story '" + storyTitle + "'");
						createNotification(context, NotificationTypes.FriendDeclined, bundle);
					}
					syncObjects(context, UtilityFunctions.SYNC_OBJECT_STORIES, true, false, "story invitation answered");
				} else {
					createNotification(context, accepted ? NotificationTypes.FriendAccepted : NotificationTypes.FriendDeclined, bundle);
					syncObjects(context, UtilityFunctions.SYNC_OBJECT_FRIENDS, true, false, "friend invitation answered");
				}
			} else if (UtilityFunctions.MESSAGE_TYPE_STORY_INVITATION_NOTIFICATION.equals(type)) {
				// type=storyInvitationNotification, fromUserId, fromName, recommendationId, storyId
				// (server id), title, message (comment, optional): a StoryInvitation notification.
				bundle.putString("message", fromName + " invited you to the story '" + title + "'" + commentText);
				createNotification(context, NotificationTypes.StoryInvitation, bundle);
			} else if (UtilityFunctions.MESSAGE_TYPE_SYNC_OBJECT_NOTIFICATION.equals(type)) {
				// type=syncObjectNotification, objectTypeName ("stories", "friends", "entries" or
				// "storyParticipants"), storyId (server id, for entries and storyParticipants): that
				// sync; new entries by others send the storyReadingEvent broadcast with the local
				// storyId and a NewEntry notification.
				String objectTypeName = extras.getString("objectTypeName");
				if (UtilityFunctions.SYNC_OBJECT_ENTRIES.equals(objectTypeName) || UtilityFunctions.SYNC_OBJECT_STORY_PARTICIPANTS.equals(objectTypeName)) {
					Story story = getStory(context, 0, serverStoryId);
					if (story.storyId == 0) {
						syncObjects(context, UtilityFunctions.SYNC_OBJECT_STORIES, true, false, "push for a story not held");
					} else if (UtilityFunctions.SYNC_OBJECT_ENTRIES.equals(objectTypeName)) {
						syncStoryEntries(context, story, true, true);
					} else {
						long participantsUpdated = latestLastUpdated(context, SQLiteAccess.TABLE_STORY_PARTICIPANT, story.storyId);
						JSONObject participants = getJSON(context, ServiceURLBuilder.getInstance(context)
								.getSyncObjectsList(UtilityFunctions.SYNC_OBJECT_STORY_PARTICIPANTS, serverStoryId, participantsUpdated));
						storeParticipants(context, story, participants.getJSONArray("SyncObjects"), true);
					}
				} else if (objectTypeName != null) {
					syncObjects(context, objectTypeName, true, false, "push message");
				}
			} else {
				Log.i(TAG, "processMessage: unknown type " + type);
			}
		} catch (Exception e) {
			Log.e(TAG, "processMessage: " + type + " failed: " + e);
		}
	}

	private int intExtra(Bundle extras, String key) {
		Object value = extras.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Stores a notification and shows it in the status bar (id: the type id), unless the story
	 * has its notifications cancelled or an unread one of that type (for that recommendation or
	 * story) is already there. The bundle may hold message (used as given), title, storyId,
	 * serverStoryId, recommendationId, fromUserId, fromName and reason; without a message the
	 * text is made from the type and title.
	 */
	public void createNotification(Context context, NotificationTypes notificationType, Bundle bundle) {
		int storyId = bundle.getInt("storyId", 0);
		int serverStoryId = bundle.getInt("serverStoryId", 0);
		int recommendationId = bundle.getInt("recommendationId", 0);
		if (storyId > 0 || serverStoryId > 0) {
			Story story = getStory(context, storyId, serverStoryId);
			if (story.cancelNotifications)
				return;
			if (serverStoryId == 0)
				serverStoryId = story.serverStoryId;
		}
		String message = bundle.getString("message");
		if (message == null)
			message = notificationMessage(notificationType, bundle);
		SQLiteAccess db = new SQLiteAccess(context);
		db.open();
		if (db.alreadyHasNotification(notificationType, recommendationId, serverStoryId)) {
			db.close();
			return;
		}
		db.insertNotification(notificationType.notificationTypeId(), message, bundle.getString("reason"), recommendationId,
				serverStoryId, bundle.getInt("fromUserId", 0), bundle.getString("fromName"));
		db.close();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Story notifications",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new android.app.Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new android.app.Notification.Builder(context);
		}
		Intent intent = new Intent(context, NotificationActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(notificationType.name().replaceAll("([a-z])([A-Z])", "$1 $2"))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		notificationManager.notify(notificationType.notificationTypeId(), builder.build());

		UtilityFunctions.setNotificationExists(context);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("notificationEvent"));
	}

	private String notificationMessage(NotificationTypes notificationType, Bundle bundle) {
		String title = "'" + bundle.getString("title", "") + "'";
		String fromName = bundle.getString("fromName", "A writer");
		switch (notificationType) {
		case FriendInvitation:
			return fromName + " would like to be your friend";
		case FriendAccepted:
			return fromName + " accepted your friend invitation";
		case FriendDeclined:
			return fromName + " declined your invitation";
		case RemovedFromStory:
			return "You have been removed from the story " + title;
		case PlayerLeftStory:
			return fromName + " has left the story " + title;
		case NewEntryFailed:
			return "Your new entry for the story " + title + " could not be added";
		case StoryInvitation:
			return fromName + " invited you to the story " + title;
		case NewEntry:
			return "New entry in the story " + title;
		case StoryComplete:
			return "The story " + title + " is complete";
		case StoryTerminated:
			return "The story " + title + " has been terminated";
		case StoryResumed:
			return "The story " + title + " has been resumed";
		case Upgrade:
			return "A new version of the app is available";
		case PlayerJoined:
			return fromName + " has joined the story " + title;
		default:
			return "";
		}
	}

}
