/*
 * Builds one contact row through UserContactAdapter.getView, then checks its text and tick after a
 * select-none and after a click on its own box. It starts from a reset app, as every screen test
 * does.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.Shared.UserContact;
import au.com.zalnevio.packwriters.Shared.UserContactAdapter;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: contact rows read "first last email" and their tick follows select all / none. */
@RunWith(RobolectricTestRunner.class)
public class UserContactAdapterTest {

	@After
	public void tearDown() {
		TestSupport.leaveApp();
	}

	@Test
	public void rowShowsNameAndEmailAndTickFollowsSelectAll() throws Exception {
		TestSupport.resetApp();
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<UserContact> contacts = new ArrayList<UserContact>();
		contacts.add(new UserContact("Ann", "Lee", "ann@example.com"));
		UserContactAdapter adapter = new UserContactAdapter(context, contacts);
		FrameLayout parent = new FrameLayout(context);

		// A null convertView makes the adapter build a new row; a new adapter's contact starts
		// ticked.
		View row = adapter.getView(0, null, parent);
		assertEquals("Ann Lee ann@example.com", ((TextView) row.findViewById(R.id.friendName)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.cbImportFriend)).isChecked());

		adapter.checkAllBoxes(false);
		// Passing the old row back as convertView takes the reuse path. The assertion below then
		// shows that the tick comes from the adapter's select-none, not from what the recycled box
		// last showed.
		row = adapter.getView(0, row, parent);
		assertFalse(((CheckBox) row.findViewById(R.id.cbImportFriend)).isChecked());
		// The user's own tick on one row outlasts its rebinding.
		row.findViewById(R.id.cbImportFriend).performClick();
		// The click turned the unchecked box on, and this rebind can overwrite it, just as the one
		// after checkAllBoxes did.
		row = adapter.getView(0, row, parent);
		assertTrue(((CheckBox) row.findViewById(R.id.cbImportFriend)).isChecked());
	}
}
