/*
 * Robolectric tests that StorySettingsDisplayActivity shows a locally stored story's settings and
 * offers its menu only to the owner. Writer 7 is signed in for every test. When the story is full,
 * the resume action explains why it cannot resume and leaves the story Completed, while the edit
 * action starts StartStoryActivity.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.Shared.Entry;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: a story's settings are shown; its owner may edit it, and resume it only below its limit. */
@RunWith(RobolectricTestRunner.class)
public class StorySettingsDisplayActivityTest {

	private final BusinessServices mBS = new BusinessServices();
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.signIn(7, "writer1");
		mContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * Saves a Completed story owned by ownerUserId, with `entries` entries by that owner and none
	 * of them holding a serverEntryId. Passing 7 makes it the signed-in writer's own story.
	 */
	private int completedStory(int ownerUserId, int entries, int entriesLimit) {
		Story story = new Story();
		story.ownerUserId = ownerUserId;
		story.title = "Night Train";
		story.instructions = "";
		story.genreId = 8;
		// The status id is parsed from the enum's toString.
		story.storyStatusId = Integer.valueOf(StoryStatus.Completed.toString());
		story.entriesLimit = entriesLimit;
		story.entryLengthType = "char";
		story.entryLengthValue = 300;
		story.sync = "";
		int storyId = (int) mBS.saveStory(mContext, story);
		for (int i = 0; i < entries; i++) {
			Entry entry = new Entry();
			entry.storyId = storyId;
			entry.userId = ownerUserId;
			entry.entryContent = "entry " + i;
			entry.sync = "";
			mBS.insertEntry(mContext, entry);
		}
		return storyId;
	}

	/**
	 * These controllers are not kept, and the tests never close these screens.
	 */
	private StorySettingsDisplayActivity open(int storyId) {
		Intent intent = new Intent(mContext, StorySettingsDisplayActivity.class).putExtra("storyId", storyId);
		return Robolectric.buildActivity(StorySettingsDisplayActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
	}

	@Test
	public void ownerSeesSettingsEditsAndIsToldToRaiseLimitBeforeResuming() {
		// 3 entries at a limit of 3 makes the story full, which is why resuming is refused below.
		Intent intent = new Intent(mContext, StorySettingsDisplayActivity.class).putExtra("storyId", completedStory(7, 3, 3));
		// Left and come back to.
		StorySettingsDisplayActivity activity = Robolectric.buildActivity(StorySettingsDisplayActivity.class, intent).setup().pause().resume().get();
		assertEquals("Night Train", ((TextView) activity.findViewById(R.id.tvStoryTitle)).getText().toString());
		// Genre id 8 shows as "Mystery", empty instructions as "none", and char with 300 as "300
		// characters".
		assertEquals("Mystery", ((TextView) activity.findViewById(R.id.tvGenre)).getText().toString());
		assertEquals("none", ((TextView) activity.findViewById(R.id.tvInstructions)).getText().toString());
		assertEquals("300 characters", ((TextView) activity.findViewById(R.id.tvEntryMaxValueAndType)).getText().toString());
		assertEquals("3", ((TextView) activity.findViewById(R.id.tvEntriesLodged)).getText().toString());
		assertEquals("Story Settings (Status: Completed)", ((TextView) activity.findViewById(R.id.storySettingsDisplayBar)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llResumeStory).getVisibility());

		activity.menuItemClicked(activity.findViewById(R.id.tlMenu).findViewWithTag("resumeStory"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog gives the reason, and the story's status stays Completed.
		assertEquals("To resume this story you need to increase the Maximum Entries.",
				shadowOf(dialog).getMessage().toString());
		assertEquals(Integer.valueOf(StoryStatus.Completed.toString()).intValue(), mBS.getStory(mContext, activity.getIntent().getIntExtra("storyId", 0), 0).storyStatusId);

		activity.menuItemClicked(activity.findViewById(R.id.tlMenu).findViewWithTag("editSettings"));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartStoryActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent must carry saveAndFinish set to true.
		assertTrue(edit.getBooleanExtra("saveAndFinish", false));
	}

	@Test
	public void aStoryNoLongerStoredClosesTheScreen() {
		// No story with id 99 was saved in this test, so the screen shows a toast and finishes.
		StorySettingsDisplayActivity activity = open(99);
		assertTrue(activity.isFinishing());
		assertEquals("This story couldn't be loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherPlayersGetNoMenu() {
		// Owner 9 is not the signed-in writer 7, so the menu is GONE and the read button
		// INVISIBLE.
		StorySettingsDisplayActivity activity = open(completedStory(9, 1, 3));
		assertEquals(View.GONE, activity.findViewById(R.id.tlMenu).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnReadStory).getVisibility());
	}
}
