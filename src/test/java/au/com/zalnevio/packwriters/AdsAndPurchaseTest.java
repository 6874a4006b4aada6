/*
 * Robolectric tests for three ad features. Ads on the story reading screen take turns between an
 * AdView banner and an interstitial dialog. The start-up purchase check reads the store's owned
 * items to set the app-wide AdsDisabled state and the home screen's multi-use button. The
 * disable-ads screen turns each buy result code into its message. Every test signs in user 7, and
 * store behaviour comes from a StoreBillingStandIn bound through Robolectric's service binding.
 * Ads checks run as AsyncTasks, so checksDone is called before any assertion on their outcome.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.zalnevio.packwriters.Shared.AdsDisabled;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;

import com.android.vending.billing.StoreBillingStandIn;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J15: ads on the story screen, the start-up purchase check and the disable-ads purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		// User 7 matches the owner id of every story openStory saves.
		TestSupport.signIn(7, "writer1");
		mApp = RuntimeEnvironment.getApplication();
		// No what's-new dialog on home here: the only dialog is an interstitial.
		new BusinessServices().acknowledgeVersion(mApp);
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
	}

	/** The device's store, as the host hands it to the app's bind of the billing service. */
	private void installStore(StoreBillingStandIn store) {
		// Action and package must match the app's bind intent, or Robolectric hands back no
		// service. The paid case below calls this a second time for the same intent to swap in a
		// different store.
		Intent bind = new Intent(StoreBillingStandIn.BIND_ACTION).setPackage(StoreBillingStandIn.STORE_PACKAGE);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(StoreBillingStandIn.STORE_PACKAGE, "InAppBillingService"), store);
	}

	/** AsyncTasks run one at a time: once this one is done, so are the ads checks started before it. */
	private void checksDone() throws Exception {
		// The empty body means this task holds the executor for no time, so its wait measures only
		// the tasks queued ahead of it.
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		TestSupport.waitFor("ads check", () -> after.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Saves a new local story on each call and opens the reading screen for it, so each call is a
	 * fresh visit for the ads rotation. storyStatusId is parsed from the enum's toString, which
	 * must therefore be a number.
	 */
	private StoryReadingActivity openStory() {
		Story story = new Story();
		story.ownerUserId = 7;
		story.title = "Ad Break";
		story.instructions = "";
		story.storyStatusId = Integer.valueOf(StoryStatus.Editing.toString());
		story.entriesLimit = 5;
		story.entryLengthType = "word";
		story.entryLengthValue = 20;
		story.sync = "locked";
		int storyId = (int) new BusinessServices().saveStory(mApp, story);
		Intent intent = new Intent(mApp, StoryReadingActivity.class).putExtra("storyId", storyId).putExtra("mode", "read");
		return Robolectric.buildActivity(StoryReadingActivity.class, intent).setup().get();
	}

	/**
	 * Counts only direct AdView children of the story layout, so a banner nested deeper would not
	 * be counted.
	 */
	private int adViews(Activity activity) {
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.llStoryReading);
		int count = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof AdView)
				count++;
		return count;
	}

	@Test
	public void storyScreenTakesTurnsBetweenBannerAndInterstitial() {
		StoryReadingActivity first = openStory();
		assertEquals(1, adViews(first));
		// The toast text comes from the banner's load callback, so it shows the ad loaded and not
		// merely that the view was added.
		assertEquals("onAdLoaded()", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The second opening replaces the banner with a dialog, and the third opening returns to
		// the banner, so the turn is kept across activities.
		StoryReadingActivity second = openStory();
		assertEquals(0, adViews(second));
		AlertDialog interstitial = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(interstitial.isShowing());
		assertEquals("Advertisement", shadowOf(interstitial).getTitle());

		assertEquals(1, adViews(openStory()));
	}

	@Test
	public void startUpCheckAsksTheStoreUnpaidKeepsAdsPaidDisablesThem() throws Exception {
		installStore(new StoreBillingStandIn(mApp));
		// Drains any checks already queued, so the explicit check below starts from a settled
		// state.
		checksDone();

		PackWrite home = Robolectric.buildActivity(PackWrite.class).setup().get();
		// Started by hand after home exists, so the result reaches a live home screen and changes
		// its button tag.
		VisibleActivityApplication.initiateAdsDisabledCheck();
		checksDone();
		assertEquals(AdsDisabled.AdsActive, VisibleActivityApplication.getAdsDisabled());
		// Tag "ads" marks the button as the disable-ads offer.
		assertEquals("ads", home.findViewById(R.id.btMultiUse).getTag());

		// Paid, set by the test alone: the store reports the disable-ads product owned.
		installStore(new StoreBillingStandIn(mApp) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
				// Overrides only the owned-items list; the rest of the bundle is the parent's.
				owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("disableads01")));
				return owned;
			}
		});
		VisibleActivityApplication.initiateAdsDisabledCheck();
		checksDone();
		assertEquals(AdsDisabled.AdsDisabled, VisibleActivityApplication.getAdsDisabled());
		// The visible home updates its tag after the check finishes, which may be later than
		// checksDone returns, so the tag is polled.
		TestSupport.waitFor("friends link", () -> "friends".equals(home.findViewById(R.id.btMultiUse).getTag()));

		// A home built while ads are disabled reads the state on creation: the version label gains
		// a suffix and the button becomes Friends.
		PackWrite again = Robolectric.buildActivity(PackWrite.class).setup().get();
		assertEquals("version 1.0 (Ads Disabled)", ((TextView) again.findViewById(R.id.tvVersion)).getText().toString());
		Button multiUse = (Button) again.findViewById(R.id.btMultiUse);
		assertEquals("Friends", multiUse.getText().toString());
		multiUse.performClick();
		assertEquals(FriendsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		StoryReadingActivity story = openStory();
		assertEquals(0, adViews(story));
		// Passes only because no dialog was shown earlier in this test, setUp having acknowledged
		// the version.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buyingIsRefusedAndTheScreenSaysSo() {
		installStore(new StoreBillingStandIn(mApp));
		PurchaseDisableAdsActivity purchase = Robolectric.buildActivity(PurchaseDisableAdsActivity.class).setup().get();
		TestSupport.idle();
		purchase.findViewById(R.id.btDisableAds).performClick();

		// The host runs the store's buy screen and hands its result back.
		Intent buy = shadowOf(mApp).getNextStartedActivity();
		// Only create is run, and the result is read right after, so the buy screen must set its
		// result while it is created.
		Activity buyScreen = Robolectric.buildActivity(StoreBillingStandIn.BuyScreen.class, buy).create().get();
		purchase.onActivityResult(1001, shadowOf(buyScreen).getResultCode(), shadowOf(buyScreen).getResultIntent());

		TextView result = (TextView) purchase.findViewById(R.id.tvResultText);
		assertEquals(View.VISIBLE, result.getVisibility());
		// The refused buy leaves the button visible and the state unchanged, and a new home still
		// offers "Disable Ads".
		assertEquals("Google Play Store purchase not completed.", result.getText().toString());
		assertEquals(View.VISIBLE, purchase.findViewById(R.id.btDisableAds).getVisibility());
		assertNotEquals(AdsDisabled.AdsDisabled, VisibleActivityApplication.getAdsDisabled());
		PackWrite home = Robolectric.buildActivity(PackWrite.class).setup().get();
		assertEquals("Disable Ads", ((Button) home.findViewById(R.id.btMultiUse)).getText().toString());

		// Other result codes, as the screen reads them.
		purchase.onActivityResult(1001, 1, new Intent());
		assertEquals("Error: User Cancelled", result.getText().toString());
		purchase.onActivityResult(1001, 7, new Intent());
		assertEquals("Our records show that you have already disabled ads.", result.getText().toString());
		assertEquals(View.GONE, purchase.findViewById(R.id.btDisableAds).getVisibility());
		assertEquals(AdsDisabled.AdsDisabled, VisibleActivityApplication.getAdsDisabled());
	}
}
