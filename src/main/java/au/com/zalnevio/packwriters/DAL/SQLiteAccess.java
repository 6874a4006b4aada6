/*
 * Keeps the app's local SQLite data: stories, their entries, participants and invitations,
 * friends, notifications, notification types and a queue of pending network calls. A caller builds
 * the class with a Context and calls open() to get the shared writable handle mDb; every other
 * method then reads or writes through that handle until close(). Inserts return the new row id,
 * updates and deletes return whether any row matched, and fetch methods return raw Cursors that
 * the caller positions and closes. The nested helper builds the schema from a bundled SQL asset on
 * first open and patches older databases up to version 4.
 */
package au.com.zalnevio.packwriters.DAL;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.EntryStatus;
import au.com.zalnevio.packwriters.Shared.InvitationStatus;
import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLiteAccess{

	/**
	 * Column-name constants used both in ContentValues and in hand-built SQL. Several share a
	 * value: KEY_FRIENDS_USERID and KEY_USER_ID are both "userId", and KEY_ROWID and
	 * KEY_FRIENDS_ID are both "_id", so either name selects the same column.
	 */
	public static final String KEY_PARTICIPANT_USER_ID = "participantUserId";
	public static final String KEY_SYNC_HISTORY_SYNC_OBJECT_TYPE_NAME = "syncObjectTypeName";
	public static final String KEY_FRIENDS_ACTIVE = "active";
	public static final String KEY_FRIENDS_USERID = "userId";
	public static final String KEY_FRIENDS_CONNECTREQUESTDATE = "connectRequestDate";
	public static final String KEY_SERVER_STORY_INVITATION_ID = "serverStoryInvitationId";
	public static final String KEY_LOCAL_REF_ID = "localRefId";
	public static final String KEY_TOTAL_INVITATIONS = "totalInvitations";
	public static final String KEY_OWNER_USER_ID = "ownerUserId";
	public static final String KEY_ENTRIES_LIMIT = "entriesLimit";
	public static final String KEY_TURN_TIME_LIMIT = "turnTimeLimit";
	public static final String KEY_ENTRY_LENGTH_TYPE = "entryLengthType";
	public static final String KEY_ENTRY_LENGTH_VALUE = "entryLengthValue";
	public static final String KEY_PUBLIC_VIEW = "publicView";
	public static final String KEY_GENRE_ID = "genreId";
	public static final String KEY_NOTIFICATION_TYPE_NAME = "name";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TOTAL_ENTRIES = "totalEntries";
	public static final String KEY_INSTRUCTIONS = "instructions";
	public static final String KEY_CANCEL_NOTIFICATIONS = "cancelNotifications";
	public static final String KEY_SERVER_STORY_ID = "serverStoryId";
	public static final String KEY_STORY_STATUS_ID = "storyStatusId";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DATE_COMMENCED = "dateCommenced";
	public static final String KEY_DATE_COMPLETED = "dateCompleted";
	public static final String KEY_DATE_RECEIVED = "dateReceived";
	public static final String KEY_STORY_ID = "storyId";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ENTRY_CONTENT = "entryContent";
	public static final String KEY_SERVER_ENTRY_ID = "serverEntryId";
	public static final String KEY_UNSUBMITTED_ENTRY = "unsubmittedEntry";
	public static final String KEY_ENTRY_STATUS_ID = "entryStatusId";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_INVITATION_STATUS_ID = "invitationStatusId";
	public static final String KEY_SYNC = "sync";
	public static final String KEY_LAST_UPDATED = "lastUpdated";
	public static final String KEY_REASON = "reason";
	public static final String KEY_READ = "read";
	public static final String KEY_DATE = "date";
	public static final String KEY_URL = "URL";
	/**
	 * Only onUpgrade logs under this tag; open() and fetchStoryFriends log under "StoryWriters".
	 */
	private static final String TAG = "NotesDbAdapter";
	/**
	 * Both stay null until open() runs; every data method dereferences mDb, so open() must come
	 * first.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public static final String TABLE_NOTIFICATION_TYPE = "NotificationType";
	public static final String KEY_NOTIFICATION_TYPE_ID = "notificationTypeId";
	public static final String KEY_NOTIFICATION_TYPE_COLOR = "color";

	public static final String TABLE_ENTRY = "Entry";

	public static final String TABLE_PENDING_NETWORK_CALL = "PendingNetworkCall";

	public static final String TABLE_STORY_INVITATION = "StoryInvitation";

	public static final String TABLE_SYNC_HISTORY = "SyncHistory";

	public static final String TABLE_NOTIFICATION = "Notification";
	public static final String KEY_NOTIFICATION_ID = "notificationId";
	public static final String KEY_FROM_NAME="fromName";
	public static final String KEY_FROM_USER_ID="fromUserId";
	public static final String KEY_SERVER_RECOMMENDATION_ID = "serverRecommendationId";

	public static final String TABLE_FRIENDS = "Friends";
	public static final String KEY_FRIENDS_ID = "_id";
	public static final String KEY_FRIENDS_NAME = "friendName";
	public static final String KEY_FRIENDS_EMAIL = "email";

	/**
	 * File name handed to SQLiteOpenHelper, which creates or opens the database under this name.
	 */
	private static final String DATABASE_NAME = "storywriters";


	public static final String TABLE_STORY = "Story";

	public static final String TABLE_STORY_PARTICIPANT = "StoryParticipant";
	public static final String KEY_STORY_PARTICIPANT_ID = "storyParticipantId";
	public static final String KEY_SERVER_STORY_PARTICIPANT_ID = "serverStoryParticipantId";
	/**
	 * Values for the sync column; fetchUnsyncedEntriesByStoryId and fetchStoryInvitationsToSync
	 * select rows whose sync equals SYNC_STATE_READY.
	 */
	public final static String SYNC_STATE_READY = "ready";
	public final static String SYNC_STATE_SERVER = "server";
	public final static String SYNC_STATE_LOCKED = "locked";
	public final static String KEY_INACTIVE = "inactive";
	public final static String KEY_PARTICIPANT_NAME = "participantName";
	public final static String KEY_TOTAL_STORY_PARTICIPANTS = "totalStoryParticipants";


	/**
	 * When a device holds a lower version, SQLiteOpenHelper calls onUpgrade on the next open;
	 * onUpgrade only handles versions below 4.
	 */
	private static final int DATABASE_VERSION = 4;


	private final Context mCtx;

	public SQLiteAccess(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Reports false before open() has set mDb, otherwise asks the handle itself, so it also
	 * reports false once close() has shut it.
	 */
	public boolean isOpen()
	{
		if(mDb==null)
			return false;
		else
			return mDb.isOpen();

	}

	// Retries up to 100 times, 100 ms apart, while the database is busy.
	public SQLiteAccess open() throws SQLException {
		// A fresh helper is built on each call, and its first getWritableDatabase runs onCreate or
		// onUpgrade when needed.
		mDbHelper = new DatabaseHelper(mCtx);
		boolean connected = false;
		int x = 0;
		while (x < 100)
		{
			try
			{
				// Any exception here counts as one failed attempt; the loop sleeps and tries again
				// rather than failing at once.
				mDb = mDbHelper.getWritableDatabase();
				connected = true;
				break;
			}
			catch (Exception e)
			{
				try {
					Log.w("StoryWriters", "Waiting to getWritableDatabase, count "+x);
					// An interrupt during the wait is printed and ignored, so the loop still runs
					// all 100 attempts.
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			x++;
		}

		// Reached only after all 100 attempts failed, about ten seconds of sleeps; SQLiteException
		// is an android.database.SQLException, matching the throws clause.
		if (!connected)
		{
			throw new SQLiteException("Can't get writeableDatabase after waiting 10 seconds.");
		}
		return this;
	}

	public void close() {
		// Closes the database through the helper; mDb keeps its reference, so isOpen() then
		// reports the closed handle's state.
		mDbHelper.close();
	}


	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
	 * connectRequestDate is left unset here; updateFriendRequest stamps it later.
	 */
	public long createFriend(int userId, String friendName, String email, boolean connected, long lastUpdated) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FRIENDS_USERID, userId);
		initialValues.put(KEY_FRIENDS_NAME, friendName);
		initialValues.put(KEY_FRIENDS_EMAIL, email);
		initialValues.put(KEY_LAST_UPDATED, lastUpdated);
		initialValues.put(KEY_FRIENDS_ACTIVE, UtilityFunctions.booleanToDB(connected));
		return mDb.insert(TABLE_FRIENDS, null, initialValues);
	}

	/**
	 * storyParticipantId is not written; the row id the database assigns is what comes back and is
	 * what updateStoryParticipant later keys on.
	 */
	public long insertStoryParticipant(StoryParticipant storyParticipant) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SERVER_STORY_PARTICIPANT_ID, storyParticipant.serverStoryParticipantId);
		initialValues.put(KEY_STORY_ID, storyParticipant.storyId);
		initialValues.put(KEY_PARTICIPANT_USER_ID, storyParticipant.participantUserId);
		initialValues.put(KEY_PARTICIPANT_NAME, storyParticipant.participantName);
		initialValues.put(KEY_LAST_UPDATED, storyParticipant.lastUpdated);
		initialValues.put(KEY_INACTIVE, UtilityFunctions.booleanToDB(storyParticipant.inactive));
		initialValues.put(KEY_SYNC, storyParticipant.sync);
		return mDb.insert(TABLE_STORY_PARTICIPANT, null, initialValues);
	}


	/**
	 * The stored status is always Live and inactive is always false, whatever the Entry holds;
	 * entry.entryId is not used, since the database assigns the row id that is returned.
	 */
	public long insertEntry(Entry entry) {
		String strEntryStatusId = EntryStatus.Live.toString();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SERVER_ENTRY_ID, entry.serverEntryId);
		initialValues.put(KEY_STORY_ID, entry.storyId);
		initialValues.put(KEY_ENTRY_STATUS_ID, strEntryStatusId);
		initialValues.put(KEY_USER_ID, entry.userId);
		initialValues.put(KEY_ENTRY_CONTENT, entry.entryContent);
		initialValues.put(KEY_LAST_UPDATED, entry.lastUpdated);
		initialValues.put(KEY_INACTIVE, UtilityFunctions.booleanToDB(false));
		initialValues.put(KEY_SYNC, entry.sync);

		return mDb.insert(TABLE_ENTRY, null, initialValues);
	}


	/**
	 * The date column is stamped with the current local time as "yyyy-MM-dd HH:mm:ss"; that
	 * fixed-width format makes fetchAllNotes' text ordering chronological. New notifications start
	 * unread. notificationTypeId must match a NotificationType _id, or fetchAllNotes' join leaves
	 * the row out.
	 */
	public long insertNotification(int notificationTypeId, String message, String reason,int serverRecommendationId, int serverStoryId, int fromUserId, String fromName) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NOTIFICATION_TYPE_ID, notificationTypeId);
		initialValues.put(KEY_MESSAGE, message);
		initialValues.put(KEY_REASON, reason);
		initialValues.put(KEY_READ, UtilityFunctions.booleanToDB(false));
		initialValues.put(KEY_DATE, dateFormat.format(date));
		initialValues.put(KEY_SERVER_RECOMMENDATION_ID, serverRecommendationId);
		initialValues.put(KEY_FROM_USER_ID, fromUserId);
		initialValues.put(KEY_FROM_NAME, fromName);
		initialValues.put(KEY_SERVER_STORY_ID, serverStoryId);

		return mDb.insert(TABLE_NOTIFICATION, null, initialValues);
	}

	/**
	 * Rows form a queue: fetchNextPendingServerCall returns the lowest _id first, and
	 * deletePendingNetworkCall removes a row by its id once it has been handled.
	 */
	public long insertPendingNetworkCall(String call, int refId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_URL, call);
		initialValues.put(KEY_LOCAL_REF_ID, refId);

		return mDb.insert(TABLE_PENDING_NETWORK_CALL, null, initialValues);
	}


	/**
	 * The server id starts at 0 and sync at "ready", so with status Invited the row is returned by
	 * fetchStoryInvitationsToSync.
	 */
	public long insertStoryInvitation(int storyId, int friendUserId, InvitationStatus status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SERVER_STORY_INVITATION_ID, 0);
		initialValues.put(KEY_STORY_ID, storyId);
		initialValues.put(KEY_USER_ID, friendUserId);
		initialValues.put(KEY_INVITATION_STATUS_ID, status.toString());
		initialValues.put(KEY_SYNC, SYNC_STATE_READY);

		return mDb.insert(TABLE_STORY_INVITATION, null, initialValues);
	}

	
	/**
	 * dateCommenced is stamped with the current time, and fetchAllStories orders newest first by
	 * it; unsubmittedEntry is not set here.
	 */
	public long insertStory(int serverStoryId, StoryStatus storyStatus, int ownerUserId, int genreId, String title, int entriesLimit, String instructions, String entryLengthType, int entryLengthValue, boolean publicView, boolean cancelNotifications,  String sync, long lastUpdated) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SERVER_STORY_ID, serverStoryId);
		initialValues.put(KEY_OWNER_USER_ID, ownerUserId);
		initialValues.put(KEY_STORY_STATUS_ID, storyStatus.toString());
		initialValues.put(KEY_GENRE_ID, genreId);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_ENTRIES_LIMIT, entriesLimit);
		initialValues.put(KEY_INSTRUCTIONS, instructions);
		initialValues.put(KEY_ENTRY_LENGTH_TYPE, entryLengthType);
		initialValues.put(KEY_ENTRY_LENGTH_VALUE, entryLengthValue);
		initialValues.put(KEY_PUBLIC_VIEW, UtilityFunctions.booleanToDB(publicView));		
		initialValues.put(KEY_CANCEL_NOTIFICATIONS, UtilityFunctions.booleanToDB(cancelNotifications));
		initialValues.put(KEY_DATE_COMMENCED, dateFormat.format(date));	
		initialValues.put(KEY_SYNC, sync);	
		initialValues.put(KEY_LAST_UPDATED, lastUpdated);
		return mDb.insert(TABLE_STORY, null, initialValues);
	}


	/**
	 * Writes every listed column, including dateCommenced, which is restamped with the current
	 * time on each call; the row is chosen by the local _id in storyId, and the result is true
	 * when at least one row changed.
	 */
	public boolean updateStory(int storyId, int serverStoryId, int storyStatusId, int ownerUserId, int genreId, String title, int entriesLimit, String instructions, String entryLengthType, int entryLengthValue, boolean publicView, boolean cancelNotifications, String unsubmittedEntry, 
			String sync, long lastUpdated) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();


		ContentValues args = new ContentValues();
		args.put(KEY_SERVER_STORY_ID, serverStoryId);
		args.put(KEY_OWNER_USER_ID, ownerUserId);
		args.put(KEY_STORY_STATUS_ID, storyStatusId);
		args.put(KEY_GENRE_ID, genreId);
		args.put(KEY_TITLE, title);
		args.put(KEY_ENTRIES_LIMIT, entriesLimit);
		args.put(KEY_INSTRUCTIONS, instructions);
		args.put(KEY_ENTRY_LENGTH_TYPE, entryLengthType);
		args.put(KEY_ENTRY_LENGTH_VALUE, entryLengthValue);
		args.put(KEY_UNSUBMITTED_ENTRY, unsubmittedEntry);
		args.put(KEY_PUBLIC_VIEW, UtilityFunctions.booleanToDB(publicView));
		args.put(KEY_CANCEL_NOTIFICATIONS, UtilityFunctions.booleanToDB(cancelNotifications));
		args.put(KEY_DATE_COMMENCED, dateFormat.format(date));
		args.put(KEY_SYNC, sync);
		args.put(KEY_LAST_UPDATED, lastUpdated);
		return mDb.update(TABLE_STORY, args, KEY_ROWID + "=" + storyId, null) > 0;
	}


	/**
	 * Keyed on entry.entryId. Unlike insertEntry, inactive is taken from the Entry, but the status
	 * is again forced to Live.
	 */
	public boolean updateEntry(Entry entry) {
		String strEntryStatusId = EntryStatus.Live.toString();


		ContentValues args = new ContentValues();
		args.put(KEY_SERVER_ENTRY_ID, entry.serverEntryId);
		args.put(KEY_STORY_ID, entry.storyId);
		args.put(KEY_ENTRY_STATUS_ID, strEntryStatusId);
		args.put(KEY_USER_ID, entry.userId);
		args.put(KEY_ENTRY_CONTENT, entry.entryContent);
		args.put(KEY_LAST_UPDATED, entry.lastUpdated);
		args.put(KEY_INACTIVE, UtilityFunctions.booleanToDB(entry.inactive));
		args.put(KEY_SYNC, entry.sync);

		return mDb.update(TABLE_ENTRY, args, KEY_ROWID + "=" + entry.entryId, null) > 0;
	}


	/**
	 * The row is chosen by storyParticipant.storyParticipantId, the local row id; every other
	 * listed column is overwritten from the object.
	 */
	public boolean updateStoryParticipant(StoryParticipant storyParticipant) {


		ContentValues args = new ContentValues();
		args.put(KEY_SERVER_STORY_PARTICIPANT_ID, storyParticipant.serverStoryParticipantId);
		args.put(KEY_STORY_ID, storyParticipant.storyId);
		args.put(KEY_PARTICIPANT_USER_ID, storyParticipant.participantUserId);
		args.put(KEY_PARTICIPANT_NAME, storyParticipant.participantName);
		args.put(KEY_LAST_UPDATED, storyParticipant.lastUpdated);
		args.put(KEY_INACTIVE, UtilityFunctions.booleanToDB(storyParticipant.inactive));
		args.put(KEY_SYNC, storyParticipant.sync);

		return mDb.update(TABLE_STORY_PARTICIPANT, args, KEY_ROWID + "=" + storyParticipant.storyParticipantId, null) > 0;
	}

	/**
	 * Touches only the unsubmittedEntry column, leaving all other story columns and dateCommenced
	 * as they are.
	 */
	public boolean updateStoryUnsubmittedEntry(int storyId, String unsubmittedEntry) {
		ContentValues args = new ContentValues();
		args.put(KEY_UNSUBMITTED_ENTRY, unsubmittedEntry);
		return mDb.update(TABLE_STORY, args, KEY_ROWID + "=" + storyId, null) > 0;
	}

	/**
	 * Deletes by local row id; true when a row was removed.
	 */
	public boolean deleteFriend(long rowId) {

		return mDb.delete(TABLE_FRIENDS, KEY_ROWID + "=" + rowId, null) > 0;
	}


	public boolean deletePendingNetworkCall(long rowId) {

		return mDb.delete(TABLE_PENDING_NETWORK_CALL, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Once marked, the row no longer appears in checkforNotifications, alreadyHasNotification,
	 * getUnreadNotification or fetchAllNotes(false).
	 */
	public boolean markNotificationAsRead(int notificationId) {
		ContentValues args = new ContentValues();
		args.put(KEY_READ, UtilityFunctions.booleanToDB(true));
		return mDb.update(TABLE_NOTIFICATION, args, KEY_ROWID + "=" + notificationId, null) > 0;
	}

	/**
	 * True when at least one Notification row has read=0; the cursor is closed on both branches
	 * before returning.
	 */
	public boolean checkforNotifications() {
		boolean result = true;
		String query = "select _id from Notification where read=0;";
		Cursor c =  mDb.rawQuery(query, null);  
		if (c.getCount() > 0)
		{
			c.close();
		}
		else 
		{
			c.close();
			result = false;
		}
		return result;
	}

	/**
	 * Each id filter is added only when it is above 0, so zero or negative ids widen the match.
	 * Example: serverRecommendationId 0 and serverStoryId 12 give "where notificationTypeId=<type
	 * id> and serverStoryId=12 and read=0"; true when any unread row matches.
	 */
	public boolean alreadyHasNotification(NotificationTypes notificationType, int serverRecommendationId, int serverStoryId)
	{
		boolean result = true;
		String query = "select _id from  Notification where notificationTypeId="+notificationType.notificationTypeId()+" ";
		if (serverRecommendationId>0)
		{
			query += "and serverRecommendationId="+serverRecommendationId+" ";
		}
		if (serverStoryId>0)
		{
			query += "and serverStoryId="+serverStoryId+" ";
		}
		query += "and read=0;";
		Cursor c =  mDb.rawQuery(query, null);  
		if (c.getCount() > 0)
		{
			c.close();
		}
		else 
		{
			c.close();
			result = false;
		}
		return result;
	}

	/**
	 * True when Friends holds any row at all, whether active or not.
	 */
	public boolean checkforFriend() {
		boolean result = true;
		String query = "select _id from Friends;";
		Cursor c =  mDb.rawQuery(query, null);  
		if (c.getCount() > 0)
		{
			c.close();
		}
		else 
		{
			c.close();
			result = false;
		}
		return result;
	}

	/**
	 * Friends ordered by name; KEY_USER_ID names the same userId column as KEY_FRIENDS_USERID.
	 */
	public Cursor fetchAllFriends() {
		String query = "select  "+KEY_ROWID+",  "+KEY_USER_ID+",  "+KEY_FRIENDS_NAME+",  "+KEY_FRIENDS_EMAIL+",  "+KEY_FRIENDS_ACTIVE+" from "+TABLE_FRIENDS+" order by "+KEY_FRIENDS_NAME+";";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * The filter is inactive=false OR inactive=includeInactive. With includeInactive true the
	 * second term matches inactive rows, so every participant returns; with false both terms are
	 * the same and only active ones do.
	 */
	public Cursor fetchParticipantsByStoryId(int storyId, boolean includeInactive)
	{
		String query = "select * from "+TABLE_STORY_PARTICIPANT+" where "+KEY_STORY_ID+"="+storyId+" and ("+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false)+" or "+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(includeInactive)+") order by participantName;";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}
	
	/**
	 * Newest non-inactive entry by local _id, at most one row; the cursor is empty when the story
	 * has none.
	 */
	public Cursor fetchLastEntry(long storyId) throws SQLException {


		String query =  "select * from "+TABLE_ENTRY+" where "+KEY_STORY_ID+" = "+storyId+" and "+KEY_INACTIVE+"!="+UtilityFunctions.booleanToDB(true)+" order by "+KEY_ROWID+" DESC LIMIT 1";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * A positive serverEntryId takes priority and rowId is ignored; pass 0 or less to look the
	 * entry up by its local row id.
	 */
	public Cursor fetchEntry(long rowId, int serverEntryId) throws SQLException {
		String query = "select * from "+TABLE_ENTRY+" ";
		if (serverEntryId>0)
		{
			query +=" where "+KEY_SERVER_ENTRY_ID+" = "+serverEntryId+";";
		}
		else
		{
			query +=" where "+KEY_ROWID+" = "+rowId+";";
		}

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Only entries with a server id above 0 count; the one with the highest server id comes back,
	 * or an empty cursor when none has synced.
	 */
	public Cursor fetchLastSyncedEntry(int storyId) throws SQLException {
		String query = "select * from "+TABLE_ENTRY+" where "+KEY_SERVER_ENTRY_ID+">0 and "+KEY_STORY_ID+"="+storyId+" ORDER BY "+KEY_SERVER_ENTRY_ID+" DESC LIMIT 1";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Same priority as fetchEntry: a positive server id wins, otherwise the local rowId is used.
	 */
	public Cursor fetchStoryParticipant(long rowId, int serverStoryParticipantId) throws SQLException {
		String query = "select * from "+TABLE_STORY_PARTICIPANT+" ";
		if (serverStoryParticipantId>0)
		{
			query +=" where "+KEY_SERVER_STORY_PARTICIPANT_ID+" = "+serverStoryParticipantId+";";
		}
		else
		{
			query +=" where "+KEY_ROWID+" = "+rowId+";";
		}

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Only active participant rows match, so a non-empty cursor means the user currently takes
	 * part in the story.
	 */
	public Cursor verifyStoryParticipantRecord(int storyId, int userId) throws SQLException {
		String query = "select * from "+TABLE_STORY_PARTICIPANT+" where "+KEY_STORY_ID+"="+storyId+" and "+KEY_PARTICIPANT_USER_ID+"="+userId+" and "+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false);
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Includes inactive rows too, sorted by the inactive column so rows with the lower stored flag
	 * value come first.
	 */
	public Cursor fetchStoryParticipantByUserId(int storyId, int userId) throws SQLException {
		String query = "select * from "+TABLE_STORY_PARTICIPANT+" where "+KEY_STORY_ID+"="+storyId+" and "+KEY_PARTICIPANT_USER_ID+"="+userId+" order by "+KEY_INACTIVE;
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	
	/**
	 * The table name goes into the SQL as given, so it must have a lastUpdated column and, when
	 * storyId is above 0, a storyId column. With storyId 0 or less the whole table is searched; at
	 * most one row, the largest lastUpdated, returns.
	 */
	public Cursor fetchLastUpdatedStoryObjectDate(String table, int storyId) throws SQLException {
		String query = "select "+KEY_LAST_UPDATED+" from "+table+" ";
		if (storyId>0)
		{
			query +="where "+KEY_STORY_ID+"="+storyId+" ";
		}
		query +="order by "+KEY_LAST_UPDATED+" DESC LIMIT 1;";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Adds a computed totalEntries column counting the story's entries whose inactive flag is
	 * false. A positive serverStoryId takes priority over rowId.
	 */
	public Cursor fetchStory(long rowId, int serverStoryId) throws SQLException {
		String query = "select S.*, (SELECT COUNT(*) FROM "+TABLE_ENTRY+" E WHERE E."+KEY_STORY_ID+" = S."+KEY_ROWID+" AND E."+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false)+") "+KEY_TOTAL_ENTRIES+" from "+TABLE_STORY+" S ";

		if (serverStoryId>0)
		{
			query +=" where "+KEY_SERVER_STORY_ID+" = "+serverStoryId+";";
		}
		else
		{
			query +=" where "+KEY_ROWID+" = "+rowId+";";
		}

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}


	public Cursor fetchNotification(long rowId) throws SQLException {
		String query = "select * from "+TABLE_NOTIFICATION+" where _id="+rowId+";";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * totalNotifications: the notifications of that type for the server story, read or not.
	 */
	public Cursor fetchNotificationCount(int notificationTypeId, int serverStoryId) {
		String query = "select count(*) as totalNotifications from "+TABLE_NOTIFICATION+" where "+KEY_NOTIFICATION_TYPE_ID+"=? and "+KEY_SERVER_STORY_ID+"=?";
		// Both values are bound as strings; the single row's totalNotifications is 0 when none
		// match.
		return mDb.rawQuery(query, new String[] { String.valueOf(notificationTypeId), String.valueOf(serverStoryId) });
	}

	/**
	 * Unread notifications tied to one server story id.
	 */
	public Cursor fetchNotificationsByServerStoryId(long serverStoryId) throws SQLException {
		String query = "select * from "+TABLE_NOTIFICATION+" where "+KEY_SERVER_STORY_ID+"="+serverStoryId+" and "+KEY_READ+"="+UtilityFunctions.booleanToDB(false)+";";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Only "stories" reads the Story table; any other name reads Friends. The name must be
	 * non-null, since equals is called on it. At most one row returns, the newest lastUpdated.
	 */
	public Cursor fetchSyncHistory(String syncObjectTypeName) throws SQLException {
		String query = "select "+KEY_LAST_UPDATED+" from ";
		if (syncObjectTypeName.equals("stories"))
		{
			query +=TABLE_STORY;
		}
		else
		{
			query +=TABLE_FRIENDS;
		}
		query += " ORDER BY "+KEY_LAST_UPDATED+" DESC LIMIT 1";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Oldest queued call by _id, or an empty cursor when the queue is empty.
	 */
	public Cursor fetchNextPendingServerCall() throws SQLException {

		String query = "select * from "+TABLE_PENDING_NETWORK_CALL+" order by "+KEY_ROWID+" LIMIT 1";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * One row with totalCalls, the number of queued rows whose URL equals url exactly; 0 when none
	 * do.
	 */
	public Cursor fetchServerCallCountByURL(String url) throws SQLException {

		String query = "select COUNT("+KEY_ROWID+") as totalCalls from "+TABLE_PENDING_NETWORK_CALL+" where "+KEY_URL+"=?";

		Cursor c =  mDb.rawQuery(query, new String[] { String.valueOf(url) });  
		return c;
	}
	
	/**
	 * Counts only entries whose status is Live and whose inactive is the literal 0, which differs
	 * from the totalEntries subquery in fetchStory, where status is not checked.
	 */
	public Cursor fetchStoryEntriesTotal(int storyId) throws SQLException
	{
		String query = "select COUNT(*) AS "+KEY_TOTAL_ENTRIES+" from "+TABLE_ENTRY+" where "+KEY_STORY_ID+"="+storyId+" and "+KEY_ENTRY_STATUS_ID+"="+EntryStatus.Live.toString()+" and "+KEY_INACTIVE+"=0";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Per story: totalEntries of active entries, lastEntryUserId from the newest active entry
	 * (NULL when none), the entries limit and the owner's friendName, which is NULL when the owner
	 * is not in Friends. Only stories whose status equals the bound value are kept, and of those
	 * only private ones unless the status is Editing. Newest dateCommenced first.
	 */
	public Cursor fetchAllStories(String strStoryStatusId) {

		String query = "select S._id, S.serverStoryId, S.ownerUserId, S.title, S.dateCommenced, S.dateCompleted, (SELECT COUNT(*) FROM "+TABLE_ENTRY+" E WHERE E."+KEY_STORY_ID+" = S."+KEY_ROWID+" AND E."+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false)+") "+KEY_TOTAL_ENTRIES+", (SELECT "+KEY_USER_ID+" FROM "+TABLE_ENTRY+" E2 WHERE E2."+KEY_STORY_ID+"=S._id AND E2."+KEY_INACTIVE+"=0 ORDER BY E2."+KEY_ROWID+" DESC LIMIT 1) as lastEntryUserId, S."+KEY_ENTRIES_LIMIT+", F."+KEY_FRIENDS_NAME+" from "+TABLE_STORY+" S LEFT JOIN "+TABLE_FRIENDS+" F ON S."+KEY_OWNER_USER_ID+"=F."+KEY_FRIENDS_USERID+" where "+KEY_STORY_STATUS_ID+" = ? and ("+KEY_PUBLIC_VIEW+"="+UtilityFunctions.booleanToDB(false)+" OR "+KEY_STORY_STATUS_ID+"="+StoryStatus.Editing.toString()+") order by "+KEY_DATE_COMMENCED+" desc";


		Cursor c =  mDb.rawQuery(query, new String[] { String.valueOf(strStoryStatusId) });  
		return c;
	}


	/**
	 * Two selects joined by UNION, which drops duplicate rows. The first lists active friends with
	 * their highest invitation status for this story, their active participant row id and their
	 * lowest inactive value. The second adds this story's active participants whose left join
	 * found no Friends row, or a friend with a null active flag.
	 */
	public Cursor fetchStoryFriends(int storyId) {

		String query =	"SELECT DISTINCT F._id as _id, "+
				"F.friendName as friendName, "+
				"(select Max(SI.invitationStatusId) from StoryInvitation SI where SI.userId=F.userId and SI.storyId="+storyId+") as invitationStatusId, "+
				"(select _id from StoryParticipant SP4 where SP4.participantUserId=F.userId and SP4.storyId="+storyId+" and SP4.inactive="+UtilityFunctions.booleanToDB(false)+") as storyParticipantId, "+
				"SP.participantUserId as participantUserId, "+
				"(select min(SP3.inactive) from StoryParticipant SP3 where SP3.participantUserId=SP.participantUserId and SP3.storyId="+storyId+") as inactive, "+
				"SP.participantName as participantName "+
				"FROM Friends F LEFT JOIN StoryParticipant SP ON F.userId=SP.participantUserId where F.active=1 and (SP.storyId="+storyId+" OR SP.storyId!="+storyId+" or SP.storyId is null) "+
				"UNION "+
				"SELECT DISTINCT F2._id, "+
				"F2.friendName, "+
				"(select Max(SI2.invitationStatusId) from StoryInvitation SI2 where SI2.userId=F2.userId and SI2.storyId="+storyId+") as invitationStatusId, "+
				"SP2._id as storyParticipantId, "+
				"SP2.participantUserId, "+
				"SP2.inactive, "+
				"SP2.participantName from StoryParticipant SP2 LEFT JOIN Friends F2 ON F2.userId=SP2.participantUserId "+
				"where F2.active is null and SP2.inactive="+UtilityFunctions.booleanToDB(false)+" and SP2.storyId="+storyId+
				";";

		// The full query is logged at debug level before it runs.
		Log.d("StoryWriters", "SQL.fetchStoryFriends() query:"+query);
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}


	/**
	 * Public stories the user neither owns nor participates in, newest _id first, skipping the
	 * first keepNumber. Example: keepNumber 20 returns the 21st such story onward, up to 1000
	 * rows.
	 */
	public Cursor fetchPublicStoriesNotJoined(int userId, int keepNumber)
	{
		String query = "select S._id as sId from Story S where S."+KEY_PUBLIC_VIEW+"!="+UtilityFunctions.booleanToDB(false)+" and S."+KEY_OWNER_USER_ID+"!="+userId+" and sId NOT IN (select "+KEY_STORY_ID+" from "+TABLE_STORY_PARTICIPANT+" where "+KEY_STORY_ID+"=sId and "+KEY_PARTICIPANT_USER_ID+"="+userId+") "+
				"ORDER BY sId DESC LIMIT 1000 OFFSET "+keepNumber;
		
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}
	
	/**
	 * Every invitation row for this story and friend, of any status.
	 */
	public Cursor fetchStoryInvitation(int storyId, int friendUserId)
	{
		String query = "select * from "+TABLE_STORY_INVITATION+" where storyId="+storyId+" and userId="+friendUserId;
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}
	
	/**
	 * One row with totalInvitations, the count of this story's invitations whose
	 * invitationStatusId is 1 or 2.
	 */
	public Cursor fetchActiveInvitationsByStoryId(int storyId)
	{
		String query = "select count(*) as "+KEY_TOTAL_INVITATIONS+" from "+TABLE_STORY_INVITATION+" where storyId="+storyId+" and invitationStatusId IN (1,2)";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}
	
	/**
	 * One row with totalStoryParticipants, the count of active participant rows for the story.
	 */
	public Cursor fetchStoryParticipantsCountByStoryId(int storyId)
	{
		String query = "select count(*) as "+KEY_TOTAL_STORY_PARTICIPANTS+" from "+TABLE_STORY_PARTICIPANT+" where "+KEY_STORY_ID+"="+storyId+" and "+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false);
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}
	
	/**
	 * Active participants of an existing story, with friendId and the friend's active flag; both
	 * are NULL for a participant not in Friends. The inner join returns nothing when the Story row
	 * is missing.
	 */
	public Cursor fetchStoryParticipantsByStoryId(int storyId)
	{
		String query = "select SP.*, F._id as friendId, F."+KEY_FRIENDS_ACTIVE+" from "+TABLE_STORY+" S INNER JOIN "+TABLE_STORY_PARTICIPANT+" SP on S._id=SP."+KEY_STORY_ID+" LEFT JOIN Friends F ON SP."+KEY_PARTICIPANT_USER_ID+"=F."+KEY_FRIENDS_USERID+" where S._Id="+storyId+"  and SP."+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false)+" order by "+KEY_PARTICIPANT_NAME;
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Notifications with the given read flag, joined to their type's name and color and ordered
	 * oldest first by the date text; rows whose type id has no NotificationType row drop out of
	 * the join.
	 */
	public Cursor fetchAllNotes(boolean read) {

		String query = "select n._id as notificationId, message, date, serverRecommendationId, serverStoryId, nt.name, nt.color, nt._id, nt._id as notificationTypeId from Notification n, NotificationType nt where n.notificationTypeId=nt._id and n.read="+UtilityFunctions.booleanToDB(read)+" order by n."+KEY_DATE+";";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	public Cursor fetchFriend(long rowId) throws SQLException {


		String query = "select * from "+TABLE_FRIENDS+" where _id = "+rowId+";";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * The filter is active=true OR active=!includeInactive. With includeInactive false both terms
	 * test true, so only active friends count; with true the second term tests false, so both
	 * kinds count.
	 */
	public Cursor fetchFriendCount(boolean includeInactive) throws SQLException {


		String query = "select COUNT(_id) AS totalFriends from "+TABLE_FRIENDS+" where "+KEY_FRIENDS_ACTIVE+"= "+UtilityFunctions.booleanToDB(true)+" ";

		query += "OR "+KEY_FRIENDS_ACTIVE+"="+UtilityFunctions.booleanToDB(!includeInactive)+"";

		query+=";";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Returns the matching Story rows, so a caller checks the cursor's count to learn whether any
	 * exists.
	 */
	public Cursor storyExists(StoryStatus storyStatus, boolean publicStory) {


		String query = "select * from "+TABLE_STORY+" where storyStatusId="+storyStatus.toString()+" and publicView="+UtilityFunctions.booleanToDB(publicStory)+";";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	public Cursor fetchStoryCount() throws SQLException {


		String query = "select COUNT(_id) AS totalStories from "+TABLE_STORY+";";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	public Cursor fetchStoryInvitationCount() throws SQLException {


		String query = "select COUNT(_id) AS totalStoryInvitations from "+TABLE_STORY_INVITATION+";";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Friends rows for the server user id, not the local row id.
	 */
	public Cursor fetchFriendByUserId(long userId) throws SQLException {


		String query = "select * from "+TABLE_FRIENDS+" where userId = "+userId+";";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}



	/**
	 * One row with activeFriendCount, the friends whose active flag is true.
	 */
	public Cursor fetchActiveFriendCount() throws SQLException {


		String query = "select COUNT("+KEY_FRIENDS_ID+") as activeFriendCount from "+TABLE_FRIENDS+" where "+KEY_FRIENDS_ACTIVE+"="+UtilityFunctions.booleanToDB(true)+";";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Active entries of the story ordered by server id, then by local id to break ties;
	 * friendActive is NULL when the author is not in Friends.
	 */
	public Cursor fetchEntriesByStoryId(int storyId) throws SQLException {


		String query = "select E.*, F."+KEY_FRIENDS_ACTIVE+" as friendActive from "+TABLE_ENTRY+" AS E LEFT JOIN Friends AS F ON E."+KEY_USER_ID+"=F."+KEY_FRIENDS_USERID+" where "+KEY_STORY_ID+"="+storyId+" and "+KEY_INACTIVE+"!="+UtilityFunctions.booleanToDB(true)+" order by E."+KEY_SERVER_ENTRY_ID+", E."+KEY_ROWID+"";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Up to ten of the user's active entries, most recently updated first, across all stories.
	 */
	public Cursor fetchLatestEntries(int userId) throws SQLException {


		String query = "select * from "+TABLE_ENTRY+" where "+KEY_USER_ID+"="+userId+" and "+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false)+" order by "+KEY_LAST_UPDATED+" DESC LIMIT 10";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}

	/**
	 * Entries whose sync is "ready", in local insertion order; inactive rows are not excluded.
	 */
	public Cursor fetchUnsyncedEntriesByStoryId(int storyId) throws SQLException {


		String query = "select * from "+TABLE_ENTRY+" where "+KEY_STORY_ID+"="+storyId+" and "+KEY_SYNC+"='"+SYNC_STATE_READY+"' order by "+KEY_ROWID+"";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}



	/**
	 * The email is bound as a parameter and must match exactly.
	 */
	public Cursor fetchFriendByEmail(String email) throws SQLException {

		String query = "select * from "+TABLE_FRIENDS+" where email = ?;";

		Cursor c =  mDb.rawQuery(query, new String[] { String.valueOf(email) });  
		return c;
	}


	/**
	 * Rewrites the server user id, name and email of one row chosen by its local id.
	 */
	public boolean updateFriendContactDetails(long friendId, int userId, String friendName, String email) {
		ContentValues args = new ContentValues();
		args.put(KEY_FRIENDS_USERID, userId);
		args.put(KEY_FRIENDS_NAME, friendName);
		args.put(KEY_FRIENDS_EMAIL, email);
		return mDb.update(TABLE_FRIENDS, args, KEY_ROWID + "=" + friendId, null) > 0;
	}

	/**
	 * A status of 0 or less leaves the status column untouched. Example: updateStoryInvitation(5,
	 * 0, "server") changes only sync on row 5.
	 */
	public boolean updateStoryInvitation(int id, int invitationStatusId, String sync) {
		ContentValues args = new ContentValues();
		if (invitationStatusId > 0)
		{
			args.put(KEY_INVITATION_STATUS_ID, invitationStatusId);
		}
		args.put(KEY_SYNC, sync);
		return mDb.update(TABLE_STORY_INVITATION, args, KEY_ROWID + "=" + id, null) > 0;
	}


	/**
	 * Stamps connectRequestDate with the current local time; _id is set to the same value it is
	 * matched on, so the key stays unchanged.
	 */
	public boolean updateFriendRequest(long friendId) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();

		ContentValues args = new ContentValues();
		args.put(KEY_FRIENDS_ID, friendId);
		args.put(KEY_FRIENDS_CONNECTREQUESTDATE, dateFormat.format(date));
		return mDb.update(TABLE_FRIENDS, args, KEY_ROWID + "=" + friendId, null) > 0;
	}

	/**
	 * Rows are chosen by server userId, not row id. A lastUpdated of 0 or a null name leaves that
	 * column as it is; the active flag is always written.
	 */
	public boolean updateFriendConnection(long userId, String friendName, boolean connect, long lastUpdated) {
		ContentValues args = new ContentValues();
		args.put(KEY_FRIENDS_ACTIVE, UtilityFunctions.booleanToDB(connect));
		if (lastUpdated!=0)
		{
			args.put(KEY_LAST_UPDATED, lastUpdated);
		}
		if (friendName!=null)
		{
			args.put(KEY_FRIENDS_NAME, friendName);
		}
		return mDb.update(TABLE_FRIENDS, args, KEY_FRIENDS_USERID + "=" + userId, null) > 0;
	}



	/**
	 * Deletes the story's invitations, participants and entries, then the story row. Notifications
	 * are keyed by server story id and are not touched.
	 */
	public void removeStory(int storyId) {
		mDb.delete(TABLE_STORY_INVITATION, KEY_STORY_ID + "=" + storyId, null);
		removeStoryParticipants(storyId);
		removeEntries(storyId);
		mDb.delete(TABLE_STORY, KEY_ROWID + "=" + storyId, null);		
	}

	public void removeStoryParticipants(int storyId) {
		mDb.delete(TABLE_STORY_PARTICIPANT, KEY_STORY_ID + "=" + storyId, null);
	}

	public void removeEntries(int storyId) {
		mDb.delete(TABLE_ENTRY, KEY_STORY_ID + "=" + storyId, null);
	}
	
	/**
	 * Invitations in Invited status whose sync is still "ready".
	 */
	public Cursor fetchStoryInvitationsToSync(int storyId)
	{
		String query = "select * from "+TABLE_STORY_INVITATION+""+
				" where storyId="+storyId+
				" and invitationStatusId="+InvitationStatus.Invited.toString()+
				" and sync='"+SYNC_STATE_READY+"'";
		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}


	/**
	 * Distinct titles of private stories in Live or Editing status that have an active participant
	 * row in which each of the two users appears either as that participant or as the story's
	 * owner, sorted by title.
	 */
	public Cursor fetchConnectedStoriesList(int userId, int connectedUserId)
	{
		String query = "select DISTINCT S."+KEY_TITLE+
				" from  "+TABLE_STORY+" S INNER JOIN "+TABLE_STORY_PARTICIPANT+" SP where S._id=SP."+KEY_STORY_ID+
				" and (SP."+KEY_PARTICIPANT_USER_ID+"="+userId+" OR S."+KEY_OWNER_USER_ID+"="+userId+")"+
				" and (SP."+KEY_PARTICIPANT_USER_ID+"="+connectedUserId+" OR S."+KEY_OWNER_USER_ID+"="+connectedUserId+")"+
				" and SP."+KEY_INACTIVE+"="+UtilityFunctions.booleanToDB(false)+
				" and S.storyStatusId IN ("+StoryStatus.Live.toString()+","+StoryStatus.Editing+")"+
				" and S.publicView="+UtilityFunctions.booleanToDB(false)+
				" ORDER BY S.title;";

		Cursor c =  mDb.rawQuery(query, null);  
		return c;
	}



	/**
	 * Returns just the _id when the type exists, so an empty cursor means it has not been
	 * inserted.
	 */
	public Cursor fetchNotificationType(int notificationTypeId)
	{
		String query = "select "+KEY_ROWID+" from "+TABLE_NOTIFICATION_TYPE+" where "+KEY_ROWID+"="+notificationTypeId;
		Cursor c =  mDb.rawQuery(query, null);  
		return c;

	}

	/**
	 * The caller supplies the _id explicitly, so ids line up with NotificationTypes; inserting an
	 * existing id fails and returns -1.
	 */
	public long insertNotificationType(int notificationTypeId, String name, String hexColor) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, notificationTypeId);
		initialValues.put(KEY_NOTIFICATION_TYPE_NAME, name);
		initialValues.put(KEY_NOTIFICATION_TYPE_COLOR, hexColor);
		return mDb.insert(TABLE_NOTIFICATION_TYPE, null, initialValues);
	}

	/**
	 * Row ids of unread notifications of one type.
	 */
	public Cursor getUnreadNotification(int notificationTypeId)
	{
		String query = "select "+KEY_ROWID+" from "+TABLE_NOTIFICATION+" where "+KEY_NOTIFICATION_TYPE_ID+"="+notificationTypeId+" and "+KEY_READ+"="+UtilityFunctions.booleanToDB(false);
		Cursor c =  mDb.rawQuery(query, null);  
		return c;

	}


	/**
	 * Opens DATABASE_NAME at DATABASE_VERSION and keeps the Context so onCreate can read the
	 * bundled SQL asset.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context mContext;
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		// Builds the schema from the bundled SQL script, one statement per ';'.
		@Override
		public void onCreate(SQLiteDatabase db) {
			String strSQL = new String();
			AssetManager assets = mContext.getAssets();
			try {
				// The whole asset is copied into a string 1024 chars at a time, decoded as UTF-8;
				// the stream is closed even when a read fails.
				InputStream in = assets.open("storywritersdevice.sql");
				if (in != null) {
					Writer writer = new StringWriter();
					char[] buffer = new char[1024];
					try {
						Reader reader = new BufferedReader(
								new InputStreamReader(in, "UTF-8"));
						int n;
						while ((n = reader.read(buffer)) != -1) {
							writer.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					strSQL = writer.toString();
					// Splitting on every ';' means no statement in the script may hold a semicolon
					// inside a literal or trigger body.
					String[] sqlCmds = strSQL.split(";");
					for (int x = 0; x < sqlCmds.length; x++) {
						// Each fragment is printed before it is trimmed.
						System.out.println("Executing: " + sqlCmds[x]);
						sqlCmds[x] = sqlCmds[x].trim();
						// Fragments of one character or less, such as the empty tail after the
						// final semicolon, are skipped.
						if (sqlCmds[x].length() > 1)
							db.execSQL(sqlCmds[x]);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE Story ADD COLUMN cancelNotifications BOOLEAN NULL");
				// Adds notification type 14 with its name and color, which a version-4 database
				// built by onCreate would get from the asset instead.
				db.execSQL("INSERT INTO NotificationType VALUES(14,'Player Joined','F8DFBE')");
			}
		}
	}
}
