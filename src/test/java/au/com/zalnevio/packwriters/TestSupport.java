package au.com.zalnevio.packwriters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.Service.StoryWritersService;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.util.ServiceURLBuilder;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubserver.StoryServer;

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
		// Receivers registered by earlier tests' screens would hear this test's broadcasts.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(VisibleActivityApplication.class, "mSyncStarted", false);
		// The start-up ads check waits for a visible activity; a plain one lets it finish.
		VisibleActivityApplication.setVisibleActivity(new Activity());
	}

	/**
	 * Ends a test: no home screen is left marked visible, so the start-up ads check of the next
	 * test's application (which starts before that test's resetApp) has nothing stale to act on.
	 */
	static void leaveApp() {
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

	/** The server stand-in on a free loopback port, with the app pointed at it. */
	static StoryServer startServer() {
		StoryServer server = StoryServer.start(0);
		System.setProperty("packwriters.server", "127.0.0.1:" + server.getPort());
		return server;
	}

	/**
	 * Idles the main looper (where Volley replies, local broadcasts and account callbacks arrive)
	 * until the condition holds; fails after thirty seconds.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/**
	 * Android runs the started StoryWritersService on its worker thread; here its onHandleIntent
	 * works the pending-call queue on the test thread, once.
	 */
	static void runServerQueue() throws Exception {
		StoryWritersService service = Robolectric.buildService(StoryWritersService.class).create().get();
		Method onHandleIntent = StoryWritersService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, new Intent(service, StoryWritersService.class));
		idle();
	}

	/** A writer registered on the stand-in; returns the user id. */
	static int createUser(StoryServer server, String name) throws Exception {
		return callServer(server, "CreateUser", "displayName=" + name + "&name=" + name + "&deviceID=d&email=" + name
				+ "%40example.com&authenticationToken=t&registrationID=r").getInt("UserId");
	}

	/** A call to the stand-in as another user would make it (query already URL-encoded). */
	static JSONObject callServer(StoryServer server, String method, int fromUserId, String query) throws Exception {
		return callServer(server, method, "fromUserId=" + fromUserId + "&deviceID=d&" + query);
	}

	/** Everything the stand-in holds (its /admin/state). */
	static JSONObject serverState(StoryServer server) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/admin/state").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A call to the stand-in with the whole query given (already URL-encoded). */
	static JSONObject callServer(StoryServer server, String method, String query) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/StoryServices.svc/rest/" + method + "?" + query);
		try (InputStream in = url.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
