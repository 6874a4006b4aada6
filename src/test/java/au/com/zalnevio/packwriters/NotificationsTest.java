/*
 * Robolectric tests for NotificationActivity. Notifications arrive either through
 * PushMessageTest.push or through BusinessServices.createNotification. Each is listed with its
 * type label and colour, and clicking one either marks it read or starts AlertActivity for a
 * result with a requestCode. The tests play the user's answer with receiveResult, then run the
 * server queue and check the server's friendship rows and local data. The header's notification
 * icon stays flagged while unread notifications remain, and the last test drives AlertActivity's
 * dialogs directly.
 */
package au.com.zalnevio.packwriters;

import static au.com.zalnevio.packwriters.PushMessageTest.invite;
import static au.com.zalnevio.packwriters.PushMessageTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.Story;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoryServer;

/** J12: unread notifications are listed in their type's colour, read or answered, and the header icon follows. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final BusinessServices mBS = new BusinessServices();
	private StoryServer server;
	private Context app;
	private int me, w2;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		server = TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// Ids come from the server here instead of being hard-coded.
		me = TestSupport.createUser(server, "writer1");
		w2 = TestSupport.createUser(server, "writer2");
		TestSupport.signIn(me, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		server.stop();
	}

	private NotificationActivity open() {
		// Idles first so pushes and queued work land before the screen reads its list.
		TestSupport.idle();
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		// measure(0, 0) is an unspecified spec; the layout gives the list a 480x800 area so
		// getChildAt returns real rows.
		activity.getListView().measure(0, 0);
		activity.getListView().layout(0, 0, 480, 800);
		return activity;
	}

	/** Clicks the first unread notification; returns the AlertActivity intent it started, or null. */
	private Intent click(NotificationActivity activity) {
		while (shadowOf(activity).getNextStartedActivityForResult() != null);
		// Read notifications drop out of the list, so position 0 is always the first unread one.
		shadowOf(activity.getListView()).performItemClick(0);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	private boolean flagged(Activity activity) {
		ImageButton icon = (ImageButton) activity.findViewById(R.id.notificationButton);
		// Compares the drawable's resource id, the only way the flag shows on the icon.
		return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.notifications_flag;
	}

	/** The friend invitation from that writer as the stand-in keeps it. */
	private JSONObject friendship(int from) throws Exception {
		JSONArray rows = TestSupport.serverState(server).getJSONArray("friendships");
		// No upper bound: when no row matches, getJSONObject throws and the test fails there.
		for (int i = 0; ; i++)
			if (rows.getJSONObject(i).getInt("FromUserId") == from)
				return rows.getJSONObject(i);
	}

	@Test
	public void friendInvitationsAcceptedAndDeclinedThenIconPlain() throws Exception {
		// invite creates the invitation on the server and returns its id, which the push quotes.
		push("type", "friendInvitationNotification", "fromUserId", "" + w2, "fromName", "writer2",
				"recommendationId", "" + invite(server, w2, me, 0, null));
		NotificationActivity activity = open();
		View row = activity.getListView().getChildAt(0);
		assertEquals("Friend Invitation", ((TextView) row.findViewById(R.id.typeName)).getText().toString());
		assertEquals(Color.parseColor("#9FE2BF"), ((TextView) row.findViewById(R.id.typeName)).getCurrentTextColor());
		assertEquals("writer2 would like to be your friend", ((TextView) row.findViewById(R.id.notificationText)).getText().toString());
		assertTrue(flagged(activity));

		Intent alert = click(activity);
		// requestCode 1 is the invitation answer dialog.
		assertEquals(1, alert.getIntExtra("requestCode", -1));
		// The start-up syncs, queued while offline, run before the answer.
		mBS.refreshDataFromServer(app, false);
		// RESULT_OK accepts: the server row becomes status 2 and writer2 becomes an active local
		// friend.
		shadowOf(activity).receiveResult(alert, Activity.RESULT_OK, new Intent());
		TestSupport.runServerQueue();
		assertEquals(2, friendship(w2).getInt("InvitationStatusId"));
		assertEquals("writer2", mBS.getFriendByUserId(app, w2).friendName);
		assertTrue(mBS.getFriendByUserId(app, w2).active);

		int w3 = TestSupport.createUser(server, "writer3");
		push("type", "friendInvitationNotification", "fromUserId", "" + w3, "fromName", "writer3",
				"recommendationId", "" + invite(server, w3, me, 0, null));
		activity = open();
		// RESULT_CANCELED declines with the reason " busy ", which reaches the server trimmed to
		// "busy" with status 3. No friend row is made, the list empties and the icon turns plain.
		shadowOf(activity).receiveResult(click(activity), Activity.RESULT_CANCELED, new Intent().putExtra("reason", " busy "));
		TestSupport.runServerQueue();
		assertEquals(3, friendship(w3).getInt("InvitationStatusId"));
		assertEquals("busy", friendship(w3).getString("Reason"));
		assertEquals(0, mBS.getFriendByUserId(app, w3).friendId);
		assertEquals(0, activity.getListView().getCount());
		assertFalse(flagged(activity));
	}

	@Test
	public void storyInvitationAcceptedBringsStoryAndNewEntryGoesToIt() throws Exception {
		invite(server, w2, me, 0, "1");
		// A server-side story by writer2 with one entry "Once", for the invitation to bring in.
		int sid = TestSupport.callServer(server, "CreateUpdateStory", w2, "storyId=0&title=Tale&storyStatusId=1" + PushMessageTest.STORY).getInt("StoryId");
		TestSupport.callServer(server, "AddEntry", w2, "storyId=" + sid + "&entryContent=Once&previousEntryId=0");
		push("type", "storyInvitationNotification", "fromUserId", "" + w2, "fromName", "writer2",
				"recommendationId", "" + invite(server, w2, me, sid, null), "storyId", "" + sid, "title", "Tale");
		NotificationActivity activity = open();
		Intent alert = click(activity);
		assertEquals(1, alert.getIntExtra("requestCode", -1));
		// Accepting a story invitation shows a toast and queues the story fetch; getStory then
		// finds it by its server id, with its entry.
		shadowOf(activity).receiveResult(alert, Activity.RESULT_OK, new Intent());
		assertEquals("Retrieving Story", ShadowToast.getTextOfLatestToast());
		TestSupport.runServerQueue();
		Story story = mBS.getStory(app, 0, sid);
		assertEquals("Once", mBS.getStoryEntries(app, story.storyId).get(0).entryContent);

		activity = open();
		// Accepting adds a welcome notification whose answer (requestCode 0) opens the settings
		// screen set to go on to reading.
		assertEquals("Welcome to the story 'Tale'", ((TextView) activity.getListView().getChildAt(0).findViewById(R.id.notificationText)).getText().toString());
		alert = click(activity);
		assertEquals(0, alert.getIntExtra("requestCode", -1));
		shadowOf(activity).receiveResult(alert, Activity.RESULT_OK, new Intent());
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertTrue(settings.getBooleanExtra("proceedToReadStory", false));
		StorySettingsDisplayActivity display = Robolectric.buildActivity(StorySettingsDisplayActivity.class, settings).setup().get();
		display.btnReadStory_click(display.findViewById(R.id.btnReadStory));
		assertEquals(story.storyId, shadowOf(display).getNextStartedActivity().getIntExtra("storyId", 0));

		Bundle bundle = new Bundle();
		bundle.putInt("serverStoryId", sid);
		// A NewEntry notification names the story by server id, and answering it opens reading on
		// the local story id.
		mBS.createNotification(app, NotificationTypes.NewEntry, bundle);
		activity = open();
		alert = click(activity);
		assertEquals(0, alert.getIntExtra("requestCode", -1));
		shadowOf(activity).receiveResult(alert, Activity.RESULT_OK, new Intent());
		Intent reading = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoryReadingActivity.class.getName(), reading.getComponent().getClassName());
		assertEquals(story.storyId, reading.getIntExtra("storyId", 0));
		assertFalse(flagged(activity));
	}

	@Test
	public void infoTypesAreMarkedReadAndADeclineReasonIsShown() throws Exception {
		Bundle bundle = new Bundle();
		// FriendAccepted starts no dialog; the click only marks it read, which removes it.
		mBS.createNotification(app, NotificationTypes.FriendAccepted, bundle);
		NotificationActivity activity = open();
		assertNull(click(activity));
		assertEquals(0, activity.getListView().getCount());

		// Upgrade also starts nothing, and instead toasts before opening the store.
		mBS.createNotification(app, NotificationTypes.Upgrade, bundle);
		assertNull(click(open()));
		assertEquals("This will open the Google Play store for app update", ShadowToast.getTextOfLatestToast());

		// The same bundle gains a reason. FriendDeclined's dialog (requestCode 9) carries it, and
		// the notification, the third created, is read.
		bundle.putString("reason", "busy");
		mBS.createNotification(app, NotificationTypes.FriendDeclined, bundle);
		Intent alert = click(open());
		assertEquals(9, alert.getIntExtra("requestCode", -1));
		assertEquals("busy", alert.getStringExtra("reason"));
		assertTrue(mBS.getNotification(app, 3).read);
	}

	@Test
	public void aClickedRowBeyondTheScreenMarksItsOwnNotificationRead() throws Exception {
		Bundle bundle = new Bundle();
		// Thirty rows, more than the 480x800 layout shows, so position 29 has no child view.
		for (int i = 1; i <= 30; i++) {
			bundle.putInt("recommendationId", i);
			mBS.createNotification(app, NotificationTypes.FriendAccepted, bundle);
		}
		ListView list = open().getListView();
		Cursor row = (Cursor) list.getItemAtPosition(29);
		// The id is taken from the cursor, so the check does not depend on list order matching
		// creation order.
		int clicked = row.getInt(row.getColumnIndexOrThrow("notificationId"));
		shadowOf(list).performItemClick(29);
		assertTrue(mBS.getNotification(app, clicked).read);
		// Only the clicked row is removed.
		assertEquals(29, list.getCount());
	}

	@Test
	public void pushAfterAnAnswerRestartsTheOpenScreenOnce() throws Exception {
		ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).setup();
		// Answering a notification leaves the screen for the dialog and comes back to it.
		screen.pause().resume();
		push("type", "friendInvitationNotification", "fromUserId", "" + w2, "fromName", "writer2", "recommendationId", "1");
		assertEquals(NotificationActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		// Exactly one restart is started by the push.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	private AlertActivity alert(int requestCode, int button) {
		AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, new Intent(app, AlertActivity.class)
				.putExtra("requestCode", requestCode).putExtra("reason", "busy")).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For requestCode 1 the dialog's view is the reason field; for 9 the message shows the
		// passed reason.
		if (requestCode == 1)
			((EditText) shadowOf(dialog).getView()).setText("too busy");
		else if (requestCode == 9)
			assertEquals("Reason for declining: busy", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		TestSupport.idle();
		return activity;
	}

	@Test
	public void alertDialogsReturnTheAnswer() {
		// Declining an invitation returns RESULT_CANCELED with the typed reason. Dialog 0's
		// positive button returns RESULT_OK, and dialog 9's positive button opens
		// NotificationActivity.
		AlertActivity invitation = alert(1, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(invitation).getResultCode());
		assertEquals("too busy", shadowOf(invitation).getResultIntent().getStringExtra("reason"));
		assertEquals(Activity.RESULT_OK, shadowOf(alert(0, AlertDialog.BUTTON_POSITIVE)).getResultCode());
		assertEquals(NotificationActivity.class.getName(),
				shadowOf(alert(9, AlertDialog.BUTTON_POSITIVE)).getNextStartedActivity().getComponent().getClassName());
	}
}
