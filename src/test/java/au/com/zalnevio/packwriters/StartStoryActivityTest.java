/*
 * Drives StartStoryActivity as signed-in user 7, without a server. A first save, with a too-short
 * title and an out-of-range entry count, shows both errors in one toast and opens nothing. A valid
 * save stores the story locally and opens StoryReadingActivity in "new" mode with the story's
 * local id. The saved fields are read back through BusinessServices, and the server-call queue is
 * checked empty.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import au.com.zalnevio.packwriters.Shared.Genre;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4: a new story is checked, saved locally in Editing (locked) and opened for its first entry. */
@RunWith(RobolectricTestRunner.class)
public class StartStoryActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		// User 7 becomes the owner asserted below.
		TestSupport.signIn(7, "writer1");
	}

	@After
	public void tearDown() {
		TestSupport.leaveApp();
	}

	@Test
	public void newStorySavedInEditingThenOpenedForFirstEntry() {
		StartStoryActivity activity = Robolectric.buildActivity(StartStoryActivity.class).setup().get();
		// No friends yet, so the story must be public.
		assertTrue(((CheckBox) activity.findViewById(R.id.cbPublicViewable)).isChecked());
		Button next = (Button) activity.findViewById(R.id.btnCreateFirstEntryText);

		((EditText) activity.findViewById(R.id.etStoryTitle)).setText("ab");
		((EditText) activity.findViewById(R.id.etTotalEntries)).setText("99999999999");
		// Called directly with the button as its view argument.
		activity.saveStoryConfig(next);
		// Both faults are joined with ", " in a single toast.
		assertEquals("The title must be at least 3 characters long, Number of Entries per Story is out of range (2-100)",
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		((Spinner) activity.findViewById(R.id.spGenre)).setSelection(Integer.valueOf(Genre.Horror.toString()));
		((EditText) activity.findViewById(R.id.etStoryTitle)).setText("The Dark House");
		((EditText) activity.findViewById(R.id.etTotalEntries)).setText("5");
		((EditText) activity.findViewById(R.id.etEntryMaxValue)).setText("20");
		((CheckBox) activity.findViewById(R.id.cbCancelNotifications)).setChecked(true);
		activity.saveStoryConfig(next);

		Intent reading = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoryReadingActivity.class.getName(), reading.getComponent().getClassName());
		assertEquals("new", reading.getStringExtra("mode"));
		// Second argument 0: the story is looked up by local id.
		Story story = new BusinessServices().getStory(activity, reading.getIntExtra("storyId", 0), 0);
		assertEquals("The Dark House", story.title);
		assertEquals(Integer.valueOf(StoryStatus.Editing.toString()).intValue(), story.storyStatusId);
		assertEquals("locked", story.sync);
		assertEquals(6, story.genreId);
		assertEquals(5, story.entriesLimit);
		assertEquals(20, story.entryLengthValue);
		// No length type was chosen, so "word" is what the screen saves.
		assertEquals("word", story.entryLengthType);
		assertEquals(7, story.ownerUserId);
		assertTrue(story.publicView);
		assertTrue(story.cancelNotifications);
		// An Editing story stays on the device: nothing is queued for the server.
		assertEquals(null, new BusinessServices().getNextServerCall(activity));
	}
}
