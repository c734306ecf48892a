package com.lanlevik.easytrackme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.TrackingServer;

/**
 * The host's part: starts the stand-in server and the app's SSLService, points the app at the
 * server, and drives screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected TrackingServer server;
	protected SSLService service;
	protected Globals app;

	@Before
	public void startHost() throws Exception {
		server = TrackingServer.start(0, null, 0);
		app = (Globals) RuntimeEnvironment.getApplication();
		pointAt(server);
		Intent intent = new Intent(app, SSLService.class);
		service = Robolectric.setupService(SSLService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSLService.class), service.onBind(intent));
	}

	@After
	public void stopHost() throws Exception {
		service.onDestroy();
		server.stop();
	}

	protected void pointAt(TrackingServer target) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("myurl", "127.0.0.1").putInt("myport", target.getPort()).commit();
	}

	/** Runs the main looper, with the real threads' time between passes, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Lets replies that are already on their way arrive. */
	protected void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the app from its launcher screen and types the account in; returns the login screen. */
	protected ActivityController<LoginActivity> typeLogin(String user, String password) throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		type(login.get(), R.id.editTextUserId, user);
		type(login.get(), R.id.editTextPassword, password);
		click(login.get(), R.id.btnSignIn);
		return login;
	}

	/** Signs in with the seed account and opens the main menu it reaches. */
	protected ActivityController<MartixActivity> signIn() throws Exception {
		final ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		waitFor(() -> login.get().isFinishing() && app.GroupMemberJson != null);
		return open(login, MartixActivity.class);
	}

	/** Opens the screen that the given screen started last, as the system would, and stops the caller. */
	protected <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> caller, Class<T> screen) throws Exception {
		Intent intent = shadowOf(caller.get()).peekNextStartedActivity();
		assertTrue("no screen started", intent != null && intent.getComponent().getClassName().equals(screen.getName()));
		caller.pause();
		ActivityController<T> next = Robolectric.buildActivity(screen, intent).setup();
		caller.stop();
		settle();
		return next;
	}

	/** Closes a screen and hands its result to the caller, which comes back to the front. */
	protected void back(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) throws Exception {
		Activity child = screen.get();
		ShadowActivity shadow = shadowOf(child);
		ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
		screen.pause().stop().destroy();
		if (started != null && started.requestCode >= 0)
			shadowOf(caller.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		caller.restart().resume();
		settle();
	}
}
