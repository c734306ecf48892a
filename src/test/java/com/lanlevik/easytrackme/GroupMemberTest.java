/*
 * Tests group and member management, member icons and geofence editing. Each test starts from the
 * settings menu and runs against the test server, then reads results from app.GroupMemberJson or
 * the server's tracker records. Screens are chained with tile and open and unwound with back, so
 * the controllers in menu, settings, grid and member keep each parent the helpers must return to.
 * group and members search the app's cached group list. waitFor polls them until the asynchronous
 * server round trip has landed.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupMemberTest extends AppTestBase {

	/**
	 * Controllers of the open screen chain, shared by the tests and the helpers that build and
	 * unwind it.
	 */
	private ActivityController<MartixActivity> menu, settings, grid;

	@Test
	public void addGroupRefusesEmptyAndUsedNames() throws Exception {
		// Tile 0 of the group-and-member grid adds a group.
		ActivityController<AddGroupActivity> add = tile(groupMemberMenu(), 0, AddGroupActivity.class);
		TextView name = add.get().findViewById(R.id.editTextGroupName);
		// An empty name gets the required-field error and nothing is sent.
		click(add.get(), R.id.btnUpdate);
		assertEquals(app.getString(R.string.error_field_required), name.getError());
		// "family" is refused as already used against the existing "Family".
		type(add.get(), R.id.editTextGroupName, "family");
		click(add.get(), R.id.btnUpdate);
		assertEquals(app.getString(R.string.error_group_name_used), name.getError());

		type(add.get(), R.id.editTextGroupName, "Friends");
		click(add.get(), R.id.btnUpdate);
		// A valid name closes the form at once, but the group reaches the cache only after the
		// server answers. Then there are three groups: Family, Fleet and Friends.
		assertTrue(add.get().isFinishing());
		waitFor(() -> group("Friends") != null);
		assertEquals(3, app.GroupMemberJson.length());
	}

	@Test
	public void renameGroupAndDeleteOneAfterConfirmation() throws Exception {
		grid = groupMemberMenu();
		// Tile 1 updates a group and opens on the first group, Family.
		ActivityController<UpdateGroupActivity> update = tile(grid, 1, UpdateGroupActivity.class);
		assertEquals("Family", text(update.get(), R.id.editTextGroupName));
		type(update.get(), R.id.editTextGroupName, "Home");
		click(update.get(), R.id.btnUpdate);
		waitFor(() -> group("Home") != null && group("Family") == null);

		// Returns to the grid and opens a fresh form, so the renamed list is loaded again.
		back(grid, update);
		update = tile(grid, 1, UpdateGroupActivity.class);
		// Index 1 of the group picker is Fleet.
		pick(update, R.id.select_group, 1);
		assertEquals("Fleet", text(update.get(), R.id.editTextGroupName));
		// Delete only asks for confirmation; the form stays open until the dialog is accepted.
		click(update.get(), R.id.btnDelete);
		assertFalse(update.get().isFinishing());
		confirm();
		waitFor(() -> group("Fleet") == null);
		// Only the renamed Home group is left.
		assertEquals(1, app.GroupMemberJson.length());
	}

	@Test
	public void addMemberToPickedGroup() throws Exception {
		ActivityController<AddMemberActivity> add = tile(groupMemberMenu(), 2, AddMemberActivity.class);
		// With no member name the form shows the field error and does not close.
		click(add.get(), R.id.btnUpdate);
		assertEquals(app.getString(R.string.error_field_required), ((TextView) add.get().findViewById(R.id.editTextMemberName)).getError());
		assertFalse(add.get().isFinishing());

		pick(add, R.id.select_group, 1);
		assertEquals("Fleet", text(add.get(), R.id.textViewGroupName));
		type(add.get(), R.id.editTextMemberName, "Bike");
		type(add.get(), R.id.editTextImei, "358899050000060");
		click(add.get(), R.id.btnUpdate);
		// The new member is added after Fleet's existing Van and Truck.
		waitFor(() -> members("Fleet").equals("Van Truck Bike"));
	}

	@Test
	public void renameMoveAndDeleteMember() throws Exception {
		grid = groupMemberMenu();
		// Tile 3 updates a member and opens on Family's first member, Dad.
		ActivityController<UpdateMemberActivity> update = tile(grid, 3, UpdateMemberActivity.class);
		assertEquals("Dad", text(update.get(), R.id.editTextMemberName));
		// Moving to Fleet and renaming in one update takes Dad out of Family and appends him to
		// Fleet as Papa.
		pick(update, R.id.select_group, 1);
		type(update.get(), R.id.editTextMemberName, "Papa");
		click(update.get(), R.id.btnUpdate);
		waitFor(() -> members("Family").equals("Mom") && members("Fleet").equals("Van Truck Papa"));

		back(grid, update);
		// Reopened, the form starts on Mom, now Family's only member.
		update = tile(grid, 3, UpdateMemberActivity.class);
		assertEquals("Mom", text(update.get(), R.id.editTextMemberName));
		click(update.get(), R.id.btnDelete);
		confirm();
		// Family ends empty but still exists; members() would fail if the group were gone.
		waitFor(() -> members("Family").isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void presetAndCustomIconShowOnMemberGridAndLiveMarker() throws Exception {
		ActivityController<MartixActivity> icons = iconGrid(signIn());
		// Icon tile 8 picks a preset and closes the grid; it is stored under id 1 in the local
		// database as "frog".
		tap(icons.get(), 8);
		leaveIconGrid(icons);
		assertEquals("frog", new DatabaseHandler(app).GetIcon(1));
		assertShown(BitmapFactory.decodeResource(app.getResources(), R.drawable.frog));

		// The device's picker hands back a content Uri whose stream is a PNG twice the icon's size.
		icons = iconGrid(menu);
		// Tile 0 of the icon grid opens the custom icon screen, which starts the content picker
		// straight away.
		ActivityController<CustomIconActivity> custom = tile(icons, 0, CustomIconActivity.class);
		Bitmap preset = BitmapFactory.decodeResource(app.getResources(), R.drawable.vehicle);
		// A single-colour picture twice the preset's size. The expected result is the same colour
		// at the preset's size, so the picked image is scaled to the preset icon's dimensions.
		Bitmap picture = Bitmap.createBitmap(preset.getWidth() * 2, preset.getHeight() * 2, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 40, 160));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The stream must be registered before the result is delivered, because the screen reads
		// the Uri as soon as it arrives.
		shadowOf(custom.get().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		ShadowActivity.IntentForResult picker = shadowOf(custom.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		shadowOf(custom.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		back(icons, custom);
		leaveIconGrid(icons);
		Bitmap expected = Bitmap.createBitmap(preset.getWidth(), preset.getHeight(), Bitmap.Config.ARGB_8888);
		expected.eraseColor(Color.rgb(200, 40, 160));
		assertShown(expected);
	}

	@Test
	public void fencesAreShownEditedOnTheMapUpdatedAndAdded() throws Exception {
		// Settings is main-menu tile 3, and its tile 6 opens the geofence form.
		settings = tile(signIn(), 3, MartixActivity.class);
		ActivityController<UpdateGeofenceActivity> form = tile(settings, 6, UpdateGeofenceActivity.class);
		// Dad's first fence fills the form.
		waitFor(() -> text(form.get(), R.id.editTextGeofenceName).equals("Home"));
		assertEquals("300", text(form.get(), R.id.textViewGeofenceRadius));
		// His second fence, picked in the fence list.
		Spinner fences = form.get().findViewById(R.id.spinnerGeofenceName);
		// Idling the main looper runs the spinner's selection listener before the fields are read.
		fences.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Office", text(form.get(), R.id.editTextGeofenceName));
		assertEquals("500", text(form.get(), R.id.textViewGeofenceRadius));
		fences.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25.0418", text(form.get(), R.id.textViewGeofenceLatitude));
		assertEquals("121.5437", text(form.get(), R.id.textViewGeofenceLongitude));
		assertTrue(((RadioButton) form.get().findViewById(R.id.radioBoth)).isChecked());

		// Update: stored by the server, and the form closes.
		type(form.get(), R.id.editTextGeofenceName, "House");
		// IN is stored as alert_mode 1, as the server check below shows; OUT later stores 2.
		check(form, R.id.radioIN);
		click(form.get(), R.id.btnUpdate);
		waitFor(() -> form.get().isFinishing());
		// The server record of the first fence has taken the new name and mode.
		JSONObject home = server.tracker(DAD).getJSONArray("geofences").getJSONObject(0);
		assertEquals("House", home.getString("name"));
		assertEquals(1, home.getInt("alert_mode"));
		back(settings, form);

		// Dad has two fences: a third is refused.
		ActivityController<UpdateGeofenceActivity> next = tile(settings, 6, UpdateGeofenceActivity.class);
		waitFor(() -> text(next.get(), R.id.editTextGeofenceName).equals("House"));
		// With two fences already, adding a third gives the geofence_over warning.
		click(next.get(), R.id.btnAdd);
		assertWarning(R.string.geofence_over);

		// Mom, picked with the member button, has none: update sends nothing, a blank field is refused.
		pick(next, R.id.select_member, 2);
		Spinner momFences = next.get().findViewById(R.id.spinnerGeofenceName);
		waitFor(() -> momFences.getAdapter().getCount() == 0);
		assertEquals("Mom", text(next.get(), R.id.textViewMemberName));
		// Mom has no fence to update, so no request starts and the progress view stays hidden.
		click(next.get(), R.id.btnUpdate);
		assertEquals(View.GONE, next.get().findViewById(R.id.progress_status).getVisibility());
		type(next.get(), R.id.editTextGeofenceName, "");
		click(next.get(), R.id.btnAdd);
		assertWarning(R.string.blank);

		// The map editor: a tap makes a 100 m circle, the centre is dragged, then the handle.
		click(next.get(), R.id.select_geofence);
		ActivityController<GeofenceActivity> editor = open(next, GeofenceActivity.class);
		GeofenceActivity map = editor.get();
		// A map tap makes a 100 m circle with a centre marker and a resize handle.
		map.onMapClick(new LatLng(25.03, 121.56));
		Circle circle = field(map, "myCircle");
		assertEquals(100, circle.getRadius(), 0);
		Marker centre = field(map, "myMarkerCenter"), handle = field(map, "myMarkerResize");
		LatLng moved = new LatLng(25.035, 121.555);
		// While the centre is dragged, each drag event moves the circle with it.
		map.onMarkerDragStart(centre);
		centre.setPosition(moved);
		map.onMarkerDrag(centre);
		assertEquals(moved, circle.getCenter());
		map.onMarkerDragEnd(centre);
		// After the drag ends, the handle is put back due east of the new centre, on the same
		// latitude.
		assertEquals(moved.latitude, handle.getPosition().latitude, 1e-9);
		assertTrue(handle.getPosition().longitude > moved.longitude);
		// The handle is dragged 0.002 degrees north of the centre.
		map.onMarkerDragStart(handle);
		handle.setPosition(new LatLng(25.037, 121.555));
		map.onMarkerDragEnd(handle);
		// 0.002 degrees of latitude on the editor's 6366 km earth.
		int radius = (int) (Math.toRadians(0.002) * 6366000);
		// 0.002 degrees is 3.49e-5 rad, and times 6,366,000 m that is 222.2, cast to 222. It is
		// shown as the radius label, a colon, 222 and m.
		assertEquals(app.getString(R.string.radius) + ":" + radius + "m", text(editor.get(), R.id.textViewRadius));
		// OK hands the centre and radius back to the form.
		click(map, R.id.btnOK);
		back(next, editor);
		assertEquals("25.035", text(next.get(), R.id.textViewGeofenceLatitude));
		assertEquals("121.555", text(next.get(), R.id.textViewGeofenceLongitude));
		assertEquals(String.valueOf(radius), text(next.get(), R.id.textViewGeofenceRadius));

		// Add: stored by the server for Mom.
		type(next.get(), R.id.editTextGeofenceName, "School");
		check(next, R.id.radioOUT);
		click(next.get(), R.id.btnAdd);
		waitFor(() -> next.get().isFinishing());
		// Mom's new fence is her first, so its seq is 0. It carries the dragged centre, the 222 m
		// radius and OUT as alert_mode 2.
		JSONArray added = server.tracker(MOM).getJSONArray("geofences");
		assertEquals(1, added.length());
		assertEquals("School", added.getJSONObject(0).getString("name"));
		assertEquals(0, added.getJSONObject(0).getInt("seq"));
		assertEquals(25.035, added.getJSONObject(0).getDouble("latitude"), 1e-9);
		assertEquals(121.555, added.getJSONObject(0).getDouble("longitude"), 1e-9);
		assertEquals(radius, added.getJSONObject(0).getInt("distance"));
		assertEquals(2, added.getJSONObject(0).getInt("alert_mode"));
	}

	/**
	 * Clicks a radio button and checks that it became selected.
	 */
	private static void check(ActivityController<? extends Activity> screen, int radio) {
		RadioButton button = screen.get().findViewById(radio);
		button.performClick();
		assertTrue(button.isChecked());
	}

	/**
	 * The update-member screen, kept so leaveIconGrid can step back through it.
	 */
	private ActivityController<UpdateMemberActivity> member;

	/** From the main menu: Setting, group and member, update member, its icon button. */
	private ActivityController<MartixActivity> iconGrid(ActivityController<MartixActivity> main) throws Exception {
		// Stores each controller of the chain in the fields, so leaveIconGrid can unwind it later.
		menu = main;
		settings = tile(menu, 3, MartixActivity.class);
		grid = tile(settings, 0, MartixActivity.class);
		member = tile(grid, 3, UpdateMemberActivity.class);
		click(member.get(), R.id.select_icon);
		// The icon button opens the icon grid as another MartixActivity.
		return open(member, MartixActivity.class);
	}

	/** Back from the icon grid (closed by its pick) to the main menu. */
	private void leaveIconGrid(ActivityController<MartixActivity> icons) throws Exception {
		// Picking an icon must already have finished the grid before the chain is unwound.
		assertTrue(icons.get().isFinishing());
		back(member, icons);
		back(grid, member);
		back(settings, grid);
		back(menu, settings);
	}

	/** Dad's marker on Live, and his tile on the member grid that Live's member button opens, show the icon. */
	private void assertShown(Bitmap icon) throws Exception {
		// Live's marker table is keyed by DAD; the marker's icon bitmap is read through its
		// fields.
		ActivityController<MainActivity> live = tile(menu, 0, MainActivity.class);
		Map<String, Object> markers = field(live.get(), "membersTable");
		waitFor(() -> markers.containsKey(DAD));
		assertTrue(icon.sameAs(field(field(markers.get(DAD), "icon"), "bitmap")));

		click(live.get(), R.id.select_member);
		ActivityController<MartixActivity> members = open(live, MartixActivity.class);
		GridView view = members.get().findViewById(R.id.gridViewMartix);
		// Tile 1 of the member grid is Dad's, after tile 0.
		ImageView tile = view.getAdapter().getView(1, null, view).findViewById(R.id.grid_item_image);
		assertTrue(icon.sameAs(((BitmapDrawable) tile.getDrawable()).getBitmap()));
		// Returns to the main menu, so a later iconGrid(menu) starts from there.
		back(live, members);
		back(menu, live);
	}

	private ActivityController<MartixActivity> groupMemberMenu() throws Exception {
		settings = tile(signIn(), 3, MartixActivity.class);
		return tile(settings, 0, MartixActivity.class);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private JSONObject group(String name) {
		// Linear search by exact, case-sensitive name; null when no group matches.
		for (int i = 0; i < app.GroupMemberJson.length(); i++)
			if (app.GroupMemberJson.optJSONObject(i).optString("group_name").equals(name))
				return app.GroupMemberJson.optJSONObject(i);
		return null;
	}

	/** The group's member names, space separated. */
	private String members(String name) {
		// The group must exist, since a null from group() would fail here.
		JSONArray members = group(name).optJSONArray("members");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < members.length(); i++)
			names.append(' ').append(members.optJSONObject(i).optString("name"));
		// trim drops the leading space, and a group with no members gives "".
		return names.toString().trim();
	}
}
