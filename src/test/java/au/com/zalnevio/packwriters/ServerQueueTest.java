/*
 * Tests the queue of pending server calls that BusinessServices stores and StoryWritersService
 * works through, with a fresh StoryServer and a signed-in writer1 in each test. syncStoryToServer
 * queues a call and starts the service; TestSupport.runServerQueue works the queue, and
 * getNextServerCall then shows what is left. The tests check that calls run oldest first and that
 * the server id is kept on success. They also check that an error reply drops the call, and that
 * an unreachable server keeps it with a retry alarm that doubles from 30 s to 60 s.
 * refreshDataFromServer queues one "stories" and one "friends" call, which bring down friends,
 * stories, participants and entries another writer made.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.Service.StoryWritersService;
import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.StoryServer;

/** J14: the pending-call queue worked by StoryWritersService, and the stories and friends synced down. */
@RunWith(RobolectricTestRunner.class)
public class ServerQueueTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BusinessServices mBS = new BusinessServices();
	private StoryServer server;
	/**
	 * writer1's server-issued id: the signed-in user and owner of every local story made here.
	 */
	private int writer1;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		server = TestSupport.startServer();
		writer1 = TestSupport.createUser(server, "writer1");
		TestSupport.signIn(writer1, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		server.stop();
	}

	/**
	 * Saves a Live story straight to the local database and returns its local row id;
	 * serverStoryId 0 marks one the server has not seen, and a successful sync replaces it with
	 * the server's id.
	 */
	private int localStory(String title, int serverStoryId) {
		Story story = new Story();
		story.serverStoryId = serverStoryId;
		story.ownerUserId = writer1;
		story.title = title;
		story.instructions = "";
		story.genreId = 1;
		// StoryStatus.toString gives a numeric string, parsed into the int field.
		story.storyStatusId = Integer.valueOf(StoryStatus.Live.toString());
		story.entriesLimit = 10;
		story.entryLengthType = "word";
		story.entryLengthValue = 20;
		story.publicView = true;
		story.sync = "";
		return (int) mBS.saveStory(app, story);
	}

	/**
	 * Creates a story directly on the server as userId and returns its StoryId as a string for
	 * splicing into queries; the title goes into the query unencoded, so callers pass %20 for
	 * spaces.
	 */
	private String serverStory(int userId, String title, boolean publicView) throws Exception {
		return String.valueOf(TestSupport.callServer(server, "CreateUpdateStory", "fromUserId=" + userId + "&deviceID=d&storyId=0&title="
				+ title + "&storyStatusId=1&genreId=1&entriesLimit=5&instructions=&entryLengthType=word&entryLengthValue=20&publicView="
				+ publicView).getInt("StoryId"));
	}

	@Test
	public void callsRunOldestFirstAndASuccessRemovesTheCallAndKeepsTheServerId() throws Exception {
		int first = localStory("First Light", 0);
		int second = localStory("Second Wind", 0);
		mBS.syncStoryToServer(app, first);
		mBS.syncStoryToServer(app, second);
		// Queuing a call starts StoryWritersService.
		assertEquals(StoryWritersService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The fresh server numbers stories from 1, so the first queued story getting 1 and the
		// second 2 proves the calls ran oldest first.
		TestSupport.runServerQueue();
		assertNull(mBS.getNextServerCall(app));
		assertEquals(1, mBS.getStory(app, first, 0).serverStoryId);
		assertEquals(2, mBS.getStory(app, second, 0).serverStoryId);
		assertEquals("First Light", TestSupport.callServer(server, "GetStory", "fromUserId=" + writer1 + "&deviceID=d&storyId=1").getString("Title"));
	}

	@Test
	public void anErrorReplyDropsTheCallAndAnUnreachableServerKeepsItForADelayedRetry() throws Exception {
		// Another writer's story: the stand-in refuses the change.
		int theirs = Integer.parseInt(serverStory(TestSupport.createUser(server, "writer2"), "Theirs", true));
		mBS.syncStoryToServer(app, localStory("Theirs", theirs));
		TestSupport.runServerQueue();
		// The error reply still removes the call, the server keeps the original title, and no
		// retry alarm is set.
		assertNull(mBS.getNextServerCall(app));
		assertEquals("Theirs", TestSupport.callServer(server, "GetStory", "fromUserId=" + writer1 + "&deviceID=d&storyId=" + theirs).getString("Title"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// With the server stopped, the next call cannot reach it.
		server.stop();
		int offline = localStory("Offline", 0);
		mBS.syncStoryToServer(app, offline);
		TestSupport.runServerQueue();
		// The unsent call stays at the head of the queue.
		assertTrue(mBS.getNextServerCall(app).URL.contains("CreateUpdateStory"));
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The first miss schedules the retry 30000 ms after the current elapsed real time.
		assertEquals(SystemClock.elapsedRealtime() + 30000, scheduled.get(0).getTriggerAtMs());
		assertEquals(StoryWritersService.class.getName(),
				shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());

		// Each further miss doubles the wait.
		TestSupport.runServerQueue();
		scheduled = shadowOf(alarms).getScheduledAlarms();
		// Still one alarm: the new one takes the old one's place, its wait doubled to 60000 ms.
		assertEquals(1, scheduled.size());
		assertEquals(SystemClock.elapsedRealtime() + 60000, scheduled.get(0).getTriggerAtMs());
		assertEquals(0, mBS.getStory(app, offline, 0).serverStoryId);
	}

	/**
	 * Counts queued calls with that URL straight from the database; the count sits in the cursor's
	 * first column, and the cursor and database are closed before returning.
	 */
	private int queued(String url) {
		SQLiteAccess db = new SQLiteAccess(app).open();
		Cursor c = db.fetchServerCallCountByURL(url);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		db.close();
		return count;
	}

	@Test
	public void homeSyncsOnceARunAndRefreshBringsStoriesAndFriendsOtherWritersMade() throws Exception {
		int writer2 = TestSupport.createUser(server, "writer2");
		String w2 = "fromUserId=" + writer2 + "&deviceID=d";
		// writer1's reply parameters; the recommendation id is appended at each use.
		String w1 = "fromUserId=" + writer1 + "&deviceID=d&accept=1&reason=&recommendationId=";
		// writer2 asks writer1 to be friends, left pending, and creates a public story.
		String friendship = TestSupport.callServer(server, "InviteFriend", w2 + "&toUserId=" + writer1
				+ "&friendName=writer1&email=&storyId=0&inviteComment=hi").getString("RecommendationId");
		serverStory(writer2, "Not%20Mine", true);

		ActivityController<PackWrite> home = Robolectric.buildActivity(PackWrite.class).setup();
		assertEquals(StoryWritersService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After home opens and a refresh is asked for, exactly one call of each URL is queued,
		// stories first.
		mBS.refreshDataFromServer(app, true);
		assertEquals(1, queued("stories"));
		assertEquals(1, queued("friends"));
		assertEquals("stories", mBS.getNextServerCall(app).URL);
		TestSupport.runServerQueue();
		assertNull(mBS.getNextServerCall(app));
		Friend friend = mBS.getFriendByUserId(app, writer2);
		assertEquals("writer2", friend.friendName);
		// The pending friendship comes down as an inactive friend.
		assertFalse(friend.active);
		assertEquals(0, mBS.getStoryCount(app));
		// Pausing and resuming home queues nothing more, since home syncs once a run.
		home.pause().resume();
		assertNull(mBS.getNextServerCall(app));

		// writer1 accepts (on another device); writer2 starts a private story and invites writer1.
		TestSupport.callServer(server, "InviteFriendReply", w1 + friendship);
		// A private story with one entry, to which writer1 is invited and accepts.
		String storyId = serverStory(writer2, "Night%20Train", false);
		TestSupport.callServer(server, "AddEntry", w2 + "&storyId=" + storyId + "&entryContent=It%20was%20late.&previousEntryId=0");
		TestSupport.callServer(server, "InviteFriendReply", w1 + TestSupport.callServer(server, "InviteFriend", w2 + "&toUserId="
				+ writer1 + "&friendName=writer1&email=&storyId=" + storyId + "&inviteComment=").getString("RecommendationId"));

		mBS.refreshDataFromServer(app, false);
		TestSupport.runServerQueue();
		assertTrue(mBS.getFriendByUserId(app, writer2).active);
		// Looked up by server id, with local id 0.
		Story story = mBS.getStory(app, 0, Integer.parseInt(storyId));
		assertEquals("Night Train", story.title);
		assertEquals(writer2, story.ownerUserId);
		assertEquals(1, mBS.getStoryCount(app));
		// Both writers are participants of the story brought down.
		assertEquals(2, mBS.getParticipantsByStoryId(app, story.storyId, false).size());
		ArrayList<Entry> entries = mBS.getStoryEntries(app, story.storyId);
		assertEquals(1, entries.size());
		// The %20 in the posted entry comes back decoded.
		assertEquals("It was late.", entries.get(0).entryContent);
		assertEquals(writer2, entries.get(0).userId);
	}
}
