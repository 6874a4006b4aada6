package au.com.zalnevio.packwriters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.ServiceURLBuilder;

import java.lang.reflect.Field;

/**
 * Shared steps for the tests. Robolectric keeps the app's static fields between tests, so each test
 * starts by clearing the singletons that hold a Context or per-run state.
 */
final class TestSupport {

	private TestSupport() {
	}

	static void resetApp() throws Exception {
		setStatic(UserProfile.class, "mInstance", null);
		setStatic(ServiceURLBuilder.class, "mInstance", null);
		setStatic(VolleySingleton.class, "mInstance", null);
		setStatic(VisibleActivityApplication.class, "mSyncStarted", false);
		// The start-up ads check waits for a visible activity; a plain one lets it finish.
		VisibleActivityApplication.setVisibleActivity(new Activity());
	}

	/** The user this device registered as, as the registration screen stores it. */
	static void signIn(int userId, String displayName) {
		UserProfile profile = UserProfile.getInstance(RuntimeEnvironment.getApplication());
		profile.setUserId(userId);
		profile.setDisplayName(displayName);
		profile.saveUserProfile();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
