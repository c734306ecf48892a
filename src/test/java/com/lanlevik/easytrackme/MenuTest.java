/*
 * Tests that the main menu and the settings menu show the expected tiles and that each tile opens
 * its screen. labels() reads every tile's text straight from the grid adapter. tile() and back()
 * from the base class open a screen from a grid and return to it, so each tile is tapped from its
 * own menu. The settings grid depends on the telephony shadow's phone type, which must be set
 * before that screen is opened.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MenuTest extends AppTestBase {

	private static String[] labels(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.gridViewMartix);
		ListAdapter adapter = grid.getAdapter();
		String[] labels = new String[adapter.getCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ((TextView) adapter.getView(i, null, grid).findViewById(R.id.grid_item_label)).getText().toString();
		return labels;
	}

	/** Taps tile 3 of the main menu and opens the settings screen it starts. */
	private ActivityController<MartixActivity> openSettings(ActivityController<MartixActivity> menu) throws Exception {
		ActivityController<MartixActivity> settings = tile(menu, 3, MartixActivity.class);
		// The settings screen is another MartixActivity that differs only by the "type" extra 2;
		// the default -1 makes a missing extra fail here.
		assertEquals(2, settings.get().getIntent().getIntExtra("type", -1));
		assertEquals(app.getString(R.string.setting), settings.get().getActionBar().getTitle());
		return settings;
	}

	@Test
	public void mainMenuTilesOpenTheirScreens() throws Exception {
		ActivityController<MartixActivity> menu = signIn();
		assertTrue(gridKeepsItsTiles(menu.get()));
		assertArrayEquals(new String[] { app.getString(R.string.live), app.getString(R.string.event),
				app.getString(R.string.history), app.getString(R.string.setting) }, labels(menu.get()));
		// Only the first three tiles start their own activity classes; tile 3 is checked through
		// openSettings because it is again a MartixActivity.
		List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, EventActivity.class, HistoryActivity.class);
		for (int i = 0; i < screens.size(); i++) {
			ActivityController<? extends Activity> screen = tile(menu, i, screens.get(i));
			assertFalse(screen.get().isFinishing());
			back(menu, screen);
		}
		ActivityController<MartixActivity> settings = openSettings(menu);
		assertFalse(settings.get().isFinishing());
	}

	@Test
	public void settingsShowEightTilesWithoutPhoneNineOnPhone() throws Exception {
		ActivityController<MartixActivity> menu = signIn();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone type is read when the settings screen is created, so the screen is closed and
		// reopened after it changes.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ActivityController<MartixActivity> settings = openSettings(menu);
		assertEquals(8, labels(settings.get()).length);
		back(menu, settings);

		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		settings = openSettings(menu);
		String[] labels = labels(settings.get());
		assertEquals(app.getString(R.string.group_member_setting), labels[0]);
		// Index 8 exists only with a phone, as the ninth tile.
		assertEquals(app.getString(R.string.wake_up), labels[8]);
		// The classes are listed in tile order; tile 0 opens another MartixActivity.
		List<Class<? extends Activity>> screens = Arrays.asList(MartixActivity.class, UpdatePhoneActivity.class, UpdateSMSActivity.class,
				UpdateIntervalActivity.class, UpdateHibernateActivity.class, UpdateTimeZoneActivity.class,
				UpdateGeofenceActivity.class, UpdatePasswordActivity.class, WakeUpActivity.class);
		assertEquals(screens.size(), labels.length);
		for (int i = 0; i < screens.size(); i++) {
			ActivityController<? extends Activity> screen = tile(settings, i, screens.get(i));
			// The screen's class name is the failure message, so a failing tile names its screen.
			assertFalse(screens.get(i).getSimpleName(), screen.get().isFinishing());
			back(settings, screen);
		}
	}
}
