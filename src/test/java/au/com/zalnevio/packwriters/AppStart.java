package au.com.zalnevio.packwriters;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StoryServer;

/**
 * The README's start (not one of the tests): the real app under Robolectric as Android starts it.
 * The Application comes from the manifest, then the launcher activity PackWrite runs, with the
 * stand-in server on a free loopback port. The only host step is a Google account on the device
 * (property start.account, default writer1@example.com) with its authenticator. With property start.name set, that name
 * is typed on the registration screen and Register pressed. It prints what the screen shows and
 * saves a PNG of it (property start.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static Application app;
	private static Account account;
	private static ActivityController<? extends Activity> controller;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		StoryServer server = StoryServer.start(0);
		System.setProperty("packwriters.server", "127.0.0.1:" + server.getPort());
		try {
			app = RuntimeEnvironment.getApplication();
			account = new Account(System.getProperty("start.account", "writer1@example.com"), "com.google");
			shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
			shadowOf(AccountManager.get(app)).addAccount(account);

			AccountManager.get(app).setAuthToken(account, "ah", "host-token");
			controller = launch(PackWrite.class, new Intent(app, PackWrite.class));
			Activity activity = follow(app, controller.get());

			String name = System.getProperty("start.name");
			if (name != null && !name.isEmpty() && activity instanceof InitialiseAccountActivity) {
				((EditText) activity.findViewById(R.id.etDisplayName)).setText(name);
				((Button) activity.findViewById(R.id.registerButton)).performClick();
				for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
					idle(1);
					Thread.sleep(50);
				}
				activity = follow(app, activity);
			}
			show(activity, System.getProperty("start.png", "target/screen.png"));
		} finally {
			server.stop();
		}
	}

	// Runs the activities the current one starts, as Android would, and returns the last.
	private static Activity follow(Application app, Activity activity) throws Exception {
		Intent next;
		idle(5);
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				// The account manager asked for the user's input: on the device the user
				// confirms and Google's authenticator issues a new token, which the host plays
				// here; the registration screen then resumes.
				AccountManager.get(app).setAuthToken(account, "ah", "host-token-2");
				controller.pause().resume();
				idle(5);
				continue;
			}
			controller = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			activity = controller.get();
			idle(5);
		}
		return activity;
	}

	// An activity that finishes itself in onCreate goes no further, as on Android.
	private static ActivityController<? extends Activity> launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).create();
		if (!started.get().isFinishing()) {
			started.start().postCreate(null).resume().visible();
		}
		return started;
	}

	private static void idle(int times) {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void show(Activity activity, String png) throws Exception {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		View decor = activity.getWindow().getDecorView();
		print(decor, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
			if (text != null && text.length() > 0) {
				System.out.println(indent + kind + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
