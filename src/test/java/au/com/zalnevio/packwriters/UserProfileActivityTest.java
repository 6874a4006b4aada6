/*
 * Drives the profile screen of a writer signed in as user 7 through one refused and one accepted
 * save. Then it opens the start-story screen to see the saved defaults prefilled there.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;

import au.com.zalnevio.packwriters.Shared.UserProfile;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J3: the profile screen checks every field at once and its saved defaults seed new stories. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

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
	public void allErrorsInOneToastThenSavedDefaultsUsedByNewStory() {
		// setup() runs create, start and resume, so the views exist and already hold the stored
		// profile.
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		((EditText) profile.findViewById(R.id.etDisplayName)).setText(" a ");
		((EditText) profile.findViewById(R.id.etNumberOfEntries)).setText("99999999999");
		((EditText) profile.findViewById(R.id.etEntryLengthValue)).setText("2");
		// " a " fails the two-character rule, so surrounding spaces don't count. 99999999999 is
		// beyond int range, and 2 is below 3. All three messages arrive joined by ", " in a single
		// toast.
		profile.saveClicked(null);
		assertEquals("Display Name must be at least 2 characters, Number of Entries per Story is out of range, "
				+ "The story entry must be in the range 3 - 500", ShadowToast.getTextOfLatestToast());
		// The refused save leaves the stored profile as signIn saved it.
		assertEquals("writer1", UserProfile.getInstance(profile).getDisplayName());

		((EditText) profile.findViewById(R.id.etDisplayName)).setText("Writer One");
		((EditText) profile.findViewById(R.id.etNumberOfEntries)).setText("12");
		((RadioButton) profile.findViewById(R.id.radioCharacters)).setChecked(true);
		((EditText) profile.findViewById(R.id.etEntryLengthValue)).setText("200");
		profile.saveClicked(null);
		assertEquals(PackWrite.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		UserProfile saved = UserProfile.getInstance(profile);
		assertEquals("Writer One", saved.getDisplayName());
		// The characters radio button is stored as "char", the token StoryServer accepts for
		// entryLengthType.
		assertEquals("char", saved.getEntryLengthType());

		// A StartStoryActivity built after the save starts with the saved 12 entries and 200
		// length.
		StartStoryActivity start = Robolectric.buildActivity(StartStoryActivity.class).setup().get();
		assertEquals("12", ((EditText) start.findViewById(R.id.etTotalEntries)).getText().toString());
		assertEquals("200", ((EditText) start.findViewById(R.id.etEntryMaxValue)).getText().toString());
	}
}
