/*
 * Robolectric tests that check StoryReadingActivity enforces each story's entry rules, sends
 * entries to a StoryServer and shows other players' entries. Stories and entries are built in the
 * local store through BusinessServices. Screens are opened through ActivityControllers, which are
 * kept in mScreens so tearDown can destroy them. Tests drive a screen by calling its click
 * handlers directly, then read the result from the flattened text of `shown`, from toasts, from
 * dialogs and from started intents. The server tests start a StoryServer, push queued calls with
 * TestSupport.runServerQueue and query the server with `call`. The static helpers here are also
 * used by StoryServerSyncTest.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.InvitationStatus;
import au.com.zalnevio.packwriters.Shared.Story;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoryServer;

/** J5: entries follow the story's rules, reach the server, and other players' entries arrive. */
@RunWith(RobolectricTestRunner.class)
public class StoryReadingActivityTest {

	/**
	 * Status ids compared with storyStatusId on local stories and with StoryStatusId in server
	 * replies.
	 */
	static final int LIVE = 1, COMPLETED = 2, EDITING = 4;
	private final BusinessServices mBS = new BusinessServices();
	/**
	 * Every controller opened through open() is kept here so tearDown can close it; tests that
	 * need a fresh screen call closeAll themselves first.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<>();
	private Context mContext;
	/**
	 * Only the server tests set this, and tearDown stops it only when it was set.
	 */
	private StoryServer mServer;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		closeAll(mScreens); // ends their pending-entry retry tasks
		if (mServer != null)
			mServer.stop();
	}

	/**
	 * Takes each screen through pause, stop and destroy in lifecycle order, then empties the list
	 * so a second call does nothing.
	 */
	static void closeAll(List<ActivityController<?>> screens) {
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		screens.clear();
	}

	/**
	 * setup() runs create, start and resume, so the returned screen has already drawn the story;
	 * "new" and "read" are the two modes these tests pass.
	 */
	static <T extends Activity> T open(List<ActivityController<?>> screens, Class<T> type, int storyId, String mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("storyId", storyId).putExtra("mode", mode);
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/**
	 * Gives exactly n space-separated words, for example words(3) is "once upon upon"; n must be
	 * at least 1, because repeat throws on a negative count.
	 */
	static String words(int n) {
		return "once" + " upon".repeat(n - 1);
	}

	/** A story of the signed-in writer, 5 entries at most, as StartStoryActivity saves one. */
	static int story(boolean publicView, String lengthType, int lengthValue, int status) {
		Story story = new Story();
		story.ownerUserId = BusinessServices.getUserId(RuntimeEnvironment.getApplication());
		story.title = "The Dark House";
		story.instructions = "";
		story.genreId = 6;
		story.storyStatusId = status;
		story.entriesLimit = 5;
		story.entryLengthType = lengthType;
		story.entryLengthValue = lengthValue;
		story.publicView = publicView;
		story.sync = "locked";
		// saveStory returns the new row id as a long; it is cast to int because the intents and
		// getStory take int ids.
		return (int) new BusinessServices().saveStory(RuntimeEnvironment.getApplication(), story);
	}

	/** The visible text under the view, each piece ended by "|". */
	static String shown(View view) {
		// A hidden view hides all of its children too, so both INVISIBLE and GONE give "".
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// EditText and Button are TextViews, so typed drafts and button labels appear in the
		// result; a view that is neither a TextView nor a ViewGroup adds nothing. A visible layout
		// holding TextViews "a" and "b" gives "a|b|".
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text.append(shown(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	/** Waits for the dialog with that title and presses its positive button. */
	static void answer(String title) throws Exception {
		// Matching the title, not just any dialog, keeps an older dialog's button from being
		// pressed; String.valueOf allows for a null title. TestSupport.idle follows so the click's
		// effects are in place before the caller asserts.
		TestSupport.waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/**
	 * Puts the text in the entry box and calls btnSaveEntry with the save button as its view.
	 */
	private static void save(StoryReadingActivity screen, String text) {
		((EditText) screen.findViewById(R.id.etNewEntry)).setText(text);
		screen.btnSaveEntry(screen.findViewById(R.id.btnSaveEntry));
	}

	private StoryReadingActivity open(int storyId, String mode) {
		return open(mScreens, StoryReadingActivity.class, storyId, mode);
	}

	@Test
	public void entriesMustFitTheLengthLimitAndTakeTurns() {
		TestSupport.signIn(7, "writer1");
		int storyId = story(true, "word", 20, EDITING);
		StoryReadingActivity screen = open(storyId, "new");
		save(screen, "hi");
		assertEquals("Minimum words for an entry is 3", ShadowToast.getTextOfLatestToast());
		save(screen, words(25));
		assertEquals("You have entered too many words.", ShadowToast.getTextOfLatestToast());
		save(screen, words(10));
		assertEquals("Entry Saved and Story went Live", ShadowToast.getTextOfLatestToast());
		assertEquals(LIVE, mBS.getStory(mContext, storyId, 0).storyStatusId);
		assertEquals("read", shadowOf(screen).getNextStartedActivity().getStringExtra("mode"));

		// Its own entry is last: no second one is offered.
		screen = open(storyId, "read");
		// The entry has no serverEntryId yet, so it carries the PENDING label; "(1 of 1)" counts
		// the one stored entry.
		assertEquals("PENDING:|Entry by writer1 (1 of 1)|" + words(10) + "|", shown(screen.findViewById(R.id.llContentLayout)));
		assertEquals("You can create a new entry after another player submits one|", shown(screen.findViewById(R.id.tvSummaryOrEntryPrompt)));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSaveEntry).getVisibility());

		// Characters (15 at least); a private story without players stays Editing and its writer is sent to invite some.
		int privateId = story(false, "char", 40, EDITING);
		screen = open(privateId, "new");
		// "fourteen chars" is 14 characters; "fifteen chars!!" is 15, exactly the minimum.
		save(screen, "fourteen chars");
		assertEquals("Minimum characters for an entry is 15", ShadowToast.getTextOfLatestToast());
		save(screen, "fifteen chars!!");
		// With nobody invited, StoryFriendsActivity is started instead of read mode.
		assertEquals(StoryFriendsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(EDITING, mBS.getStory(mContext, privateId, 0).storyStatusId);
	}

	/** An entry the server has accepted, by that writer. */
	private void entry(int storyId, int userId, int serverEntryId) {
		Entry entry = new Entry();
		entry.storyId = storyId;
		entry.userId = userId;
		// Setting serverEntryId marks the entry as already on the server, unlike entries saved
		// through the screen.
		entry.serverEntryId = serverEntryId;
		entry.entryContent = "entry " + serverEntryId;
		mBS.insertEntry(mContext, entry);
	}

	@Test
	public void aLiveStoryAtItsLimitTakesNoMoreEntries() {
		TestSupport.signIn(7, "writer1");
		int storyId = story(false, "word", 20, LIVE);
		for (int i = 1; i <= 5; i++)
			entry(storyId, i % 2 == 0 ? 7 : 8, i); // the fifth by another writer
		StoryReadingActivity screen = open(storyId, "read");
		assertEquals("Story has reached its maximum entries|", shown(screen.findViewById(R.id.tvSummaryOrEntryPrompt)));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSaveEntry).getVisibility());
	}

	@Test
	public void aReloadKeepsTheTypedTextAndTheScreenRedrawsOnReturn() {
		TestSupport.signIn(7, "writer1");
		int storyId = story(false, "word", 20, LIVE);
		StoryReadingActivity screen = open(storyId, "read");
		((EditText) screen.findViewById(R.id.etNewEntry)).setText("my draft so far");
		screen.menuItemClicked(screen.findViewById(R.id.llRefreshMenuItem).findViewWithTag("refreshData"));
		assertEquals("my draft so far", ((EditText) screen.findViewById(R.id.etNewEntry)).getText().toString());
		// Left; another writer's entry arrives meanwhile.
		mScreens.get(0).pause().stop();
		entry(storyId, 8, 1);
		mScreens.get(0).start().resume();
		assertTrue(shown(screen.findViewById(R.id.llContentLayout)).endsWith("(1 of 1)| +Friend|entry 1|"));
	}

	/** A call to the stand-in by another writer (or, fromUserId 0, by none). */
	static JSONObject call(StoryServer server, String method, int fromUserId, String query) throws Exception {
		JSONObject reply = TestSupport.callServer(server, method, fromUserId, query);
		// The reply text is the failure message, so a server error shows its body.
		assertFalse(reply.toString(), reply.has("Error"));
		return reply;
	}


	/**
	 * The writer joins the public story, then adds "and then <userId>"; %20 is a URL-encoded
	 * space.
	 */
	private void joinAndWrite(int userId, int serverStoryId) throws Exception {
		call(mServer, "JoinPublicStory", userId, "storyId=" + serverStoryId);
		call(mServer, "AddEntry", userId, "storyId=" + serverStoryId + "&entryContent=and%20then%20" + userId);
	}

	@Test
	public void entryReachesServerAndOtherPlayersEntriesArrive() throws Exception {
		mServer = TestSupport.startServer();
		int writer1 = TestSupport.createUser(mServer, "writer1"), writer2 = TestSupport.createUser(mServer, "writer2"), writer3 = TestSupport.createUser(mServer, "writer3");
		TestSupport.signIn(writer1, "writer1");
		int storyId = story(true, "word", 20, EDITING);
		String text = "fish & chips + peas = café ’";
		save(open(storyId, "new"), text);
		// The "new" screen is closed before reopening in read mode, so only one screen is alive
		// while the queue runs.
		closeAll(mScreens);
		StoryReadingActivity screen = open(storyId, "read");

		// Two queue runs are needed. The first must give the story a serverStoryId, and AddEntry
		// is only queued after that; waitFor sees it queued before the second run sends it.
		TestSupport.runServerQueue();
		int serverStoryId = mBS.getStory(mContext, storyId, 0).serverStoryId;
		assertTrue(serverStoryId > 0);
		TestSupport.waitFor("AddEntry queued", () -> mBS.getNextServerCall(mContext) != null);
		TestSupport.runServerQueue();
		JSONObject entry = call(mServer, "GetEntries", writer1, "storyId=" + serverStoryId).getJSONArray("Entries").getJSONObject(0);
		assertEquals(text, entry.getString("EntryContent"));
		assertEquals(writer1, entry.getInt("UserId"));

		// The next sync (a push or the next start) gives the entry its server id and drops the label.
		mBS.refreshDataFromServer(mContext, true);
		TestSupport.runServerQueue();
		TestSupport.waitFor("PENDING gone", () -> !shown(screen.findViewById(R.id.llContentLayout)).contains("PENDING:"));
		// The local entry must end up with the EntryId the server gave it.
		assertEquals(entry.getInt("EntryId"), mBS.getStoryEntries(mContext, storyId).get(0).serverEntryId);
		closeAll(mScreens);

		StoryReadingActivity reopened = open(storyId, "read");
		// The reopened screen shows writer2's entry only after its refresh menu item. The prompt
		// becomes "Add entry:" because the last entry is no longer writer1's.
		joinAndWrite(writer2, serverStoryId);
		reopened.menuItemClicked(reopened.findViewById(R.id.llRefreshMenuItem).findViewWithTag("refreshData"));
		TestSupport.waitFor("writer2's entry", () -> shown(reopened.findViewById(R.id.llContentLayout))
				.endsWith("Entry by writer2 (2 of 2)| +Friend|and then " + writer2 + "|"));
		assertEquals("Add entry:|", shown(reopened.findViewById(R.id.tvSummaryOrEntryPrompt)));

		// A newer entry arriving while writing blocks the save and reloads the story; the draft is kept.
		((EditText) reopened.findViewById(R.id.etNewEntry)).setText("my draft so far");
		joinAndWrite(writer3, serverStoryId);
		mBS.refreshDataFromServer(mContext, false);
		TestSupport.runServerQueue();
		// The disabled save button shows the arrival was noticed. Accepting the dialog restarts
		// the screen in "new" mode, and closing the screens stores the draft in unsubmittedEntry.
		TestSupport.waitFor("save blocked", () -> !reopened.findViewById(R.id.btnSaveEntry).isEnabled());
		answer("New Entry Arrival");
		assertEquals("new", shadowOf(reopened).getNextStartedActivity().getStringExtra("mode"));
		closeAll(mScreens);
		assertEquals("my draft so far", mBS.getStory(mContext, storyId, 0).unsubmittedEntry);
	}

	@Test
	public void screensOpenedBeforeTheServerIdRefreshAndCompleteThatStory() throws Exception {
		mServer = TestSupport.startServer();
		int writer1 = TestSupport.createUser(mServer, "writer1"), writer2 = TestSupport.createUser(mServer, "writer2");
		TestSupport.signIn(writer1, "writer1");
		// writer2 accepts writer1's friend request, recommendation 1, before the story exists.
		call(mServer, "InviteFriend", writer1, "toUserId=" + writer2 + "&friendName=&email=&storyId=0&inviteComment=");
		call(mServer, "InviteFriendReply", writer2, "recommendationId=1&accept=1&reason=");
		int storyId = story(false, "word", 20, EDITING);
		// The row id from insertFriend becomes the friend id of a local invitation marked Invited.
		mBS.changeStoryInvitation(mContext, storyId, (int) mBS.insertFriend(mContext, writer2, "writer2", "", true, 0), 0,
				InvitationStatus.Invited, "", true);
		save(open(storyId, "new"), words(10));
		StoryReadingActivity screen = open(storyId, "read"), other = open(storyId, "read");
		TestSupport.runServerQueue();
		TestSupport.waitFor("AddEntry queued", () -> mBS.getNextServerCall(mContext) != null);
		TestSupport.runServerQueue();
		int serverStoryId = mBS.getStory(mContext, storyId, 0).serverStoryId;
		// Accepts recommendation 2, the story invitation sent by the queue runs, so that writer2
		// may add an entry.
		call(mServer, "InviteFriendReply", writer2, "recommendationId=2&accept=1&reason=");
		mBS.refreshDataFromServer(mContext, true);
		TestSupport.runServerQueue();
		TestSupport.waitFor("PENDING gone", () -> !shown(screen.findViewById(R.id.llContentLayout)).contains("PENDING:"));

		call(mServer, "AddEntry", writer2, "storyId=" + serverStoryId + "&entryContent=and%20then%20" + writer2);
		screen.menuItemClicked(screen.findViewById(R.id.llRefreshMenuItem).findViewWithTag("refreshData"));
		// equals rather than endsWith: the content must have no PENDING label, and no +Friend
		// label now that writer2 is a friend.
		TestSupport.waitFor("writer2's entry", () -> shown(screen.findViewById(R.id.llContentLayout)).equals("Entry by writer1 (1 of 2)|"
				+ words(10) + "|Entry by writer2 (2 of 2)|and then " + writer2 + "|"));
		assertEquals("", ((EditText) screen.findViewById(R.id.etNewEntry)).getText().toString());
		assertEquals(serverStoryId, mBS.getStory(mContext, storyId, 0).serverStoryId);
		mBS.refreshDataFromServer(mContext, false);
		TestSupport.runServerQueue();
		// After a full refresh only one story is stored locally, so the server's copy was matched
		// to the existing row.
		assertEquals(1, mBS.getStoryCount(mContext));

		other.menuItemClicked(other.findViewById(R.id.llCompleteStoryMenuItem).findViewWithTag("completeStory"));
		answer("Complete Story");
		TestSupport.runServerQueue();
		// The server lists one story, Completed and with both entries, so the older screen's
		// completion reached that same story.
		JSONObject servers = TestSupport.serverState(mServer);
		assertEquals(1, servers.getJSONArray("stories").length());
		assertEquals(COMPLETED, servers.getJSONArray("stories").getJSONObject(0).getInt("StoryStatusId"));
		assertEquals(2, servers.getJSONArray("stories").getJSONObject(0).getInt("StoryEntryCount"));
	}
}
