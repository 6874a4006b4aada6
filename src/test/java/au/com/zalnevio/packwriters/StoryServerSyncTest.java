/*
 * Tests that stories and their changes travel between the local BusinessServices store and a
 * StoryServer in both directions. setUp starts the server for each test, creates writer1 and
 * writer2 on it and signs in writer1. The tests reuse StoryReadingActivityTest's helpers for
 * opening screens, calling the server and answering dialogs. Each test typically makes a change on
 * one side, runs TestSupport.runServerQueue, and then checks the other side. Stories created
 * directly on the server become known locally only through a sync.
 */
package au.com.zalnevio.packwriters;

import static au.com.zalnevio.packwriters.StoryReadingActivityTest.COMPLETED;
import static au.com.zalnevio.packwriters.StoryReadingActivityTest.LIVE;
import static au.com.zalnevio.packwriters.StoryReadingActivityTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import au.com.zalnevio.packwriters.Shared.InvitationStatus;
import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.PendingNetworkCall;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StoryServer;

/** J4, J8, quit and resume: a story and its changes reach the server stand-in and come back. */
@RunWith(RobolectricTestRunner.class)
public class StoryServerSyncTest {

	private final BusinessServices mBS = new BusinessServices();
	private final List<ActivityController<?>> mScreens = new ArrayList<>();
	private Context mContext;
	private StoryServer mServer;
	/**
	 * Server user ids; writer1 is the app's signed-in user in every test.
	 */
	private int mWriter1, mWriter2;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		mContext = RuntimeEnvironment.getApplication();
		mServer = TestSupport.startServer();
		mWriter1 = TestSupport.createUser(mServer, "writer1");
		mWriter2 = TestSupport.createUser(mServer, "writer2");
		TestSupport.signIn(mWriter1, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		StoryReadingActivityTest.closeAll(mScreens);
		mServer.stop();
	}

	private JSONObject call(String method, int fromUserId, String query) throws Exception {
		return StoryReadingActivityTest.call(mServer, method, fromUserId, query);
	}

	/**
	 * GetStory is called as writer1; the tests use it to read server-side status, limits and
	 * counts.
	 */
	private JSONObject serverStory(int serverStoryId) throws Exception {
		return call("GetStory", mWriter1, "storyId=" + serverStoryId);
	}

	/**
	 * Every screen opened here is in "read" mode and is tracked for tearDown.
	 */
	private <T extends Activity> T open(Class<T> type, int storyId) {
		return StoryReadingActivityTest.open(mScreens, type, storyId, "read");
	}

	@Test
	public void serverDatesWithoutAPlusZoneParse() {
		// "/Date(ms)/" and "/Date(ms-zone)/" keep the milliseconds, as "/Date(ms+zone)/" does.
		assertEquals(1358892698564L, UtilityFunctions.jsonToUnixTimestamp("/Date(1358892698564)/"));
		assertEquals(1358892698564L, UtilityFunctions.jsonToUnixTimestamp("/Date(1358892698564-0500)/"));
	}

	@Test
	public void storyGoingLiveReachesServerWithWhatItOwesThenItsLeaderCompletesIt() throws Exception {
		// writer2 accepts writer1's friend request on the server, and the friend is also stored
		// locally, so the story invitation below can be made.
		int recommendationId = call("InviteFriend", mWriter1, "toUserId=" + mWriter2 + "&storyId=0").getInt("RecommendationId");
		call("InviteFriendReply", mWriter2, "recommendationId=" + recommendationId + "&accept=1");
		int friendId = (int) mBS.insertFriend(mContext, mWriter2, "writer2", "", true, 0);
		int storyId = StoryReadingActivityTest.story(false, "word", 20, LIVE);
		mBS.changeStoryInvitation(mContext, storyId, friendId, 0, InvitationStatus.Invited, "", true);

		// syncStoryToServer only queues work: the next call must be CreateUpdateStory, tied to the
		// local story through localRefId.
		mBS.syncStoryToServer(mContext, storyId);
		PendingNetworkCall queued = mBS.getNextServerCall(mContext);
		assertTrue(queued.URL.contains("/CreateUpdateStory?") && queued.localRefId == storyId);
		TestSupport.runServerQueue();
		Story story = mBS.getStory(mContext, storyId, 0);
		// After the queue runs, the local lastUpdated equals the server's UpdatedDate converted to
		// milliseconds.
		assertEquals(UtilityFunctions.jsonToUnixTimestamp(serverStory(story.serverStoryId).getString("UpdatedDate")), story.lastUpdated);
		// Then what it owes: the invitation.
		JSONObject invitation = TestSupport.serverState(mServer).getJSONArray("invitations").getJSONObject(0);
		// Both ids are joined into one string, so a single assertion checks that the invitation
		// names the server story and writer2.
		assertEquals(story.serverStoryId + "," + mWriter2, invitation.get("StoryId") + "," + invitation.get("ToUserId"));

		StoryReadingActivity screen = open(StoryReadingActivity.class, storyId);
		// Completing changes the local status at once; the server sees the change only after the
		// next queue run.
		screen.menuItemClicked(screen.findViewById(R.id.llCompleteStoryMenuItem).findViewWithTag("completeStory"));
		answer("Complete Story");
		assertEquals(COMPLETED, mBS.getStory(mContext, storyId, 0).storyStatusId);
		TestSupport.runServerQueue();
		assertEquals(COMPLETED, serverStory(story.serverStoryId).getInt("StoryStatusId"));
	}

