/*
 * Base class of the Robolectric tests. Before each test it starts a TrackingServer, writes its
 * address and port into the app's default preferences, creates SSLService and registers its
 * binder, so every bindService of a screen reaches that one service. Screens are then driven by
 * hand: open follows the intent a screen started and records its request code, back closes a
 * screen and hands its result to the caller. waitFor and settle alternate real sleeps with idling
 * the main looper, because replies come from threads outside the looper.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.TrackingServer;

/**
 * The host's part: starts the stand-in server and the app's SSLService, points the app at the
 * server, and drives screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Trackers of the seed account: Dad and Mom of group Family. */
	protected static final String DAD = "358899050000011", MOM = "358899050000029";

	/**
	 * New for each test, set in startHost.
	 */
	protected TrackingServer server;
	protected SSLService service;
	protected Globals app;
	/** The start request of each screen that open() opened, for back() to answer. */
	private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

	/** The device's geocoder in this host (tests take it with @Config(shadows=...)): names the street of any point. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.US);
			// Example: (1.5, 2.5) gives the single line "Street at 1.5,2.5", so a test can tell
			// which point an address belongs to.
			address.setAddressLine(0, "Street at " + latitude + "," + longitude);
			return Collections.singletonList(address);
		}
	}

	@Before
	public void startHost() throws Exception {
		server = TrackingServer.start(0, null, 0);
		app = (Globals) RuntimeEnvironment.getApplication();
		// Before setupService, so the address is already in place when the service is created.
		pointAt(server);
		Intent intent = new Intent(app, SSLService.class);
		service = Robolectric.setupService(SSLService.class);
		// Any bindService for this component now receives this binder, so every BaseActivity
		// connection gets the same service as the field.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSLService.class), service.onBind(intent));
	}

	@After
	public void stopHost() throws Exception {
		service.onDestroy();
		server.stop();
	}

	protected void pointAt(TrackingServer target) {
		// commit writes at once; the port is read from the running server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("myurl", "127.0.0.1").putInt("myport", target.getPort()).commit();
	}

	/** Runs the main looper, with the real threads' time between passes, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) throws Exception {
		// A 15 second deadline; each pass sleeps 20 ms of real time and advances the main looper
		// by 10 ms, and the assert fails the test if the condition still doesn't hold.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Lets replies that are already on their way arrive. */
	protected void settle() throws Exception {
		// Ten passes of 30 ms, about 300 ms in all, with no condition to stop early.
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
		// performClick is true only when the view has a click listener; idling afterwards runs
		// whatever the click posted.
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a tile of the screen's grid. */
	protected static void tap(Activity screen, int tile) {
		((GridView) screen.findViewById(R.id.gridViewMartix)).performItemClick(null, tile, tile);
	}

	/** Taps a tile of the caller's grid and opens the screen it starts. */
	protected <T extends Activity> ActivityController<T> tile(ActivityController<? extends Activity> caller, int position, Class<T> screen) throws Exception {
		tap(caller.get(), position);
		return open(caller, screen);
	}

	/** The screen's button, then a tile on the grid (group or member) that it opens. */
	protected void pick(ActivityController<? extends Activity> screen, int button, int position) throws Exception {
		// Example: pick(screen, R.id.select_group, 2) opens the grid, taps its third tile and
		// hands the grid's result to the screen's onActivityResult.
		click(screen.get(), button);
		ActivityController<MartixActivity> grid = open(screen, MartixActivity.class);
		tap(grid.get(), position);
		back(screen, grid);
	}

	/** True when a new layout of the screen's grid, with nothing changed, binds no tile again (a bound tile gets its label back). */
	protected static boolean gridKeepsItsTiles(Activity screen) {
		TextView label = ((GridView) screen.findViewById(R.id.gridViewMartix)).getChildAt(0).findViewById(R.id.grid_item_label);
		label.setText("mark");	// asks for the new layout
		// 100 ms lets the requested layout run; if the adapter binds tile 0 again its label is
		// reset and the result is false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return label.getText().toString().equals("mark");
	}

	/** Waits for the warning dialog with the given message and closes it. */
	protected void assertWarning(int message) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// getMessage is a CharSequence, so it is turned into a String before comparing.
		assertEquals(app.getString(message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** A private field (the map stand-in, like the map it stands in for, lists no shapes). */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses; any
			// failure becomes an IllegalStateException that fails the test.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected static GoogleMap map(Activity screen) {
		// Works only for a screen whose map fragment has the id R.id.map.
		return ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The markers, circles or polylines on the screen's map: a live list. */
	protected static <T> List<T> shapes(Activity screen, String kind) {
		// kind is the field's name in the map object; the list is read, not copied, so later
		// changes show in it.
		return field(map(screen), kind);
	}

	/** Launches the app from its launcher screen and types the account in; returns the login screen. */
	protected ActivityController<LoginActivity> typeLogin(String user, String password) throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		type(login.get(), R.id.editTextUserId, user);
		type(login.get(), R.id.editTextPassword, password);
		// After the click the login answer is still pending; callers wait for it.
		click(login.get(), R.id.btnSignIn);
		return login;
	}

	/** Signs in with the seed account and opens the main menu it reaches. */
	protected ActivityController<MartixActivity> signIn() throws Exception {
		final ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		// Waits for both the login screen closing and GroupMemberJson being set.
		waitFor(() -> login.get().isFinishing() && app.GroupMemberJson != null);
		return open(login, MartixActivity.class);
	}

	/** Opens the screen that the given screen started last, as the system would, and stops the caller. */
	protected <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> caller, Class<T> screen) throws Exception {
		ShadowActivity shadow = shadowOf(caller.get());
		// getNextStartedActivity removes the intent from the list of starts, so each start is
		// opened once.
		Intent intent = shadow.getNextStartedActivity();
		assertTrue("no screen started", intent != null && intent.getComponent().getClassName().equals(screen.getName()));
		ShadowActivity.IntentForResult request;
		// A plain startActivity is listed too, with request code -1; the loop matches the very
		// Intent found above by identity and drops earlier entries.
		do	// the same start, in the list of starts with their request codes
			request = shadow.getNextStartedActivityForResult();
		while (request != null && request.intent != intent);
		// The system's order: the caller pauses, the new screen is created and resumed, then the
		// caller stops.
		caller.pause();
		ActivityController<T> next = Robolectric.buildActivity(screen, intent).setup();
		requests.put(next.get(), request);
		caller.stop();
		settle();
		return next;
	}

	/** Closes a screen and hands its result to the caller, which comes back to the front. */
	protected void back(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) throws Exception {
		ShadowActivity shadow = shadowOf(screen.get());
		ShadowActivity.IntentForResult request = requests.remove(screen.get());
		// The result is delivered while the caller is still stopped; request code -1, from a plain
		// start, gets none.
		screen.pause().stop().destroy();
		if (request != null && request.requestCode >= 0)
			shadowOf(caller.get()).callOnActivityResult(request.requestCode, shadow.getResultCode(), shadow.getResultIntent());
		// restart runs the caller's onStart, which binds the service again.
		caller.restart().resume();
		settle();
	}
}
