/*
 * Tests the library's per-story actions (complete, resume, terminate, leave) and
 * StoryFriendsActivity's players screen, with writer1 to writer3 created on a fresh StoryServer as
 * users 1 to 3. Server state is built with call, which runs a server method as a given user, and
 * read back with state. Local state comes from refreshDataFromServer plus runServerQueue, or from
 * stories, friends and participants saved straight through BusinessServices. chooseAction opens
 * the library on a tab, taps the first story and picks a labelled action from the ListDialog;
 * confirm presses the positive button of the StoriesLibraryDialog that follows. setUp turns
 * private story mode on, so the library shows its Terminated tab.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.StoryFriendsActivity.ListItemData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoryServer;

/** J6 library story actions with their dialogs and resume rules; J9 story players. */
@RunWith(RobolectricTestRunner.class)
public class StoryPlayersTest {

	private final BusinessServices mBS = new BusinessServices();
	private Context mContext;
	private StoryServer mServer;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		mServer = TestSupport.startServer();
		mContext = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= 3; i++) {
			TestSupport.createUser(mServer, "writer" + i);
		}
		TestSupport.signIn(1, "writer1");
		mBS.setPublicStoryMode(mContext, false);
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		mServer.stop();
	}

	/**
	 * Runs a server method as userId, who is added to the query by TestSupport.
	 */
	private JSONObject call(String method, int userId, String query) throws Exception {
		return TestSupport.callServer(mServer, method, userId, query);
	}

	/**
	 * One array of the server's recorded state, such as "stories", "friendships" or "invitations".
	 */
	private JSONArray state(String key) throws Exception {
		return TestSupport.serverState(mServer).getJSONArray(key);
	}

	private JSONObject serverStory() throws Exception {
		// Every test that reads it has exactly one server story, so index 0 is the one under test.
		return state("stories").getJSONObject(0);
	}

	/** writer1 and writer2 are connected friends on the server; with limit > 0, writer2 plays in writer1's private story. */
	private int sharedStory(int limit, int entries) throws Exception {
		// On a fresh server recommendation ids count from 1: the friend request is 1 and the story
		// invitation below is 2.
		call("InviteFriend", 1, "toUserId=2&friendName=&email=&storyId=0&inviteComment=");
		call("InviteFriendReply", 2, "recommendationId=1&accept=1&reason=");
		// With limit 0 no story is made, and the one caller that passes 0 ignores the return
		// value.
		int story = 0;
		if (limit > 0) {
			story = call("CreateUpdateStory", 1, "storyId=0&title=Two%20Voices&storyStatusId=1&genreId=0&entriesLimit=" + limit
					+ "&instructions=&entryLengthType=word&entryLengthValue=20&publicView=false").getInt("StoryId");
			call("InviteFriend", 1, "toUserId=2&friendName=&email=&storyId=" + story + "&inviteComment=");
			call("InviteFriendReply", 2, "recommendationId=2&accept=1&reason=");
			for (int i = 0; i < entries; i++) {
				// 1 + i % 2 alternates writers: i=0 is writer1, i=1 writer2, so two entries give
				// one each.
				call("AddEntry", 1 + i % 2, "storyId=" + story + "&entryContent=entry%20number%20" + i + "&previousEntryId=0");
			}
		}
		// Brings the friendship, story and entries down; the local id is then found by server id.
		mBS.refreshDataFromServer(mContext, true);
		TestSupport.runServerQueue();
		return mBS.getStory(mContext, 0, story).storyId;
	}

	/** Picks the action for the first story on that library tab; the library then shows the next dialog. */
	private StoriesLibraryTabActivity chooseAction(int tab, String label) {
		// A new library each call, so it reads the current local data.
		StoriesLibraryTabActivity library = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		TestSupport.idle();
		((TabHost) library.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		TestSupport.idle();
		ListView stories = (ListView) library.findViewById(android.R.id.list);
		// The first story sits at list position 1, with id 1 passed as well.
		stories.performItemClick(stories.getAdapter().getView(1, null, stories), 1, 1);
		TestSupport.idle();
		// The action list of the ListDialog under the "dialog" tag; its items are the labels as
		// strings.
		ListView actions = (ListView) ((ListDialog) library.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
				.findViewById(R.id.list1);
		for (int i = 0; i < actions.getCount(); i++) {
			// Every item with that label is clicked; if none matches, nothing is clicked.
			if (label.equals(actions.getItemAtPosition(i))) {
				actions.performItemClick(null, i, i);
			}
		}
		TestSupport.idle();
		return library;
	}

	/**
	 * The action's follow-up dialog takes the "dialog" tag in the list dialog's place.
	 */
	private void confirm(StoriesLibraryTabActivity library) {
		((StoriesLibraryDialog) library.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
				.findViewById(R.id.btnPositive).performClick();
		TestSupport.idle();
	}

	@Test
	public void completedStoryAtItsLimitResumesThroughDialog12WithHigherMaximum() throws Exception {
		// Two entries on a limit of two put the story at its limit; it is found on tab 1, and
		// Resume asks for a higher Maximum Entries.
		int storyId = sharedStory(2, 2);
		StoriesLibraryTabActivity library = chooseAction(1, "Resume Story");
		assertTrue(((TextView) library.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.tvMessage))
				.getText().toString().contains("increase the Maximum Entries"));
		confirm(library);
		Intent setup = shadowOf(library).getNextStartedActivity();
		assertEquals(StartStoryActivity.class.getName(), setup.getComponent().getClassName());
		assertEquals(storyId, setup.getIntExtra("storyId", 0));
		// The setup screen opens for the same local story with attemptResume set.
		assertTrue(setup.getBooleanExtra("attemptResume", false));

		StartStoryActivity start = Robolectric.buildActivity(StartStoryActivity.class, setup).setup().get();
		((EditText) start.findViewById(R.id.etTotalEntries)).setText("4");
		start.saveStoryConfig(start.findViewById(R.id.btnCreateFirstEntryText));
		assertEquals(1, mBS.getStory(mContext, storyId, 0).storyStatusId);
		TestSupport.runServerQueue();
		assertEquals(1, serverStory().getInt("StoryStatusId"));
		assertEquals(4, serverStory().getInt("EntriesLimit"));
	}

	@Test
	public void ownerCompletesResumesBelowLimitAndTerminatesAfterConfirmation() throws Exception {
		// One entry on a limit of four, below the limit.
		sharedStory(4, 1);
		// Tab 0 holds the Live story; completing it gives status 2 on the server.
		confirm(chooseAction(0, "Complete Story"));
		TestSupport.runServerQueue();
		assertEquals(2, serverStory().getInt("StoryStatusId"));
		// Below its limit a story resumes at once, without dialog 12.
		StoriesLibraryTabActivity library = chooseAction(1, "Resume Story");
		// The library restarts itself instead of showing dialog 12.
		assertEquals(StoriesLibraryTabActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
		TestSupport.runServerQueue();
		assertEquals(1, serverStory().getInt("StoryStatusId"));
		confirm(chooseAction(0, "Terminate Story"));
		TestSupport.runServerQueue();
		// Terminating gives status 3 on the server.
		assertEquals(3, serverStory().getInt("StoryStatusId"));
	}

	@Test
	public void playerLeavesLiveStoryAfterConfirmation() throws Exception {
		// Signed in as writer2 before loading, so the local data is the invited player's.
		TestSupport.signIn(2, "writer2");
		int storyId = sharedStory(4, 1);
		confirm(chooseAction(0, "Leave Story"));
		// Leaving deletes the local copy: the lookup comes back with storyId 0.
		assertEquals(0, mBS.getStory(mContext, storyId, 0).storyId);
		TestSupport.runServerQueue();
		// The server drops writer2, leaving one participant.
		assertEquals(1, serverStory().getInt("StoryParticipantCount"));
	}

	@Test
	public void ownerInvitesTickedFriendAndPrivateStoryGoesLive() throws Exception {
		// Only the friendship is set up; the story is made through the screens below.
		sharedStory(0, 0);
		Intent view = new Intent(mContext, ViewFriendActivity.class)
				.putExtra("friendId", String.valueOf(mBS.getFriendByUserId(mContext, 2).friendId));
		ViewFriendActivity friend = Robolectric.buildActivity(ViewFriendActivity.class, view).setup().get();
		friend.btnStartStoryWithFriend(null);
		StartStoryActivity start = Robolectric.buildActivity(StartStoryActivity.class, shadowOf(friend).getNextStartedActivity()).setup().get();
		((EditText) start.findViewById(R.id.etStoryTitle)).setText("Two Voices");
		start.saveStoryConfig(start.findViewById(R.id.btnCreateFirstEntryText));
		StoryReadingActivity reading = Robolectric.buildActivity(StoryReadingActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((EditText) reading.findViewById(R.id.etNewEntry)).setText("It was a dark night");
		reading.btnSaveEntry(null);

		StoryFriendsActivity players = Robolectric.buildActivity(StoryFriendsActivity.class, shadowOf(reading).getNextStartedActivity()).setup().get();
		// writer2, the only friend, is listed first and ticked already.
		ListItemData writer2 = (ListItemData) players.getListAdapter().getItem(0);
		assertEquals("writer2", writer2.name);
		assertTrue(writer2.selected);
		// selectNone and selectAll change the same ListItemData objects the adapter holds, so
		// writer2 reflects each one.
		players.selectNone(null);
		assertEquals(false, writer2.selected);
		players.selectAll(null);
		players.saveChanges(null);
		// Saving with a ticked friend sends the private story Live.
		assertEquals("\"Two Voices\" going Live", ShadowToast.getTextOfLatestToast());
		TestSupport.runServerQueue();
		assertEquals(1, serverStory().getInt("StoryStatusId"));
		// The invitation is recommendation 2, after the friendship's 1.
		call("InviteFriendReply", 2, "recommendationId=2&accept=1&reason=");
		// Once writer2 accepts, the story has two participants.
		assertEquals(2, serverStory().getInt("StoryParticipantCount"));
	}

	@Test
	public void playerSeesParticipantsAndInvitesNonFriendAsFriend() throws Exception {
		// writer3 reads a Live story owned by writer1, stored only on the device.
		TestSupport.signIn(3, "writer3");
		Story story = new Story();
		story.ownerUserId = 1;
		story.title = "Open Road";
		story.publicView = true;
		story.storyStatusId = 1;
		story.entryLengthType = "word";
		story.sync = "";
		story.storyId = (int) mBS.saveStory(mContext, story);
		// writer1 is writer3's friend; writer2 is not.
		mBS.insertFriend(mContext, 1, "writer1", "", true, 0);
		for (int userId = 1; userId <= 3; userId++) {
			StoryParticipant player = new StoryParticipant();
			player.storyId = story.storyId;
			player.participantUserId = userId;
			player.participantName = "writer" + userId;
			player.sync = "";
			mBS.saveStoryParticipant(mContext, player);
		}
		StoryFriendsActivity players = Robolectric.buildActivity(StoryFriendsActivity.class,
				new Intent(mContext, StoryFriendsActivity.class).putExtra("storyId", story.storyId)).setup().get();
		assertEquals("Players for 'Open Road' (writer1)", ((TextView) players.findViewById(R.id.storyFriendsListBar)).getText().toString());
		// Only players who are not friends are invited, skipping writer3 itself and friend
		// writer1.
		players.sendInvitations(null);
		assertEquals("Invitations Sent", ShadowToast.getTextOfLatestToast());
		TestSupport.runServerQueue();
		// Only writer2, a player who is not a friend, is invited.
		assertEquals(1, state("friendships").length());
		// The one friendship recorded runs from writer3 to writer2.
		assertEquals(3, state("friendships").getJSONObject(0).getInt("FromUserId"));
		assertEquals(2, state("friendships").getJSONObject(0).getInt("ToUserId"));
	}

	@Test
	public void selectAllAndNoneReachRowsOffScreenAndRegisteredRowsShowTheirData() throws Exception {
		Story story = new Story();
		story.ownerUserId = 1;
		story.storyStatusId = 4;
		story.entryLengthType = "word";
		story.sync = "";
		story.storyId = (int) mBS.saveStory(mContext, story);
		// Users 2 to 30 make 29 friend rows, more than a screen shows, so some rows are reached
		// only through the data.
		for (int userId = 2; userId <= 30; userId++) {
			mBS.insertFriend(mContext, userId, "writer" + userId, "", true, 0);
		}
		// writer2 plays another story, so its row is a registered user's.
		StoryParticipant player = new StoryParticipant();
		// storyId + 1 puts writer2 in another story, which makes its row a registered user's.
		player.storyId = story.storyId + 1;
		player.participantUserId = 2;
		player.participantName = "writer2";
		player.sync = "";
		mBS.saveStoryParticipant(mContext, player);
		StoryFriendsActivity players = Robolectric.buildActivity(StoryFriendsActivity.class,
				new Intent(mContext, StoryFriendsActivity.class).putExtra("storyId", story.storyId)).setup().get();
		ListAdapter rows = players.getListAdapter();
		// selectAll must tick rows that were never drawn.
		players.selectAll(null);
		// A view bound to row 1 while ticked, reused below so writer2's row binds into a recycled,
		// ticked view.
		View ticked = rows.getView(1, null, players.getListView());
		for (int i = 0; i < rows.getCount(); i++) {
			assertTrue(((ListItemData) rows.getItem(i)).selected);
		}
		players.selectNone(null);
		for (int i = 0; i < rows.getCount(); i++) {
			if (((ListItemData) rows.getItem(i)).userId == 2) {
				// The reused view must show writer2's unticked state, not the tick left over from
				// row 1.
				assertFalse(((CheckBox) rows.getView(i, ticked, players.getListView()).findViewById(R.id.cbInvite)).isChecked());
			}
		}
	}

	@Test
	public void playerFindsEveryNonFriendPlayerTickedAlsoOffScreen() throws Exception {
		TestSupport.signIn(3, "writer3");
		Story story = new Story();
		story.ownerUserId = 1;
		story.publicView = true;
		story.storyStatusId = 1;
		story.entryLengthType = "word";
		story.sync = "";
		story.storyId = (int) mBS.saveStory(mContext, story);
		// 30 players, users 1 to 30, and no friends stored, so every player but writer3 is a
		// non-friend.
		for (int userId = 1; userId <= 30; userId++) {
			StoryParticipant player = new StoryParticipant();
			player.storyId = story.storyId;
			player.participantUserId = userId;
			player.participantName = "writer" + userId;
			player.sync = "";
			mBS.saveStoryParticipant(mContext, player);
		}
		ListAdapter rows = Robolectric.buildActivity(StoryFriendsActivity.class,
				new Intent(mContext, StoryFriendsActivity.class).putExtra("storyId", story.storyId)).setup().get().getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			ListItemData player = (ListItemData) rows.getItem(i);
			// Every row but writer3's own is ticked from the start, off-screen rows included.
			assertEquals(player.userId != 3, player.selected);
		}
	}

	/** Saves writer1's players screen with the named friend ticked or not (every other row as listed). */
	private void savePlayers(int storyId, String name, boolean ticked) throws Exception {
		StoryFriendsActivity players = Robolectric.buildActivity(StoryFriendsActivity.class,
				new Intent(mContext, StoryFriendsActivity.class).putExtra("storyId", storyId)).setup().get();
		ListView list = players.getListView();
		for (int i = 0; i < players.getListAdapter().getCount(); i++) {
			if (name.equals(((ListItemData) players.getListAdapter().getItem(i)).name)) {
				((CheckBox) players.getListAdapter().getView(i, null, list).findViewById(R.id.cbInvite)).setChecked(ticked);
			}
		}
		players.saveChanges(null);
		// Runs the queue so the server has the change before the caller checks it.
		TestSupport.runServerQueue();
	}

	@Test
	public void ownerWithdrawsOpenInvitationOnServerAndInvitesNoRowWithoutFriend() throws Exception {
		// writer1 befriends writer2 (recommendation 1) and writer3 (recommendation 2).
		for (int user = 2; user <= 3; user++) {
			call("InviteFriend", 1, "toUserId=" + user + "&friendName=&email=&storyId=0&inviteComment=");
			call("InviteFriendReply", user, "recommendationId=" + (user - 1) + "&accept=1&reason=");
		}
		int serverStoryId = call("CreateUpdateStory", 1, "storyId=0&title=Night%20Shift&storyStatusId=1&genreId=0&entriesLimit=9"
				+ "&instructions=&entryLengthType=word&entryLengthValue=20&publicView=false").getInt("StoryId");
		mBS.refreshDataFromServer(mContext, true);
		TestSupport.runServerQueue();
		int storyId = mBS.getStory(mContext, 0, serverStoryId).storyId;
		// writer3 is invited first (recommendation 3), writer2 second (recommendation 4).
		savePlayers(storyId, "writer3", true);
		savePlayers(storyId, "writer2", true);
		// writer2 accepts invitation 4.
		assertEquals("ok", call("InviteFriendReply", 2, "recommendationId=4&accept=1&reason=").getString("Result"));

		// Unticking writer3 withdraws invitation 3 on the server, so accepting it afterwards
		// returns Error.
		savePlayers(storyId, "writer3", false);
		assertTrue(call("InviteFriendReply", 3, "recommendationId=3&accept=1&reason=").has("Error"));
		// Two participants: writer1 and writer2.
		assertEquals(2, serverStory().getInt("StoryParticipantCount"));
		// Only writer2's invitation is active on the device: none was stored for the owner's own row (user 0).
		assertEquals(1, mBS.getActiveStoryInvitationsCount(mContext, storyId));
		assertEquals(null, mBS.getNextServerCall(mContext));
		// The withdrawn invitation stays in the server's record, making two.
		assertEquals(2, state("invitations").length());

		// Unticking writer2, who had accepted, removes writer2 from the players.
		savePlayers(storyId, "writer2", false);
		assertEquals(1, serverStory().getInt("StoryParticipantCount"));
		// Ticking writer2 again adds a third invitation rather than reviving the old one; its
		// status is 1.
		savePlayers(storyId, "writer2", true);
		assertEquals(3, state("invitations").length());
		assertEquals(1, state("invitations").getJSONObject(2).getInt("InvitationStatusId"));
	}
}