	/**
	 * Creates a Live (storyStatusId=1), public, 20-word story directly on the server, with one
	 * entry by its owner. The app knows about it only after a sync.
	 */
	private int serverStoryOf(int ownerUserId, int entriesLimit) throws Exception {
		int serverStoryId = call("CreateUpdateStory", ownerUserId, "storyId=0&title=Night&storyStatusId=1&genreId=8&entriesLimit="
				+ entriesLimit + "&instructions=&entryLengthType=word&entryLengthValue=20&publicView=1").getInt("StoryId");
		call("AddEntry", ownerUserId, "storyId=" + serverStoryId + "&entryContent=it%20was%20dark");
		return serverStoryId;
	}

	private void syncStories() throws Exception {
		// The refresh is followed by a queue run, which these tests need before the local store
		// reflects the server.
		mBS.refreshDataFromServer(mContext, false);
		TestSupport.runServerQueue();
	}

	@Test
	public void storyAtItsLimitCompletesAndResumesOnceTheLimitIsRaised() throws Exception {
		// With a limit of 2 and one entry already there, writer2's entry fills the story and the
		// server marks it Completed on its own.
		int serverStoryId = serverStoryOf(mWriter1, 2);
		syncStories();
		// getStory with local id 0 looks the story up by serverStoryId.
		int storyId = mBS.getStory(mContext, 0, serverStoryId).storyId;
		assertEquals(LIVE, mBS.getStory(mContext, storyId, 0).storyStatusId);
		call("JoinPublicStory", mWriter2, "storyId=" + serverStoryId);
		call("AddEntry", mWriter2, "storyId=" + serverStoryId + "&entryContent=then%20came%20light");
		assertEquals(COMPLETED, serverStory(serverStoryId).getInt("StoryStatusId"));
		syncStories();
		assertEquals(COMPLETED, mBS.getStory(mContext, storyId, 0).storyStatusId);
		NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Syncing the completion must raise a StoryComplete notification.
		assertNotNull(shadowOf(notifications).getNotification(NotificationTypes.StoryComplete.notificationTypeId()));

		StorySettingsDisplayActivity settings = open(StorySettingsDisplayActivity.class, storyId);
		settings.menuItemClicked(settings.findViewById(R.id.tlMenu).findViewWithTag("resumeStory"));
		// Resuming at the limit is refused with a dialog. The edit intent that the settings screen
		// started is replayed into StartStoryActivity, and the limit is raised to 8. After that,
		// resuming succeeds locally, and on the server once the queue runs.
		answer("Max Entries increase required");
		settings.menuItemClicked(settings.findViewById(R.id.tlMenu).findViewWithTag("editSettings"));
		ActivityController<StartStoryActivity> editing = Robolectric.buildActivity(StartStoryActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		mScreens.add(editing);
		((EditText) editing.get().findViewById(R.id.etTotalEntries)).setText("8");
		editing.get().saveStoryConfig(editing.get().findViewById(R.id.btnCreateFirstEntryText));

		settings = open(StorySettingsDisplayActivity.class, storyId);
		settings.menuItemClicked(settings.findViewById(R.id.tlMenu).findViewWithTag("resumeStory"));
		assertEquals(LIVE, mBS.getStory(mContext, storyId, 0).storyStatusId);
		TestSupport.runServerQueue();
		assertEquals(LIVE, serverStory(serverStoryId).getInt("StoryStatusId"));
		assertEquals(8, serverStory(serverStoryId).getInt("EntriesLimit"));
	}

	@Test
	public void playerJoinsPublicStoryThenLeavesItFromTheStoryScreen() throws Exception {
		// writer2 owns the story, so writer1 can join and then leave it.
		int serverStoryId = serverStoryOf(mWriter2, 5);
		// Opening a public story from the library loads it.
		mBS.syncStoryFromServer(mContext, serverStoryId, false, true, null);
		// waitFor is used because loading has not finished when syncStoryFromServer returns; the 1
		// in totalEntries is the owner's entry.
		TestSupport.waitFor("story loaded", () -> mBS.getStory(mContext, 0, serverStoryId).totalEntries == 1);
		int storyId = mBS.getStory(mContext, 0, serverStoryId).storyId;

		StoryReadingActivity screen = open(StoryReadingActivity.class, storyId);
		screen.menuItemClicked(screen.findViewById(R.id.llJoinStoryMenuItem).findViewWithTag("joinStory"));
		answer("Story Joined");
		// The count is read without running the queue, so the join is already on the server by the
		// time its dialog appears.
		assertEquals(2, serverStory(serverStoryId).getInt("StoryParticipantCount"));

		screen = open(StoryReadingActivity.class, storyId);
		screen.menuItemClicked(screen.findViewById(R.id.llLeaveStoryMenuItem).findViewWithTag("leaveStory"));
		answer("Leave Story:");
		// Leaving removes the local story, so the lookup by server id finds storyId 0; the server
		// drops the participant only after the queue runs.
		assertEquals(0, mBS.getStory(mContext, 0, serverStoryId).storyId);
		TestSupport.runServerQueue();
		assertEquals(1, serverStory(serverStoryId).getInt("StoryParticipantCount"));
	}
}
