/*
 * Robolectric tests for adding, viewing, editing and removing friends, and for reviewing another
 * writer. Each test drives the activities directly, then checks local data through
 * BusinessServices and the StoryServer's stored state. Calls to the server are queued, and reach
 * the server only when runServerQueue runs, so assertions on the friendships table follow it. The
 * tests hard-code ids 1 and 2 for writer1 and writer2, so they rely on createUser numbering users
 * in creation order. friendship() reads only the first friendships row, so each test creates at
 * most one friendship before using it.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.Friend;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.Shared.StoryStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoryServer;

/** J10 friends (add, view, edit, remove, synced) and J11 reviewing a writer. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private final BusinessServices mBS = new BusinessServices();
	private Context mContext;
	private StoryServer mServer;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		// A fresh server per test; tearDown stops it after leaving the app.
		mServer = TestSupport.startServer();
		mContext = RuntimeEnvironment.getApplication();
		TestSupport.createUser(mServer, "writer1");
		TestSupport.createUser(mServer, "writer2");
		TestSupport.signIn(1, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		mServer.stop();
	}

	private JSONObject friendship() throws Exception {
		// Throws JSONException if no friendship exists yet, so call it only after the queue has
		// run.
		return TestSupport.serverState(mServer).getJSONArray("friendships").getJSONObject(0);
	}

	/**
	 * Fills all four fields, always with the same invite comment, then presses add. Returns the
	 * screen so callers can check isFinishing or retry with changed input.
	 */
	private AddFriendActivity addFriend(String writerId, String name, String email) {
		AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.etAddStoryWriterId)).setText(writerId);
		((EditText) activity.findViewById(R.id.etAddFriendName)).setText(name);
		((EditText) activity.findViewById(R.id.etAddEmail)).setText(email);
		((EditText) activity.findViewById(R.id.etInviteComment)).setText("Write with me");
		// Passing null relies on the handler not using the clicked view.
		activity.addFriendClicked(null);
		return activity;
	}

	/** writer1 invites writer id 2; once writer2 accepts on the server, the synced list shows them connected. */
	private Friend connectWriter2() throws Exception {
		// The screen finishing means the input passed validation and the invitation was queued.
		assertTrue(addFriend("2", "", "").isFinishing());
		TestSupport.runServerQueue();
		// writer2 accepts by calling the server directly, quoting the invitation's
		// RecommendationId, with accept=1.
		TestSupport.callServer(mServer, "InviteFriendReply", "fromUserId=2&deviceID=d&recommendationId="
				+ friendship().getInt("RecommendationId") + "&accept=1&reason=");
		// The refresh is queued, then run, so writer2's friend row reaches local data.
		mBS.refreshDataFromServer(mContext, true);
		TestSupport.runServerQueue();
		return mBS.getFriendByUserId(mContext, 2);
	}

	private ViewFriendActivity viewFriend(int friendId) {
		// The friend id goes as a String extra; an int extra under the same key would not be read
		// as the same value.
		Intent intent = new Intent(mContext, ViewFriendActivity.class).putExtra("friendId", String.valueOf(friendId));
		return Robolectric.buildActivity(ViewFriendActivity.class, intent).setup().get();
	}

	private void clickRemove(ViewFriendActivity activity) {
		// Finds the menu item by its tag anywhere in the window, so no layout position is assumed.
		activity.menuItemClicked(activity.getWindow().getDecorView().findViewWithTag("removeFriend"));
	}

	@Test
	public void friendAddedByWriterIdIsInvitedThenListedConnected() throws Exception {
		// Own id (1) and id 0 are each refused with a toast, and the screen stays open.
		addFriend("1", "", "");
		assertEquals("You have tried to add your own Story Writers ID.", ShadowToast.getTextOfLatestToast());
		addFriend("0", "", "");
		assertEquals("The Story Writers Id must be greater than zero.", ShadowToast.getTextOfLatestToast());

		Friend writer2 = connectWriter2();
		JSONObject invitation = friendship();
		assertEquals(1, invitation.getInt("FromUserId"));
		assertEquals("Write with me", invitation.getString("InviteComment"));
		assertEquals("writer2", writer2.friendName);
		assertTrue(writer2.active);

		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.lvFriends);
		// The row is built straight from the adapter, because Robolectric does not lay the
		// ListView out here.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("writer2", ((TextView) row.findViewById(R.id.tvFriendName)).getText().toString());
		assertEquals("connected", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		Intent view = shadowOf(friends).getNextStartedActivity();
		assertEquals(ViewFriendActivity.class.getName(), view.getComponent().getClassName());
		// The clicked row's friendId travels to ViewFriendActivity as a String extra.
		assertEquals(String.valueOf(writer2.friendId), view.getStringExtra("friendId"));
	}

	@Test
	public void emailInvitationNeedsValidUnusedEmailAndSpamWarningThenContactEditedAndRemoved() throws Exception {
		// An address without "@" fails validation; the fixed address then brings up the spam
		// warning, confirmed with the positive button.
		AddFriendActivity add = addFriend("", "contact3", "contact3-example.com");
		assertEquals("The email address is not valid.", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.etAddEmail)).setText("contact3@example.com");
		add.addFriendClicked(null);
		TestSupport.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(add.isFinishing());
		TestSupport.runServerQueue();
		JSONObject invitation = friendship();
		// An email-only invitation has ToUserId 0 on the server.
		assertEquals(0, invitation.getInt("ToUserId"));
		assertEquals("contact3@example.com", invitation.getString("Email"));

		// The same email under another name is refused, and the message names the existing friend.
		addFriend("", "someone", "contact3@example.com");
		assertEquals("That email address already exists in your friends list under the name contact3.",
				ShadowToast.getTextOfLatestToast());

		// contact3 is the first friend row.
		ViewFriendActivity view = viewFriend(1);
		view.menuItemClicked(view.getWindow().getDecorView().findViewWithTag("editFriend"));
		EditFriendActivity editor = Robolectric.buildActivity(EditFriendActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		((EditText) editor.findViewById(R.id.etAddFriendName)).setText("Contact Three");
		editor.saveClicked(null);
		assertEquals("Contact Three", mBS.getFriend(mContext, 1).friendName);

		clickRemove(view);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// After removal, getFriend returns an object with friendId 0 rather than null.
		assertEquals(0, mBS.getFriend(mContext, 1).friendId);
		TestSupport.runServerQueue();
		assertEquals(4, friendship().getInt("InvitationStatusId"));
	}

	@Test
	public void addAgainAfterCancellingTheSpamWarning() throws Exception {
		AddFriendActivity add = addFriend("", "contact3", "contact3@example.com");
		TestSupport.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		add.addFriendClicked(null);
		assertEquals("That email address already exists in your friends list under the name contact3.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenOpenedWithFriendIdZeroPauses() {
		// Passes if the screen survives opening and pausing with friend id "0"; nothing else is
		// asserted.
		Robolectric.buildActivity(ViewFriendActivity.class, new Intent(mContext, ViewFriendActivity.class)
				.putExtra("friendId", "0")).setup().pause();
	}

	@Test
	public void removalRefusedWhileSharingLivePrivateStoryElseUnfriendedOnServer() throws Exception {
		Friend writer2 = connectWriter2();
		// A live story owned by user 1 with writer2 as a participant, which blocks removal.
		Story story = new Story();
		story.ownerUserId = 1;
		story.title = "Two Voices";
		story.storyStatusId = Integer.valueOf(StoryStatus.Live.toString());
		story.entryLengthType = "word";
		story.sync = "";
		story.storyId = (int) mBS.saveStory(mContext, story);
		StoryParticipant player = new StoryParticipant();
		player.storyId = story.storyId;
		player.participantUserId = 2;
		player.participantName = "writer2";
		player.sync = "";
		mBS.saveStoryParticipant(mContext, player);

		ViewFriendActivity view = viewFriend(writer2.friendId);
		// The warning lists each shared story after " - ", here its title.
		assertTrue(((TextView) view.findViewById(R.id.tvConnectedWarning)).getText().toString().endsWith(" - Two Voices"));
		clickRemove(view);
		assertEquals("You can't remove a friend you're writing a story with.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The refusal leaves the friend row in place.
		assertEquals(writer2.friendId, mBS.getFriend(mContext, writer2.friendId).friendId);

		// Once the story is terminated it no longer blocks, and the same remove path completes.
		story.storyStatusId = Integer.valueOf(StoryStatus.Terminated.toString());
		mBS.saveStory(mContext, story);
		view = viewFriend(writer2.friendId);
		clickRemove(view);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(0, mBS.getFriend(mContext, writer2.friendId).friendId);
		TestSupport.runServerQueue();
		// 4: the friendship was ended (not invited again).
		assertEquals(4, friendship().getInt("InvitationStatusId"));
	}

	@Test
	public void reviewedWriterShowsLatestEntriesAndIsInvitedAsFriend() throws Exception {
		// Stored locally for user 2, so the review screen lists it as that writer's latest entry.
		Entry entry = new Entry();
		entry.storyId = 1;
		entry.userId = 2;
		entry.entryContent = "The wind howled";
		entry.sync = "";
		mBS.insertEntry(mContext, entry);
		ReviewUserActivity review = Robolectric.buildActivity(ReviewUserActivity.class,
				new Intent(mContext, ReviewUserActivity.class).putExtra("userId", 2).putExtra("displayName", "writer2")).setup().pause().resume().get();
		assertEquals("2", ((TextView) review.findViewById(R.id.tvUserId)).getText().toString());
		assertEquals("writer2", ((TextView) review.findViewById(R.id.tvDisplayName)).getText().toString());
		LinearLayout contents = (LinearLayout) review.findViewById(R.id.llUserReviewContents);
		// Id, name, intro and the one entry, however often the screen resumed.
		assertEquals(4, contents.getChildCount());
		// The entry panel is the last child, and its first child holds the entry text.
		LinearLayout panel = (LinearLayout) contents.getChildAt(contents.getChildCount() - 1);
		assertEquals("The wind howled", ((TextView) panel.getChildAt(0)).getText().toString());

		((EditText) review.findViewById(R.id.etInviteComment)).setText("Loved your entry");
		// The invite goes to userId 2 from the intent, with the typed comment, once the queue
		// runs.
		review.btnInviteFriend_clicked(null);
		assertEquals("writer2 has been invited as a Friend", ShadowToast.getTextOfLatestToast());
		TestSupport.runServerQueue();
		assertEquals(2, friendship().getInt("ToUserId"));
		assertEquals("Loved your entry", friendship().getString("InviteComment"));
	}
}
