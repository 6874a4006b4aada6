/*
 * Robolectric tests take InitialiseAccountActivity through registration with a Google account
 * against a StoryServer. Each test starts a fresh server after TestSupport.resetApp, and tearDown
 * stops the server and closes the hand-driven socket if one was opened. openRegistration sets up
 * an account with a first token and lets the activity ask for user input. It then swaps in a
 * second token and stops and restarts the activity, so the second token is the one stored. The
 * tests check the short-name toast, the saved UserProfile, the server's users record and the user
 * id on the home screen. The last test points the server-address system property at a bare
 * ServerSocket, so it can hold a request open, cancel it and answer success or error JSON by hand.
 */
package au.com.zalnevio.packwriters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import au.com.zalnevio.packwriters.Shared.UserProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoryServer;

/** J1: a new user registers with the Google account on the device and a display name. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * The Robolectric application; its AccountManager and its record of started activities are
	 * shared by every helper here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StoryServer server;
	/**
	 * Only the cancel test opens this socket; otherwise it stays null, hence the null check in
	 * tearDown.
	 */
	private ServerSocket silent;
	private InitialiseAccountActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.leaveApp();
		server.stop();
		if (silent != null)
			silent.close();
	}

	// The host's part: the account, its token, and the token issued again after the user's input.
	private void openRegistration() throws Exception {
		// The account type must match the authenticator registered on the next line, or the
		// account has no authenticator behind it.
		Account account = new Account("writer1@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, "ah", "token-1");
		ActivityController<InitialiseAccountActivity> controller = Robolectric.buildActivity(InitialiseAccountActivity.class).setup();
		activity = controller.get();
		// getNextStartedActivity consumes the input screen's intent, so the later checks for the
		// home screen see only activities started after this point.
		TestSupport.waitFor("the user's input asked", () -> shadowOf(app).getNextStartedActivity() != null);
		// The token changes only after the input screen was asked for; the first test expects
		// "token-2" in the profile, which shows the token is fetched again on return.
		AccountManager.get(app).setAuthToken(account, "ah", "token-2");
		// The authenticator's screen stops this one; back from it, the token is fetched.
		controller.pause().stop();
		// The activity must outlive being stopped; a finishing activity would not come back
		// through the restart that fetches the token.
		assertFalse(activity.isFinishing());
		controller.restart().resume();
		// Clicks before this point would hit a disabled button, so every test that calls
		// openRegistration waits here first.
		TestSupport.waitFor("register enabled", () -> button().isEnabled());
	}

	private Button button() {
		return (Button) activity.findViewById(R.id.registerButton);
	}

	/**
	 * The same button also cancels while a request is in flight, as the cancel test shows, so a
	 * second call to this method can mean cancel.
	 */
	private void register(String name) {
		((EditText) activity.findViewById(R.id.etDisplayName)).setText(name);
		button().performClick();
	}

	@Test
	public void newUserRegistersAndHomeShowsTheId() throws Exception {
		openRegistration();
		register("ab");
		// "ab" has 2 characters, below the 3-character minimum, so no request is sent and the
		// label stays Register.
		assertEquals("At least 3 characters required for name.", ShadowToast.getTextOfLatestToast());
		assertEquals("Register", button().getText().toString());

		register("writer1");
		// peek rather than get, so the intent is still there for the assertion on the next line.
		TestSupport.waitFor("home opened", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(PackWrite.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		UserProfile profile = UserProfile.getInstance(app);
		// A fresh server gives its first user id 1.
		assertEquals(1, profile.getUserId());
		assertEquals("writer1@example.com", profile.getGoogleAccount());
		assertEquals("token-2", profile.getAuthToken());
		JSONObject user = TestSupport.serverState(server).getJSONArray("users").getJSONObject(0);
		assertEquals("writer1", user.getString("DisplayName"));
		assertEquals("writer1@example.com", user.getString("Email"));
		// The registration id the server stored must equal what BusinessServices computes on the
		// device, and must not be empty.
		assertEquals(new BusinessServices().getRegistrationId(app), user.getString("RegistrationId"));
		assertTrue(user.getString("RegistrationId").length() > 0);

		// A separate PackWrite built after registration reads the stored profile; its user-id text
		// ends in " 1".
		PackWrite home = Robolectric.buildActivity(PackWrite.class).setup().get();
		assertTrue(((TextView) home.findViewById(R.id.userIDNotifyText)).getText().toString().endsWith(" 1"));
	}

	@Test
	public void aFailedTokenRequestIsShown() throws Exception {
		// Unlike openRegistration, no authenticator is added, so the token request fails and the
		// error text must name AuthenticatorException.
		shadowOf(AccountManager.get(app)).addAccount(new Account("writer1@example.com", "com.google"));
		activity = Robolectric.buildActivity(InitialiseAccountActivity.class).setup().get();
		TextView error = (TextView) activity.findViewById(R.id.tvRegistrationError);
		TestSupport.waitFor("error shown", () -> error.getText().toString().contains("AuthenticatorException"));
		// The progress bar is hidden again once the failure is shown.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbRegistrationProgress).getVisibility());
	}

	// A server that takes the request and answers only when the test says so.
	private Socket nextRequest() throws Exception {
		// A one-element array lets the lambda hand the accepted socket back out.
		Socket[] request = new Socket[1];
		TestSupport.waitFor("request sent", () -> {
			try {
				// With the 1 ms SO_TIMEOUT, accept throws SocketTimeoutException when no
				// connection waits, so each check returns false quickly and the wait goes on.
				request[0] = silent.accept();
				return true;
			} catch (SocketTimeoutException e) {
				return false;
			}
		});
		return request[0];
	}

	private static void answer(Socket request, String json) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
		// Reads and drops the request line and headers up to the blank line; a request body is
		// left unread.
		while (!in.readLine().isEmpty()) {
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		OutputStream out = request.getOutputStream();
		// Content-Length is the UTF-8 byte count; for {"UserId": 5} it is 13.
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		// Closing the stream also closes the socket, matching the Connection: close header.
		out.close();
	}

	@Test
	public void cancelStopsRegistrationAndAServerErrorIsShownThenRegistrationTriedAgain() throws Exception {
		// Port 0 lets the system pick a free port, bound to the loopback address.
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		silent.setSoTimeout(1);
		// Set before openRegistration, so the registration request reaches this socket.
		System.setProperty("packwriters.server", "127.0.0.1:" + silent.getLocalPort());
		openRegistration();
		TextView error = (TextView) activity.findViewById(R.id.tvRegistrationError);
		boolean[] finished = new boolean[1];
		// The listener fires when Volley finishes a request, cancelled ones included, so the test
		// can wait until the late reply has been handled.
		VolleySingleton.getInstance(app).getRequestQueue().addRequestFinishedListener(request -> finished[0] = true);

		register("writer1");
		// The request is held unanswered, so the next click finds registration still in flight.
		Socket request = nextRequest();
		// A click while in flight cancels: the label goes back to Register and the progress bar
		// hides.
		button().performClick();
		assertEquals("Register", button().getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbRegistrationProgress).getVisibility());
		// The success reply comes after the cancel; the asserts below show it is ignored: no user
		// id, no home screen, no error text.
		answer(request, "{\"UserId\": 5}");
		TestSupport.waitFor("cancelled request finished", () -> finished[0]);
		assertEquals(0, UserProfile.getInstance(app).getUserId());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", error.getText().toString());

		register("writer1");
		// A 200 reply that carries an Error field counts as failure: its text is shown, the button
		// is enabled again, and no user id is stored.
		answer(nextRequest(), "{\"Error\": \"registrations closed\"}");
		TestSupport.waitFor("error shown", () -> error.getText().length() > 0);
		assertTrue(error.getText().toString().contains("registrations closed"));
		assertTrue(button().isEnabled());
		assertEquals(0, UserProfile.getInstance(app).getUserId());

		// Tried again with the server up: the button reads Register again.
		System.setProperty("packwriters.server", "127.0.0.1:" + server.getPort());
		register("writer1");
		TestSupport.waitFor("home opened", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(PackWrite.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The real server's first user gets id 1.
		assertEquals(1, UserProfile.getInstance(app).getUserId());
	}
}
