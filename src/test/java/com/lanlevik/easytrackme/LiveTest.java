/*
 * Exercises the Live map screen against the test server. It checks the current member's marker,
 * snippet, icon and status captions, fences drawn as circles, and live position and online
 * changes. It also covers the group view, the phone's own position with compass bearing, address
 * lookup, navigation and street-view intents, and switching to a member of another group. Tests
 * change server data before signIn so the screen loads it, then wait for map shapes. Icons are
 * compared by their sets of opaque colours, so an icon drawn from several drawables can be checked
 * for each part.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Native graphics give bitmaps real pixels, which the colour comparisons need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest extends AppTestBase {

	@Test
	public void singleViewShowsMemberGeofencesAndLiveChanges() throws Exception {
		// An expiry ten days ahead makes the marker snippet carry the will_expire notice.
		String soon = date(10);
		member(0, 0).put("expire_date", soon);
		MainActivity live = tile(signIn(), 0, MainActivity.class).get();
		List<Marker> markers = shapes(live, "markers");
		List<Circle> circles = shapes(live, "circles");
		waitFor(() -> markers.size() == 1 && circles.size() == 2);
		Marker dad = markers.get(0);
		assertEquals(new LatLng(25.0478, 121.5319), dad.getPosition());
		assertEquals(live.getString(R.string.will_expire) + ":" + Util.getSimpleLocalCDate(soon), field(dad, "snippet"));
		Set<Integer> icon = colours(icon(dad));
		// Dad's icon holds the colours of both the vehicle and the help drawables.
		assertTrue(icon.containsAll(colours(R.drawable.vehicle)) && icon.containsAll(colours(R.drawable.help)));
		assertEquals(Util.getLocalCDate("2026-12-15 00:25:00"), text(live, R.id.top_menu_item_1_caption));
		// The speed caption reads "32/km", and the battery caption keeps its surrounding spaces.
		assertEquals("32/km", text(live, R.id.top_menu_item_2_caption));
		assertEquals("  75% ", text(live, R.id.top_menu_item_3_caption));
		// Dad's two fences: a 300 m circle centred on Home, then a 500 m one.
		assertEquals(new LatLng(25.0418, 121.5437), circles.get(0).getCenter());
		assertEquals(300, circles.get(0).getRadius(), 0);
		assertEquals(500, circles.get(1).getRadius(), 0);

		// A pushed report moves the existing marker instead of adding one, and updates the speed
		// caption.
		server.report(DAD, 25.05, 121.54, 40);
		waitFor(() -> markers.get(0).getPosition().equals(new LatLng(25.05, 121.54)));
		assertEquals(1, markers.size());
		assertEquals("40/km", text(live, R.id.top_menu_item_2_caption));

		// Going offline redraws the icon without the vehicle colours.
		server.setOnline(DAD, false);
		waitFor(() -> !colours(icon(markers.get(0))).containsAll(colours(R.drawable.vehicle)));
		boolean grey = false;
		// A colour counts as grey when its red, green and blue bytes are equal, as in 0xFF808080.
		for (int c : colours(icon(markers.get(0))))
			grey |= (c & 0xFF) == (c >> 8 & 0xFF) && (c & 0xFF) == (c >> 16 & 0xFF);
		assertTrue(grey);
	}

	@Test
	public void groupViewShowsEveryMemberAndMarkerClickMakesItCurrent() throws Exception {
		MainActivity live = tile(signIn(), 0, MainActivity.class).get();
		GoogleMap map = map(live);
		List<Marker> markers = shapes(live, "markers");
		waitFor(() -> markers.size() == 1);
		// Tapping the command labelled single_view brings up both Family members.
		command(live, R.string.single_view);
		waitFor(() -> markers.size() == 2);
		LatLng dad = new LatLng(25.0478, 121.5319), mom = new LatLng(25.0314, 121.5574);
		// The camera is fitted so both positions lie strictly inside the visible region.
		assertTrue(visible(map, dad) && visible(map, mom));
		// Marker order is not assumed; Mom's is found by her position.
		Marker marker = markers.get(0).getPosition().equals(mom) ? markers.get(0) : markers.get(1);
		// Clicking a marker makes that member current and stores her id, 2, in preferences.
		live.onMarkerClick(marker);
		assertEquals("Mom", app.currentMemberJson.getString("name"));
		assertEquals(2, app.getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", Context.MODE_PRIVATE).getInt("member_id", 0));
		// Lets pending background work finish before the test ends.
		settle();
	}

	@Test
	public void searchModeShowsOwnPositionTurnsMapAndLeaves() throws Exception {
		// The device gets GPS and both sensors, plus fine-location permission, before the screen
		// opens.
		for (String feature : new String[] { PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_SENSOR_ACCELEROMETER })
			shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(acc);
		sensors.addSensor(mag);
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A first fix of 25 m accuracy is waiting before the screen opens.
		gps.simulateLocation(fix(25.04, 121.52, 25));

		MainActivity live = tile(signIn(), 0, MainActivity.class).get();
		GoogleMap map = map(live);
		List<Marker> markers = shapes(live, "markers");
		List<Circle> circles = shapes(live, "circles");
		waitFor(() -> markers.size() == 1 && circles.size() == 2);
		// The command labelled normal adds the own-position marker and a third circle whose radius
		// is the fix's accuracy.
		command(live, R.string.normal);
		assertEquals(2, markers.size());
		Circle circle = circles.get(2);
		assertEquals(new LatLng(25.04, 121.52), circle.getCenter());
		assertEquals(25, circle.getRadius(), 0);
		// A new fix moves the own marker and shrinks the circle to its 12 m accuracy.
		gps.simulateLocation(fix(25.045, 121.525, 12));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new LatLng(25.045, 121.525), markers.get(1).getPosition());
		assertEquals(12, circle.getRadius(), 0);

		// Lying flat, magnetic north towards the device's left edge: magnetic heading east,
		// turned to true north by the declination at the first fix.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.8f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { -30, 0, -40 }).build());
		// The expected bearing is 90 degrees plus the declination at the first fix, at sea level
		// and the current time, within 1 degree.
		float declination = new GeomagneticField(25.04f, 121.52f, 0, System.currentTimeMillis()).getDeclination();
		assertEquals(90 + declination, map.getCameraPosition().bearing, 1);

		// Leaving search mode removes the own marker and circle, resets the bearing to 0 and
		// unregisters the sensor listener.
		command(live, R.string.search_mode);
		assertEquals(1, markers.size());
		assertEquals(2, circles.size());
		assertEquals(0, map.getCameraPosition().bearing, 0);
		assertFalse(sensors.hasListener(live));
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void markerTapShowsItsAddress() throws Exception {
		// The geocoder shadow answers with "Street at" and the coordinates.
		MainActivity live = tile(signIn(), 0, MainActivity.class).get();
		List<Marker> markers = shapes(live, "markers");
		waitFor(() -> markers.size() == 1);
		live.onMarkerClick(markers.get(0));
		// The address replaces the third caption, and the tip view is hidden.
		waitFor(() -> text(live, R.id.top_menu_item_3_caption).equals("Street at 25.0478,121.5319"));
		assertEquals(View.GONE, live.findViewById(R.id.tip).getVisibility());
	}

	@Test
	public void navigationAndStreetViewUseMemberPosition() throws Exception {
		// Mom's position is removed on the server before sign-in.
		server.tracker(MOM).remove("position");
		ActivityController<MainActivity> live = tile(signIn(), 0, MainActivity.class);
		List<Marker> markers = shapes(live.get(), "markers");
		waitFor(() -> markers.size() == 1);
		// Both intents use the current member's position, Dad's.
		command(live.get(), R.string.navigation);
		Intent intent = shadowOf(live.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().endsWith("daddr=25.0478,121.5319"));
		command(live.get(), R.string.street_view);
		assertTrue(shadowOf(live.get()).getNextStartedActivity().getDataString().contains("cbll=25.0478,121.5319&"));

		// A member with no position leaves nothing to go to.
		click(live.get(), R.id.select_member);
		ActivityController<MartixActivity> members = open(live, MartixActivity.class);
		// Tile 2 of the member grid is Mom, the second member, after tile 0.
		tap(members.get(), 2);
		back(live, members);
		assertEquals("Mom", app.GetCurrentMember().getString("name"));
		// With no position, navigation only warns and starts no activity.
		command(live.get(), R.string.navigation);
		assertWarning(R.string.no_target_warning);
		assertTrue(shadowOf(live.get()).getNextStartedActivity() == null);
		settle();
	}

	@Test
	public void memberPickerSwitchesToMemberOfOtherGroup() throws Exception {
		String past = date(-1);
		// Group 1 member 1, Fleet's Truck, expired yesterday.
		member(1, 1).put("expire_date", past);
		ActivityController<MainActivity> live = tile(signIn(), 0, MainActivity.class);
		List<Marker> markers = shapes(live.get(), "markers");
		List<Circle> circles = shapes(live.get(), "circles");
		waitFor(() -> markers.size() == 1 && circles.size() == 2);
		click(live.get(), R.id.select_member);
		ActivityController<MartixActivity> members = open(live, MartixActivity.class);
		assertTrue(gridKeepsItsTiles(members.get()));
		// Tile 0 opens the group picker; tapping Fleet and returning lists Fleet's members, so
		// tile 2 is Truck.
		ActivityController<MartixActivity> groups = tile(members, 0, MartixActivity.class);
		tap(groups.get(), 1);
		back(members, groups);
		tap(members.get(), 2);
		back(live, members);

		waitFor(() -> markers.size() == 1 && markers.get(0).getPosition().equals(new LatLng(25.012, 121.465)));
		assertEquals("Truck", app.GetCurrentMember().getString("name"));
		assertEquals("Fleet", app.GetCurrentGroup().getString("group_name"));
		// An expired member shows the expired snippet, an icon with the "no" drawable's colours,
		// an empty speed caption and no fences.
		assertEquals(live.get().getString(R.string.expired) + ":" + Util.getSimpleLocalCDate(past), field(markers.get(0), "snippet"));
		assertTrue(colours(icon(markers.get(0))).containsAll(colours(R.drawable.no)));
		assertEquals("", text(live.get(), R.id.top_menu_item_2_caption));
		assertEquals(0, circles.size());
	}

	/**
	 * Reaches into the server's stored account, so tests can edit a member before sign-in.
	 */
	private JSONObject member(int group, int index) throws Exception {
		return server.account("demo").getJSONArray("groups").getJSONObject(group).getJSONArray("members").getJSONObject(index);
	}

	/**
	 * Now in UTC shifted by the given days, in the server's date-time format; negative days give a
	 * past date.
	 */
	private static String date(int days) {
		return LocalDateTime.now(ZoneOffset.UTC).plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static Location fix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Taps the live bar's command with the given label. */
	private static void command(MainActivity live, int label) {
		// Finds the bar child whose label matches and asserts that its click was handled. It idles
		// the main looper so the command's effects are visible, and throws if no command has that
		// label.
		LinearLayout bar = (LinearLayout) live.findViewById(R.id.live_linear_layout);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((CommandView) bar.getChildAt(i)).textView.getText().toString().equals(live.getString(label))) {
				assertTrue(bar.getChildAt(i).performClick());
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no command " + live.getString(label));
	}

	private static boolean visible(GoogleMap map, LatLng p) {
		LatLng sw = map.getProjection().getVisibleRegion().latLngBounds.southwest, ne = map.getProjection().getVisibleRegion().latLngBounds.northeast;
		// True only when the point is strictly inside the visible bounds; a point on an edge
		// counts as outside.
		return sw.latitude < p.latitude && p.latitude < ne.latitude && sw.longitude < p.longitude && p.longitude < ne.longitude;
	}

	private static Bitmap icon(Marker marker) {
		// Reads the marker's icon bitmap through its fields.
		return field(field(marker, "icon"), "bitmap");
	}

	private Set<Integer> colours(int drawable) {
		return colours(BitmapFactory.decodeResource(app.getResources(), drawable));
	}

	/** The opaque colours of a bitmap. */
	private static Set<Integer> colours(Bitmap bitmap) {
		Set<Integer> set = new HashSet<Integer>();
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) >>> 24 == 0xFF)
					set.add(bitmap.getPixel(x, y));
		return set;
	}
}
