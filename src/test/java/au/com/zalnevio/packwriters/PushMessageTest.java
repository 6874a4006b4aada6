/*
 * Push messages are fed through the host path: push broadcasts a RECEIVE intent, takes the service
 * that the broadcast started, and calls its onHandleIntent by reflection. setUp signs in writer1
 * with writer2 as the other user, while invite and sharedStory build friendships, invitations and
 * stories straight on the server, so each push refers to state the app can then sync. The tests
 * check stored Notification rows, status-bar notifications, a shared-preference flag, local
 * broadcasts and the synced friends, invitations, participants and entries.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Service.GcmIntentService;
import au.com.zalnevio.packwriters.Shared.InvitationStatus;
import au.com.zalnevio.packwriters.Shared.Notification;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoryServer;

/** J13: a push message reaches GcmIntentService and processMessage stores, shows and syncs what it tells. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * Shared query tail for CreateUpdateStory; publicView=false makes every story built here
	 * private.
	 */
	static final String STORY = "&genreId=1&entriesLimit=10&instructions=&entryLengthType=word&entryLengthValue=50&publicView=false";
	private final BusinessServices mBS = new BusinessServices();
	private StoryServer server;
	private Application app;
	/**
	 * Server user ids of the signed-in writer1 and of writer2.
	 */
	private int me, w2;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		server = TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		me = TestSupport.createUser(server, "writer1");
		w2 = TestSupport.createUser(server, "writer2");
		TestSupport.signIn(me, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		server.stop();
	}

	/** The host's part: GCM delivers the message as a broadcast and Android runs the service it starts. */
	static void push(String... extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(message);
		TestSupport.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Method onHandleIntent = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// onHandleIntent is protected, so it is made accessible and invoked on a freshly created
		// service with the started intent.
		onHandleIntent.invoke(Robolectric.buildService(GcmIntentService.class, started).create().get(), started);
		TestSupport.idle();
	}

	/** Invitation "from" -> "to" (a friend one for storyId 0), answered; returns its id. */
	static int invite(StoryServer server, int from, int to, int storyId, String accept) throws Exception {
		// storyId 0 makes it a friend invitation; with a null accept the invitation stays
		// unanswered.
		int rec = TestSupport.callServer(server, "InviteFriend", from, "toUserId=" + to + "&friendName=&email=&storyId=" + storyId + "&inviteComment=").getInt("RecommendationId");
		if (accept != null)
			TestSupport.callServer(server, "InviteFriendReply", to, "recommendationId=" + rec + "&accept=" + accept + "&reason=");
		return rec;
	}

	/** A live private story "Tale" of writer2 with one entry, writer1 an accepted player; returns its server id. */
	private int sharedStory() throws Exception {
		// writer1 becomes writer2's friend first, then is invited to the new story, which already
		// holds one entry.
		invite(server, w2, me, 0, "1");
		int sid = TestSupport.callServer(server, "CreateUpdateStory", w2, "storyId=0&title=Tale&storyStatusId=1" + STORY).getInt("StoryId");
		TestSupport.callServer(server, "AddEntry", w2, "storyId=" + sid + "&entryContent=Once&previousEntryId=0");
		invite(server, w2, me, sid, "1");
		return sid;
	}

	private void twoNewEntries(int sid) throws Exception {
		// Each call adds two entries, so the local count goes 1, 3, 5 across the pushes.
		TestSupport.callServer(server, "AddEntry", me, "storyId=" + sid + "&entryContent=Then&previousEntryId=0");
		TestSupport.callServer(server, "AddEntry", w2, "storyId=" + sid + "&entryContent=Later&previousEntryId=0");
	}

	private android.app.Notification statusBar(int id) {
		// Returns null when no status-bar notification has that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void invitationPushesAreStoredShownFlaggedAndAnnounced() throws Exception {
		final int[] events = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events[0]++;
			}
		}, new IntentFilter("notificationEvent"));
		// A "deleted_messages" message stores nothing, so notification 1 reads back with id 0.
		push("type", "friendInvitationNotification", "message_type", "deleted_messages", "fromName", "writer2");
		assertEquals(0, mBS.getNotification(app, 1).notificationId);

		push("type", "friendInvitationNotification", "fromUserId", "" + w2, "fromName", "writer2", "recommendationId", "5", "message", "hi");
		Notification n = mBS.getNotification(app, 1);
		assertEquals(1, n.notificationTypeId);
		assertEquals(w2, n.fromUserId);
		assertEquals(5, n.serverRecommendationId);
		assertEquals("writer2 would like to be your friend: \"hi\"", n.message);
		assertEquals(n.message, statusBar(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		// The notification flag in the app preferences must be set as well.
		assertTrue(app.getSharedPreferences(UtilityFunctions.APP_SHARED_PREFS, 0).getBoolean(UtilityFunctions.NOTIFICATION_PREFERENCE_NAME, false));
		// Exactly one "notificationEvent" broadcast was sent, for the one stored invitation.
		assertEquals(1, events[0]);

		push("type", "storyInvitationNotification", "fromUserId", "" + w2, "fromName", "writer2", "recommendationId", "6", "storyId", "3", "title", "Tale");
		assertEquals("writer2 invited you to the story 'Tale'", mBS.getNotification(app, 2).message);
		// The story invitation becomes notification 2 and keeps the pushed server story id 3.
		assertEquals(3, mBS.getNotification(app, 2).serverStoryId);
	}

	@Test
	public void repliesNotifyAndSyncFriendsAndStories() throws Exception {
		int rec = invite(server, me, w2, 0, "1");
		push("type", "friendInvitationReplyNotification", "fromUserId", "" + w2, "fromName", "writer2", "recommendationId", "" + rec,
				"accept", "1", "reason", "", "storyId", "0", "title", "");
		assertEquals(2, mBS.getNotification(app, 1).notificationTypeId);
		// The accepted reply syncs writer2 into the local friend list as active.
		assertTrue(mBS.getFriendByUserId(app, w2).active);

		// The refusal is from user 9, who does not exist on the server; it is still stored as type
		// 3 with its reason.
		push("type", "friendInvitationReplyNotification", "fromUserId", "9", "fromName", "writer3", "recommendationId", "9",
				"accept", "0", "reason", "busy", "storyId", "0", "title", "");
		assertEquals(3, mBS.getNotification(app, 2).notificationTypeId);
		assertEquals("busy", mBS.getNotification(app, 2).reason);

		// writer2 accepts an invitation to my story
		int sid = TestSupport.callServer(server, "CreateUpdateStory", me, "storyId=0&title=Mine&storyStatusId=1" + STORY).getInt("StoryId");
		// Stories are synced so that the new story has a local copy to invite from.
		mBS.syncObjects(app, "stories", true, false, "test");
		Story story = mBS.getStory(app, 0, sid);
		mBS.changeStoryInvitation(app, story.storyId, mBS.getFriendByUserId(app, w2).friendId, 0, InvitationStatus.Invited, "", true);
		// Sending the queued invitation gives the server's next recommendation, which the test
		// takes to be rec + 1.
		TestSupport.runServerQueue();
		TestSupport.callServer(server, "InviteFriendReply", w2, "recommendationId=" + (rec + 1) + "&accept=1&reason=");
		push("type", "friendInvitationReplyNotification", "fromUserId", "" + w2, "fromName", "writer2", "recommendationId", "" + (rec + 1),
				"accept", "1", "reason", "", "storyId", "" + sid, "title", "Mine");
		assertEquals("writer2 has joined the story 'Mine'", mBS.getNotification(app, 3).message);
		// The invitation status is read straight from the database, since it must now be Accepted.
		SQLiteAccess db = new SQLiteAccess(app).open();
		Cursor c = db.fetchStoryInvitation(story.storyId, w2);
		c.moveToFirst();
		assertEquals(InvitationStatus.Accepted.toString(), c.getString(c.getColumnIndexOrThrow("invitationStatusId")));
		c.close();
		db.close();
		assertEquals(w2, mBS.getStoryParticipantByUserId(app, story.storyId, w2).participantUserId);
	}

	@Test
	public void entryPushShowsDialog14InTheOpenStoryUnlessNotificationsAreCancelledOrBlocked() throws Exception {
		int sid = sharedStory();
		// The first entries push syncs the one seeded entry and opens no screen.
		push("type", "syncObjectNotification", "objectTypeName", "entries", "storyId", "" + sid);
		Story story = mBS.getStory(app, 0, sid);
		assertEquals(1, mBS.getStoryEntries(app, story.storyId).size());

		StoryReadingActivity reading = Robolectric.buildActivity(StoryReadingActivity.class,
				new Intent(app, StoryReadingActivity.class).putExtra("storyId", story.storyId).putExtra("mode", "read")).setup().get();
		twoNewEntries(sid);
		push("type", "syncObjectNotification", "objectTypeName", "entries", "storyId", "" + sid);
		assertEquals(3, mBS.getStoryEntries(app, story.storyId).size());
		// With the story open, the push shows dialog 14 and stores a type 9 notification, which
		// also appears in the status bar under id 9.
		assertEquals(14, (int) shadowOf(reading).getLastShownDialogId());
		assertEquals(9, mBS.getNotification(app, 1).notificationTypeId);
		assertTrue(statusBar(9) != null);

		// The notification is marked read and the status bar cleared, so the null checks below
		// reflect only the later pushes.
		mBS.markNotificationAsRead(app, 1);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		story = mBS.getStory(app, 0, sid);
		story.cancelNotifications = true;
		mBS.saveStory(app, story);
		twoNewEntries(sid);
		push("type", "syncObjectNotification", "objectTypeName", "entries", "storyId", "" + sid);
		// With cancelNotifications set, entries still sync (5 in all).
		assertEquals(5, mBS.getStoryEntries(app, story.storyId).size());

		story.cancelNotifications = false;
		mBS.saveStory(app, story);
		TestSupport.callServer(server, "CreateUpdateStory", w2, "storyId=" + sid + "&title=Tale&storyStatusId=3" + STORY);
		// The status change to 3 reaches the app only through this refresh and the queue run.
		mBS.refreshDataFromServer(app, true);
		TestSupport.runServerQueue();
		assertEquals(3, mBS.getStory(app, 0, sid).storyStatusId);
		// Neither the silenced entry push nor the status change stored a second notification or
		// put one in the status bar.
		assertEquals(0, mBS.getNotification(app, 2).notificationId);
		assertNull(statusBar(9));
		assertNull(statusBar(11));
	}
}
