/*
 * Robolectric tests for the home screen PackWrite: its labels, the what's-new dialog, sharing,
 * where each button leads, refresh queuing, and the upgrade-required path. Each test starts a
 * fresh server, creates one writer on it and signs that writer in. upgradeRequired sets the
 * server's flag through an admin URL. The app learns the flag only when its queued server calls
 * run, and story buttons then lead to UpgradeRequiredActivity until the server stops saying so.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.PendingNetworkCall;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoryServer;

/** J2 home: id, version, what's-new, share, header, multi-use button, refresh; J16 upgrade required. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final BusinessServices mBS = new BusinessServices();
	private StoryServer mServer;
	private int mUserId;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		mServer = TestSupport.startServer();
		mUserId = TestSupport.createUser(mServer, "writer1");
		TestSupport.signIn(mUserId, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
		mServer.stop();
	}

	private PackWrite home() {
		// Idles the main looper so work posted during setup, such as the what's-new dialog, has
		// happened before assertions.
		PackWrite home = Robolectric.buildActivity(PackWrite.class).setup().get();
		TestSupport.idle();
		return home;
	}

	private String clickOpens(PackWrite home, int viewId) {
		home.findViewById(viewId).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Null when the click started no activity, as for the logo on home.
		return next == null ? null : next.getComponent().getClassName();
	}

	private void upgradeRequired(boolean value) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + mServer.getPort() + "/admin/upgradeRequired?value=" + value).openStream()) {
			// Reads the whole response so the server has handled the change before the test goes
			// on.
			in.readAllBytes();
		}
	}

	@Test
	public void homeShowsUserAndLeadsToEveryScreen() throws Exception {
		PackWrite home = home();
		assertEquals("Your writer ID: " + mUserId, ((TextView) home.findViewById(R.id.userIDNotifyText)).getText().toString());
		assertEquals("version 1.0", ((TextView) home.findViewById(R.id.tvVersion)).getText().toString());

		// What's new shows until OK is pressed, then not on the next run.
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(whatsNew.isShowing());
		whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Pressing OK stores the acknowledgement that keeps the dialog from showing on later runs.
		assertTrue(mBS.currentVersionAcknowledged(home));

		home.tvShareClicked(null);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text embeds the writer id, wrapped in a chooser intent.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("(my Story Writers ID is " + mUserId + ")"));

		assertEquals(NotificationActivity.class.getName(), clickOpens(home, R.id.notificationButton));
		assertEquals(StoriesLibraryTabActivity.class.getName(), clickOpens(home, R.id.libraryButton));
		assertEquals(FriendsActivity.class.getName(), clickOpens(home, R.id.friendsButton));
		assertEquals(UserProfileActivity.class.getName(), clickOpens(home, R.id.profileButton));
		assertNull(clickOpens(home, R.id.logoImage));
		assertEquals(StartStoryActivity.class.getName(), clickOpens(home, R.id.startStoryHomeButton));
		assertEquals(StoriesLibraryTabActivity.class.getName(), clickOpens(home, R.id.storiesHomeButton));
		// Ads show (no purchase): the multi-use button offers to disable them.
		assertEquals(PurchaseDisableAdsActivity.class.getName(), clickOpens(home, R.id.btMultiUse));

		// The run's sync is done; Refresh queues it again.
		TestSupport.runServerQueue();
		// Nothing is queued after the run, so the call read next must come from Refresh.
		assertNull(mBS.getNextServerCall(home));
		home.findViewById(R.id.tlBottomMenu).findViewWithTag("refreshData").performClick();
		PendingNetworkCall call = mBS.getNextServerCall(home);
		assertEquals("stories", call.URL);

		TestSupport.resetApp();
		PackWrite again = home();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("Tag"));
	}

	@Test
	public void whatsNewViewPublicStoriesOpensPublicLibrary() {
		PackWrite home = home();
		// Set false first so the later assert shows the negative button turned public mode on.
		mBS.setPublicStoryMode(home, false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(StoriesLibraryTabActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mBS.getPublicStoryMode(home));
		assertTrue(mBS.currentVersionAcknowledged(home));
	}

	@Test
	public void upgradeRequiredLeadsToUpgradeScreenUntilServerStopsSayingIt() throws Exception {
		PackWrite first = home();
		// Acknowledged first so no what's-new dialog gets in the way of the clicks.
		mBS.acknowledgeVersion(first);
		upgradeRequired(true);
		// The queued sync carries the server's flag into local settings.
		TestSupport.runServerQueue();
		assertTrue(mBS.getUpgradeRequired(first));

		// The next run: home's story buttons lead to the upgrade screen.
		TestSupport.resetApp();
		PackWrite home = home();
		assertEquals(UpgradeRequiredActivity.class.getName(), clickOpens(home, R.id.startStoryHomeButton));
		assertEquals(UpgradeRequiredActivity.class.getName(), clickOpens(home, R.id.storiesHomeButton));
		// A home made again in the same run (rotation) leads there too.
		assertEquals(UpgradeRequiredActivity.class.getName(), clickOpens(home(), R.id.startStoryHomeButton));
		// Runs the queue so the upgrade screen's own server checks start from an empty queue.
		TestSupport.runServerQueue();

		UpgradeRequiredActivity upgrade = Robolectric.buildActivity(UpgradeRequiredActivity.class).setup().get();
		upgrade.btnUpdateApp_clicked(null);
		Intent store = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=au.com.zalnevio.packwriters", store.getDataString());
		upgrade.findViewById(R.id.logoImage).performClick();
		assertEquals(PackWrite.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
		// The logo opens home without finishing the upgrade screen.
		assertFalse(upgrade.isFinishing());

		// The screen keeps asking the server; once it no longer says so, home opens.
		upgradeRequired(false);
		// Polled, because the screen finishes only when one of its repeated server checks sees the
		// flag cleared.
		TestSupport.waitFor("upgrade screen to finish", upgrade::isFinishing);
		assertEquals(PackWrite.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Upgrade Completed", ShadowToast.getTextOfLatestToast());
		assertFalse(mBS.getUpgradeRequired(upgrade));
	}
}
