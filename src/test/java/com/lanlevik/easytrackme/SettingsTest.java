/*
 * Tests the settings screens that the settings menu opens. Each test signs in and opens its tile.
 * It then waits for the first member's values to load, switches the member spinner to position 2,
 * edits and saves. saved() reads the result back from the server as tracker MOM's settings, so
 * position 2 is that tracker's member. Values are loaded and stored through the server
 * asynchronously, so most checks poll with waitFor, while local input checks are asserted right
 * after the click.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/** The settings menu's tracker, password and wake-up screens. */
public class SettingsTest extends AppTestBase {

	/**
	 * Kept after setting() so the wake-up test can return to this menu and reopen a tile from it.
	 */
	private ActivityController<MartixActivity> settings;

	/** Signs in, opens the settings menu (main menu tile 3) and the given tile's screen. */
	private <T extends Activity> ActivityController<T> setting(int tile, Class<T> screen) throws Exception {
		settings = tile(signIn(), 3, MartixActivity.class);
		return tile(settings, tile, screen);
	}

	/**
	 * The screen finishing with RESULT_OK marks the update as accepted; only then is MOM's stored
	 * JSON read, under settings and then the given key.
	 */
	private JSONObject saved(ActivityController<? extends Activity> screen, String setting) throws Exception {
		click(screen.get(), R.id.btnUpdate);
		waitFor(() -> screen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		return server.tracker(MOM).getJSONObject("settings").getJSONObject(setting);
	}

	@Test
	public void moveCallPhone() throws Exception {
		ActivityController<UpdatePhoneActivity> s = setting(1, UpdatePhoneActivity.class);
		CheckBox box = s.get().findViewById(R.id.screenCheckBox);
		// Both values come from the server after the screen opens, so they are polled; the first
		// member has the box checked and this number.
		waitFor(() -> box.isChecked() && text(s.get(), R.id.editTextPhone1).equals("0912345678"));
		pick(s, R.id.select_member, 2);
		waitFor(() -> !box.isChecked() && text(s.get(), R.id.editTextPhone1).isEmpty());
		type(s.get(), R.id.editTextPhone1, "0911-222");
		click(s.get(), R.id.btnUpdate);
		// "0911-222" is refused by the screen itself: the error is set during the click. settle()
		// then lets queued work run to show that nothing reached the server.
		assertEquals(app.getString(R.string.error_phone_number), ((EditText) s.get().findViewById(R.id.editTextPhone1)).getError());
		settle();
		assertFalse(s.get().isFinishing());
		assertEquals("", server.tracker(MOM).getJSONObject("settings").getJSONObject("move_call").getString("phone"));
		type(s.get(), R.id.editTextPhone1, "+886911222333");
		box.setChecked(true);
		JSONObject stored = saved(s, "move_call");
		assertEquals("+886911222333", stored.getString("phone"));
		assertEquals(1, stored.getInt("enable"));
	}

	@Test
	public void smsAlertNumbers() throws Exception {
		ActivityController<UpdateSMSActivity> s = setting(2, UpdateSMSActivity.class);
		CheckBox box = s.get().findViewById(R.id.smsCheckBox);
		waitFor(() -> box.isChecked() && text(s.get(), R.id.editTextPhone2).equals("0922333444"));
		assertEquals("0912345678", text(s.get(), R.id.editTextPhone1));
		pick(s, R.id.select_member, 2);
		waitFor(() -> !box.isChecked());
		assertEquals("", text(s.get(), R.id.editTextPhone1) + text(s.get(), R.id.editTextPhone2));
		type(s.get(), R.id.editTextPhone3, "+123");
		box.setChecked(true);
		JSONObject stored = saved(s, "sms");
		// The five alert numbers are stored as numbered slots joined by commas; with only field 3
		// filled this gives "1.,2.,3.+123,4.,5.".
		assertEquals("1.,2.,3.+123,4.,5.", stored.getString("sms"));
		assertEquals(1, stored.getInt("sms_alert"));
	}

	@Test
	public void reportInterval() throws Exception {
		ActivityController<UpdateIntervalActivity> s = setting(3, UpdateIntervalActivity.class);
		Spinner time = s.get().findViewById(R.id.spinnerTimeInterval), distance = s.get().findViewById(R.id.spinnerDistanceInterval);
		// The first member loads at positions 2 and 1, and MOM at 1 and 0.
		waitFor(() -> time.getSelectedItemPosition() == 2 && distance.getSelectedItemPosition() == 1);
		pick(s, R.id.select_member, 2);
		waitFor(() -> time.getSelectedItemPosition() == 1 && distance.getSelectedItemPosition() == 0);
		time.setSelection(7);
		distance.setSelection(5);
		JSONObject stored = saved(s, "interval");
		// The stored values equal the selected positions 7 and 5, so positions are saved as they
		// are.
		assertEquals(7, stored.getInt("prt"));
		assertEquals(5, stored.getInt("prd"));
	}

	@Test
	public void hibernate() throws Exception {
		ActivityController<UpdateHibernateActivity> s = setting(4, UpdateHibernateActivity.class);
		CheckBox box = s.get().findViewById(R.id.hibernateCheckBox);
		pick(s, R.id.select_member, 2);
		waitFor(() -> box.isChecked());
		box.setChecked(false);
		assertEquals(0, saved(s, "hibernate").getInt("enable"));
	}

	@Test
	public void timeZone() throws Exception {
		ActivityController<UpdateTimeZoneActivity> s = setting(5, UpdateTimeZoneActivity.class);
		Spinner zone = s.get().findViewById(R.id.spinnerTimezone);
		// Position 20 is the first member's zone.
		waitFor(() -> zone.getSelectedItemPosition() == 20);
		// MOM's zone is changed on the server before the switch. Position 8 then shows the screen
		// fetches the member's settings when picked and maps tz to the same spinner position.
		server.tracker(MOM).getJSONObject("settings").getJSONObject("timezone").put("tz", 8);
		pick(s, R.id.select_member, 2);
		waitFor(() -> zone.getSelectedItemPosition() == 8);
		zone.setSelection(26);
		assertEquals(26, saved(s, "timezone").getInt("tz"));
	}

	@Test
	public void changePassword() throws Exception {
		ActivityController<UpdatePasswordActivity> s = setting(7, UpdatePasswordActivity.class);
		EditText password = s.get().findViewById(R.id.editTextPassword);
		// Blank fields, a mismatch and a space each keep the screen open with an error on the
		// first field; "new_pass9" is accepted.
		click(s.get(), R.id.btnUpdate);	// both fields blank
		assertEquals(app.getString(R.string.error_password_illegal), password.getError());
		type(s.get(), R.id.editTextPassword, "abc123");
		type(s.get(), R.id.editTextRetypePassword, "abc124");
		click(s.get(), R.id.btnUpdate);
		assertEquals(app.getString(R.string.error_password_not_match), password.getError());
		type(s.get(), R.id.editTextPassword, "abc 123");
		type(s.get(), R.id.editTextRetypePassword, "abc 123");
		click(s.get(), R.id.btnUpdate);
		assertEquals(app.getString(R.string.error_password_illegal), password.getError());
		assertFalse(s.get().isFinishing());
		type(s.get(), R.id.editTextPassword, "new_pass9");
		type(s.get(), R.id.editTextRetypePassword, "new_pass9");
		click(s.get(), R.id.btnUpdate);
		// The result code is set during the click, but the server stores the password later, so it
		// is polled. The try/catch is needed because a JSON getter's checked exception cannot
		// leave the lambda.
		assertEquals(Activity.RESULT_OK, shadowOf(s.get()).getResultCode());
		waitFor(() -> { try { return server.account("demo").getString("password").equals("new_pass9"); } catch (Exception e) { return false; } });

		// Signing in again shows the old password is refused and the new one works.
		ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		EditText old = login.get().findViewById(R.id.editTextPassword);
		waitFor(() -> old.getError() != null);
		assertEquals(app.getString(R.string.error_incorrect_password), old.getError());
		type(login.get(), R.id.editTextPassword, "new_pass9");
		click(login.get(), R.id.btnSignIn);
		waitFor(() -> login.get().isFinishing());
	}

	@Test
	public void wakeUpByCallRemembersNumberPerTracker() throws Exception {
		ActivityController<WakeUpActivity> w = setting(8, WakeUpActivity.class);
		click(w.get(), R.id.btnPhoneCall);
		assertWarning(R.string.phone_empty);
		type(w.get(), R.id.editTextPhoneNumber, "0911222333");
		click(w.get(), R.id.btnPhoneCall);
		// The call is started as an ACTION_CALL intent with a tel: URI, which Robolectric records
		// instead of dialling.
		Intent call = shadowOf(w.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0911222333", call.getDataString());
		// Going through pause, stop, restart and resume acts as returning from the dialer; the
		// screen then sets RESULT_OK and finishes.
		w.pause().stop().restart().resume();
		assertEquals(Activity.RESULT_OK, shadowOf(w.get()).getResultCode());
		assertTrue(w.get().isFinishing());
		back(settings, w);

		ActivityController<WakeUpActivity> again = tile(settings, 8, WakeUpActivity.class);
		// The number typed for the first member is shown again on reopening; MOM's is empty, and
		// switching to MOM raises the hibernate warning.
		assertEquals("0911222333", text(again.get(), R.id.editTextPhoneNumber));
		pick(again, R.id.select_member, 2);
		assertEquals("", text(again.get(), R.id.editTextPhoneNumber));
		assertWarning(R.string.hibernate_alert);
	}

	@Test
	public void wakeUpBySmsToPhoneBookNumber() throws Exception {
		// Registering Contacts under ContactsContract.AUTHORITY makes the phone book screen's
		// contacts query reach this provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ActivityController<WakeUpActivity> w = setting(8, WakeUpActivity.class);
		click(w.get(), R.id.select_phone_book);
		ActivityController<PhoneBookActivity> book = open(w, PhoneBookActivity.class);
		ListView list = book.get().findViewById(R.id.phone_list_view);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is Ben, so his number fills the wake-up field after returning.
		list.performItemClick(null, 1, 1);
		back(w, book);
		assertEquals("0955666777", text(w.get(), R.id.editTextPhoneNumber));
		click(w.get(), R.id.btnSendSMS);
		// The SMS shadow records the last message instead of sending it, so its address and text
		// can be compared.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("0955666777", sms.getDestinationAddress());
		assertEquals("PWD000000;ALV;", sms.getText());
		assertEquals(Activity.RESULT_OK, shadowOf(w.get()).getResultCode());
	}

	/** The device's phone book with two numbers. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			cursor.addRow(new Object[] { "Ann", "0944000111" });
			cursor.addRow(new Object[] { "Ben", "0955666777" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
