/*
 * Drives the event and history screens against the test server. Each test signs in, opens a screen
 * from a main-menu tile and picks a December 2026 range with pickRange. It then polls with waitFor
 * until the asynchronous load has filled the list and map. Checks cover list rows, map shapes, the
 * single moving marker, geocoded addresses and the intents a row starts. The default time zone is
 * UTC for each test and is restored afterwards, so shown times match the server's stored strings.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = AppTestBase.DeviceGeocoder.class)
public class EventHistoryTest extends AppTestBase {

	/**
	 * The zone in force before the test, kept so restoreZone can put it back and later tests in
	 * the same JVM do not run in UTC.
	 */
	private TimeZone zone;

	@Before
	public void utc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void eventsOfChosenRangeListMapAddressAndIntents() throws Exception {
		ActivityController<EventActivity> screen = tile(signIn(), 1, EventActivity.class);
		EventActivity event = screen.get();
		pickRange(event, 12, 15);
		ListView list = event.findViewById(R.id.event_list_view);
		// Waits for both the four events and the two fence circles, so no assertion runs before
		// the load finishes.
		waitFor(() -> list.getAdapter().getCount() == 4 && shapes(event, "circles").size() == 2);
		assertEquals("2026/12/12~2026/12/15", text(event, R.id.event_during));
		assertEquals("[Dad Battery low, Dad Geofence in, Dad Geofence out, Dad SOS]", rows(list, R.id.message).toString());
		assertEquals(1, shapes(event, "markers").size());
		assertEquals(new LatLng(25.033, 121.5654), event.myMarker.getPosition());

		// Row 2 is "Dad Geofence out". Clicking it moves the one marker to that event's position
		// and titles it with its coordinates, and the address is then looked up in the background.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(new LatLng(25.0445, 121.537), event.myMarker.getPosition());
		assertEquals("25.0445,121.537", field(event.myMarker, "title"));
		waitFor(() -> text(event, R.id.address).equals("Street at 25.0445,121.537"));

		// A freshly built view of the same row; its street and navigation buttons start intents
		// built from that event's coordinates.
		View row = list.getAdapter().getView(2, null, list);
		row.findViewById(R.id.street).performClick();
		Intent street = shadowOf(event).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, street.getAction());
		assertTrue(street.getDataString().startsWith("google.streetview:cbll=25.0445,121.537"));
		row.findViewById(R.id.navigation).performClick();
		assertTrue(shadowOf(event).getNextStartedActivity().getDataString().endsWith("daddr=25.0445,121.537"));

		// Mom, picked with the member button: her events of the range.
		pick(screen, R.id.select_member, 2);
		// Switching member reloads the same date range for the new member.
		waitFor(() -> rows(list, R.id.message).toString().equals("[Mom Security fence, Mom Battery low]"));

		// December 1 to 2 has no events, so the screen shows the no_data toast and empties the
		// list.
		pickRange(event, 1, 2);
		waitFor(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void badgeEventsListTheUnreadEventsAndClearTheCount() throws Exception {
		// The account reports eight unread events, and the badge-opened screen lists exactly that
		// many across all members.
		server.account("demo").put("badge", 8);
		// Van's SIM event lacks its validity: its row still shows, its time and no text.
		server.tracker("358899050000037").getJSONArray("events").getJSONObject(0).remove("validity");
		signIn();
		// Opened with the badge extra instead of from a tile, the screen loads unread events
		// rather than a date range.
		EventActivity event = Robolectric.buildActivity(EventActivity.class,
				new Intent(app, EventActivity.class).putExtra("badge", true)).setup().get();
		ListView list = event.findViewById(R.id.event_list_view);
		waitFor(() -> list.getAdapter().getCount() == 8);
		assertEquals("[Mom Battery low, Dad SOS, Van SOS, Mom Security fence, Dad Geofence out, Dad Geofence in, , Dad Battery low]",
				rows(list, R.id.message).toString());
		// Row 6 is the event without validity. Its message is blank but its time is still shown,
		// in UTC because of the zone set before each test.
		assertEquals("2026-12-13 02:10:00", rows(list, R.id.date_time).get(6));
		assertEquals(new LatLng(25.0341, 121.5642), event.myMarker.getPosition());
		// Showing the badge events resets the app's unread count to zero.
		assertEquals(0, app.badge);
	}

	@Test
	public void historyOfChosenRangeDrawsListsPlaysAndShowsAddress() throws Exception {
		HistoryActivity history = tile(signIn(), 2, HistoryActivity.class).get();
		pickRange(history, 14, 14);
		ListView list = history.findViewById(R.id.history_list_view);
		// December 14 holds seven fixes, one list row each.
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("2026/12/14~2026/12/14", text(history, R.id.history_during));
		assertEquals(1, shapes(history, "markers").size());
		List<Object> lines = shapes(history, "polylines");
		assertEquals(1, lines.size());
		// One red polyline runs through all seven fixes, and the marker starts on the first of
		// them.
		assertEquals(Color.RED, (int) field(lines.get(0), "color"));
		List<LatLng> points = field(lines.get(0), "points");
		assertEquals(7, points.size());
		assertEquals(new LatLng(25.042, 121.5354), points.get(6));
		assertEquals(points.get(0), history.myMarker.getPosition());
		SeekBar bar = history.findViewById(R.id.history_bar);
		// The seek bar runs from 0 to 6, one step per fix.
		assertEquals(6, bar.getMax());

		// Clicking row 3 moves the marker to fix 3 and sets the bar to 3.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals(points.get(3), history.myMarker.getPosition());
		assertEquals(3, bar.getProgress());
		waitFor(() -> text(history, R.id.history_address).equals("Street at 25.0375,121.5504"));

		ImageView play = history.findViewById(R.id.history_play);
		play.performClick();
		waitFor(() -> bar.getProgress() == 4);
		assertEquals(points.get(4), history.myMarker.getPosition());
		// The second click pauses: progress is the same after 1.5 s.
		play.performClick();
		settle();
		int p = bar.getProgress();
		Thread.sleep(1500);
		settle();
		assertEquals(p, bar.getProgress());
		// The third click resumes, and the icon goes back to play at the last fix. With p the
		// paused progress, the remaining 6 - p steps must take over 900 ms each, so p = 4 needs
		// more than 1800 ms.
		play.performClick();
		long start = System.currentTimeMillis();
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.player_play);
		assertTrue(System.currentTimeMillis() - start > (6 - p) * 900);
		assertEquals(6, bar.getProgress());
		assertEquals(points.get(6), history.myMarker.getPosition());

		// An empty range clears both the list and the polyline.
		pickRange(history, 1, 2);
		waitFor(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, shapes(history, "polylines").size());
	}

	/** Chooses December 2026 days from..to in the screen's date picker. */
	private void pickRange(Activity screen, int from, int to) {
		// Clears earlier toasts, so a caller waiting for no_data sees only a toast raised by this
		// pick.
		ShadowToast.reset();
		click(screen, R.id.imageButton_calendar);
		// The calendar button opens a dialog with start and end pickers. Month 11 is December
		// because DatePicker counts months from 0.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datePickerStart)).updateDate(2026, 11, from);
		((DatePicker) dialog.findViewById(R.id.datePickerEnd)).updateDate(2026, 11, to);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Collects one text view from every adapter row, trimmed. Each row is built anew with no
	 * recycled view, so rows off screen are included.
	 */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString().trim());
		return texts;
	}
}
