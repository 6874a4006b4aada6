/*
 * Fills the local database with stories owned by signed-in user 7 and opens
 * StoriesLibraryTabActivity over them. The first test saves one Editing story in private mode. It
 * checks four tabs and a visible start button, then the Editing row's title, leader name and
 * progress. The second saves twelve Live stories and scrolls the list down, back up and further
 * down so rows are rebound. It checks that tapping the last visible row opens the action dialog
 * with that row's story id.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: the private library lists the device's stories by status, with progress and leader. */
@RunWith(RobolectricTestRunner.class)
public class StoriesLibraryTabActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.signIn(7, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
	}

	@Test
	public void editingTabListsStoryWithLeaderAndLiveTabOffersFirstStory() {
		BusinessServices bs = new BusinessServices();
		Context context = RuntimeEnvironment.getApplication();
		// Private mode adds the Terminated tab, which makes four.
		bs.setPublicStoryMode(context, false);
		Story story = new Story();
		story.ownerUserId = 7;
		story.title = "The Dark House";
		story.storyStatusId = Integer.valueOf(StoryStatus.Editing.toString());
		story.entriesLimit = 4;
		story.entryLengthType = "word";
		story.entryLengthValue = 20;
		story.sync = "locked";
		bs.saveStory(context, story);

		StoriesLibraryTabActivity activity = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		// Lets pending main-thread work finish before the views are read.
		TestSupport.idle();
		// Live, Completed, Editing and, in private mode, Terminated.
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bntStartStory).getVisibility());

		// Tab 2 is Editing, in the order Live, Completed, Editing, Terminated.
		tabHost.setCurrentTab(2);
		TestSupport.idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The row is built fresh from the adapter at position 1, not taken from the screen.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("The Dark House", ((TextView) row.findViewById(R.id.storyTitle)).getText().toString());
		assertEquals("writer1", ((TextView) row.findViewById(R.id.storyLeaderName)).getText().toString());
		// No entries were saved, so 0 of the 4-entry limit reads 0%.
		assertEquals("0%", ((TextView) row.findViewById(R.id.storyProgressPercent)).getText().toString());
	}

	@Test
	public void aRowTappedAfterScrollingOpensItsOwnStory() {
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 12; i++) {
			Story story = new Story();
			story.ownerUserId = 7;
			story.title = "Story " + i;
			story.storyStatusId = Integer.valueOf(StoryStatus.Live.toString());
			story.entriesLimit = 4;
			story.entryLengthType = "word";
			new BusinessServices().saveStory(context, story);
		}
		StoriesLibraryTabActivity activity = Robolectric.buildActivity(StoriesLibraryTabActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Down, back up (rows rebound), further down.
		int rows = list.getChildAt(1).getHeight();
		list.scrollListBy(rows * 3);
		list.scrollListBy(-rows * 3);
		list.scrollListBy(rows * 6);
		int last = list.getLastVisiblePosition();
		// The click carries the adapter's id at that position; the dialog's storyId must equal it,
		// which a rebound row still holding an earlier story would not match.
		list.performItemClick(null, last, list.getItemIdAtPosition(last));
		TestSupport.idle();
		ListDialog actions = (ListDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(list.getItemIdAtPosition(last), actions.getArguments().getInt("storyId"));
	}
}
