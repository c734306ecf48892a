/*
 * Shows a live map of one tracked member or of a whole group, fed by JSON messages from a bound
 * service. Requests for last positions, live updates and geofences go out through mBoundService
 * when the service connects or the view changes. Replies arrive in messageReceived, move to the UI
 * thread through mHandler, and processMessage routes them to getLocation, changeState or
 * drawGeofence. Three imei-keyed tables hold the shared state: member profiles, the marker drawn
 * for each member, and each member's last location JSON, which is cached in shared preferences on
 * stop and used to place the camera on the next create. An optional search mode adds the device's
 * own GPS fix and compass heading, rotating the map and zooming so the user and all members stay
 * in view.
 */
package com.lanlevik.easytrackme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location, sensor and marker-click listener, so registerSensor,
 * unregisterSensor and onCreate pass this to the location manager, the sensor manager and the map.
 */
public class MainActivity extends BaseFragmentActivity implements
		LocationListener, SensorEventListener, OnMarkerClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * What value for handler messages carrying a server JSON object; it must differ from
	 * ADDRESS_REQUEST so the handler's switch can tell the two apart.
	 */
	public static final int MESSAGE_RECEIVE = 1;
	
	/**
	 * Sent as the "type" extra when the settings button opens MartixActivity.
	 */
	private static final int TYPE_SETTING = 2;
	/**
	 * What value for handler messages carrying the address string looked up after a marker click.
	 */
	public static final int ADDRESS_REQUEST = 2;

	public static final int MENU_FIRST = Menu.FIRST;
	public static final int MENU_ITEM_1 = Menu.FIRST;
	public static final int MENU_ITEM_2 = Menu.FIRST + 1;
	public static final int MENU_ITEM_3 = Menu.FIRST + 2;
	public static final int MENU_ITEM_4 = Menu.FIRST + 3;

	/**
	 * Minimum time between GPS updates passed to requestLocationUpdates, in milliseconds: 1000 *
	 * 30 = 30000, so fixes come at most every 30 seconds.
	 */
	private static final int MIN_TIME = 1000 * 30;
	/**
	 * Minimum movement between GPS updates, in metres as LocationManager expects.
	 */
	private static final int MIN_DISTANCE = 10;
	
	/**
	 * Point used by the navigation and street view buttons; set by a marker click or by those
	 * buttons in single view, and reset to null by clearMarker.
	 */
	private LatLng target = null;
	/**
	 * True while search mode is on; sensors and GPS updates are registered only in this state, and
	 * the camera then follows the device instead of the members.
	 */
	private boolean mbSearch = false;
	/**
	 * True for group view, false for single-member view; it selects which request each request
	 * method sends and how getLocation updates the top bar and the camera.
	 */
	private boolean mbGroup = false;
	/**
	 * Circle around the device's own position sized to the fix accuracy; exists only in search
	 * mode after the first fix.
	 */
	private Circle myAccuracyCircle = null;
	/**
	 * Geofence circles drawn on the map, kept so clearMarker can remove them before a reload.
	 */
	private List<Circle> geofenceList = new ArrayList<Circle>();

	/**
	 * Built from the first fix of a search session to supply the magnetic declination; reset to
	 * null when search mode ends so the next session computes it again.
	 */
	private static GeomagneticField gmf = null;
	/**
	 * Holds the last LowPassFilter result before its values are copied into the per-sensor arrays.
	 */
	private static float[] smooth = new float[3];
	private static LocationManager locationMgr = null;
	
	/**
	 * Marker currently shown for each member, keyed by imei; getLocation replaces an entry by
	 * removing the old marker first.
	 */
	private Hashtable<String, Marker> membersTable = new Hashtable<String, Marker>();
	/**
	 * Profile JSON of each member in the current view; getLocation ignores any location whose imei
	 * is not here.
	 */
	private Hashtable<String, JSONObject> membersProfileTable = new Hashtable<String, JSONObject>();
	/**
	 * Last location JSON received per imei; changeState redraws from it and saveMemberDataToCache
	 * persists it.
	 */
	private Hashtable<String, JSONObject> membersDataTable = new Hashtable<String, JSONObject>();

	private Handler mHandler;
	private ImageView mTopTag;
	private ImageView mBottomTag;
	private ImageView myspeedImage;
	private ImageView myTipImage;
	private TextView mydata_time;
	private TextView myspeed;
	private TextView myaddress;

	/**
	 * Marker for the device's own position in search mode, created on the first fix and moved on
	 * later ones.
	 */
	private Marker myMarker;

	private GoogleMap myMap;
	/**
	 * Filtered accelerometer and magnetometer readings; each event updates only its own array, and
	 * both feed getRotationMatrix together.
	 */
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;
	/**
	 * Work buffers for SensorManager.getRotationMatrix and getOrientation, allocated once in
	 * onCreate.
	 */
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;

	private SensorManager sensorManager;
	private Sensor sensorAccelerometer;
	private Sensor sensorMagneticField;
	private float azimuth = 0f;
	/**
	 * Bounds last built by createSearchBounds; onSensorChanged uses it as a one-shot flag to refit
	 * the zoom after the map rotates.
	 */
	private LatLngBounds searchBounds = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it is already true while the base class runs its own
		// onCreate.
		checkOnMessage = true;
		super.onCreate(savedInstanceState);
		super.customActionBar(getString(R.string.live),true);
		
		// The map fragment is declared in the activity_main layout returned by
		// getLayoutResourceId.
		myMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		myMap.setMapType( GoogleMap.MAP_TYPE_NORMAL);
		myMap.getUiSettings().setZoomControlsEnabled(false);
		myMap.getUiSettings().setCompassEnabled(false);
		myMap.setOnMarkerClickListener(this);
		
		// Without a cached position for the current member, the camera shows the whole world at
		// zoom 1 until the first location arrives.
		LatLng last_point = loadLastPositionFromCache();
		if(last_point != null){
			myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last_point, 16f));
		} else {
			myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0,0), 1f));
		}

		// Each set method appends one button to the bottom bar, so the call order here is the
		// order of the buttons.
		this.setTopMenu();
		this.setBottomMenu();
		this.setSelectTracker();
		PackageManager PM = getPackageManager();
		boolean gps = PM.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		boolean compass = PM
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		boolean acc = PM
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		// The search mode button exists only on devices with GPS, a compass and an accelerometer,
		// since search mode needs all three.
		if (gps && compass && acc) {
			this.setSearchMode();
		}
		this.setHistory();
		this.setEvent();
		this.setSetting();
		this.setNavigation();
		this.setStreetView();
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// The wake-up button is added only on devices with telephony.
		if(manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE) {
			this.setWakeup();
		}
		
		this.createHandler();
		
	    // Sensors are registered only later, in onStart or by the search toggle, so these buffers
	    // exist before any sensor event can arrive.
	    valuesAccelerometer = new float[3];
	    valuesMagneticField = new float[3];
	    matrixR = new float[9];
	    matrixI = new float[9];
	    matrixValues = new float[3];
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restores the sensor and GPS listeners that onStop removed, when search mode was left on.
		if(mbSearch){
			registerSensor();
		}
		
		// The screen stays on only while the activity is visible; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mbSearch) {
			unregisterSensor();
		}
		// Persists each member's last location so loadLastPositionFromCache can place the camera
		// on the next create.
		saveMemberDataToCache();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		Log.i(TAG, "onServiceConnected");
		
		// The requests need the bound service, so they are first issued here once it is connected.
		this.requestLastPosition();
		this.requestLive();
		this.requestGeofence();
	}

	@Override
	protected void messageReceived(JSONObject message) {
		// Hands the message to mHandler, which was created on the main thread in onCreate, so
		// processMessage and all map and view updates run there.
		Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
	}

	/**
	 * Draws or redraws one member's marker from a location JSON and, in single view, fills the top
	 * bar. The icon is the member's bitmap, turned grey when "online" is false and overlaid with
	 * one of two images by the expire_date checks. The camera then fits all markers, zooms to this
	 * one, or is handed to createSearchBounds in search mode. Any missing key throws and is
	 * logged, leaving the member's old marker removed.
	 */
	private void getLocation(JSONObject location){
		try {
			
			String imei = location.getString("imei");
			// Locations for members outside the current view are dropped.
			if(membersProfileTable.containsKey(imei)){
				String extraInfo = null;
				JSONObject member = membersProfileTable.get(imei);
				boolean showInfoWindow = false;
				LatLng latlng = new LatLng(location.getDouble("latitude"), location.getDouble("longitude"));
				
				// A member seen for the first time gets showInfoWindow true, so its info window
				// opens once in single view; later updates only replace the marker.
				if (membersTable.containsKey(imei)) {
					membersTable.get(imei).remove();
				} else {
					showInfoWindow = true;
				}
				
				Bitmap bitmap = Util.getIcon(this, member.getInt("member_id"));
				// Battery percent from the last digit of status: status 13 gives 3 * 25 = 75. When
				// status2 is present it wins: 45 % 32 = 13 gives 65, and 31 gives 155, capped to
				// 100.
				int battery = (location.getInt("status")%10)*25;
				if(location.has("status2")){
					battery = Math.min(100, (location.getInt("status2")%32)*5);
				}
				if(location.has("online")){
					boolean online = location.getBoolean("online");
					if(online==false){
						bitmap = Util.toGrayscale(bitmap);
					}
				} 
				if(member.has("expire_date")){
					// The first check picks the "no" overlay and the expired text, otherwise the
					// 30 check picks the "help" overlay and the will_expire text; when neither
					// holds, the icon and the snippet stay plain.
					if(Util.compareDate(0,member.getString("expire_date"))){
						bitmap = Util.expireImages(bitmap,BitmapFactory.decodeResource(getResources(),R.drawable.no));
						extraInfo = getString(R.string.expired) + ":" +Util.getSimpleLocalCDate(member.getString("expire_date"));
					} else if(Util.compareDate(30,member.getString("expire_date"))){
						bitmap = Util.expireImages(bitmap,BitmapFactory.decodeResource(getResources(),R.drawable.help));
						extraInfo = getString(R.string.will_expire) + ":" +Util.getSimpleLocalCDate(member.getString("expire_date"));
					}
				} 
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
				Marker marker = myMap.addMarker(new MarkerOptions()
						.position(latlng).anchor(0.5f, 0.5f)
						.icon(bitmapDescriptor));
				marker.setTitle(member.getString("name"));
				String localtime = Util.getLocalCDate(location.getString("data_time"));
				// In group view the snippet always shows the local time, even for an expired
				// member.
				if(extraInfo!=null && !mbGroup){
					marker.setSnippet(extraInfo);
				} else {
					marker.setSnippet(localtime);
				}
				membersTable.put(imei, marker);
				membersDataTable.put(imei, location);
				if (!mbGroup) {
					mydata_time.setText(localtime);
					myspeed.setText(location.getString("speed")+"/km");
					
					myTipImage.setVisibility(View.VISIBLE);
					myaddress.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					myaddress.setText(String.format(" %3d", battery)+"% ");
					// When both low bits of validity are set, the top bar shows the cell icon with
					// no speed; otherwise the speed icon and value.
					if((location.getInt("validity")&3)==3){
						myspeedImage.setImageResource(R.drawable.cell);
						myspeed.setText("");
					} else {
						myspeedImage.setImageResource(R.drawable.speed);
						myspeed.setText(location.getString("speed")+"/km");
					}
				}
				if(!mbSearch){
					if(mbGroup){
						// The group fit includes every stored marker, with 50 pixels of padding;
						// the table holds at least the marker just added, so the bounds are never
						// empty.
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						Enumeration<String> enumKey = membersTable.keys();
						while (enumKey.hasMoreElements()) {
							String key = enumKey.nextElement();
							Marker val = membersTable.get(key);
							builder.include(val.getPosition());
						}
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
						myMap.moveCamera(cameraUpdate);
					} else {
						myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f));
						if(showInfoWindow)
							marker.showInfoWindow();
					}
				} else {
					// In search mode the camera is fitted by createSearchBounds instead.
					createSearchBounds();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the new online flag in the member's last location and redraws it, so getLocation
	 * greys or restores the icon. Members without stored data are ignored, and the outer catch
	 * drops every other failure.
	 */
	private void changeState(String imei,boolean online){
		try{
			if(membersDataTable.containsKey(imei)){
				JSONObject location = membersDataTable.get(imei);
				try {
					location.put("online", online);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.getLocation(location);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Removes every member marker and geofence circle and empties the tables and the target. The
	 * device's own marker and accuracy circle are left as they are.
	 */
	private void clearMarker() {
		try {
			if(!membersTable.isEmpty()){
				Enumeration<String> enumKey = membersTable.keys();
				while (enumKey.hasMoreElements()) {
					String key = enumKey.nextElement();
					Marker marker = membersTable.get(key);
					marker.remove();
				}
				membersTable.clear();				
			} 
			for(int i=0;i<geofenceList.size();i++){
				geofenceList.get(i).remove();
			}
			geofenceList.clear();
			target = null;
			membersProfileTable.clear();
			membersDataTable.clear();
		} catch (Exception e) {
			Log.e("Live", "clearMarker: Error", e);
		}
	}
	
	/**
	 * Clears the map, then loads the profiles for the current view into membersProfileTable before
	 * sending the request, so the reply's locations match known members. Group view asks by
	 * group_id with get_last_positions, single view by imei with get_last_position. Nothing is
	 * sent when there is no current group or member.
	 */
	private void requestLastPosition(){
		try {
			this.clearMarker();
			Globals g = (Globals) getApplicationContext();

			JSONObject out = new JSONObject();
			JSONObject data = new JSONObject();
			if (mbGroup) {
				JSONObject group = g.GetCurrentGroup();
				if (group != null) {
					data.put("target", "get_last_positions");
					data.put("group_id", group.getInt("group_id"));
					// The inner object is stored as a string under "data"; processMessage parses
					// replies the same way.
					out.put("data", data.toString());

					if (group.has("members")) {
						JSONArray members = group.getJSONArray("members");
						for (int i = 0; i < members.length(); i++) {
							JSONObject member = members.getJSONObject(i);
							membersProfileTable.put(member.getString("imei"),member);
						}
					}
					mBoundService.SendMessage(out);
				}
			} else {
				JSONObject member = g.GetCurrentMember();
				if (member != null) {
					membersProfileTable.put(member.getString("imei"),member);
					data.put("target", "get_last_position");				
					data.put("imei", member.getString("imei"));
					out.put("data", data.toString());
					mBoundService.SendMessage(out);
				}
			}

		} catch (Exception e) {
			Log.e("Live", "S: Error", e);
		}
	}
	
	/**
	 * Tells the service which imeis to stream live locations for. In group view with no current
	 * group, and in single view with no member, the message is still sent with an empty members
	 * array.
	 */
	private void requestLive(){
		try {
			Globals g = (Globals) getApplicationContext();

			JSONObject out = new JSONObject();
			JSONObject data = new JSONObject();
			JSONArray members = new JSONArray();
			data.put("target", "set_live_member");				
		
			if (mbGroup) {
				JSONObject jObject = g.GetCurrentGroup();
				if (jObject != null) {
					if(jObject.has("members")){
						JSONArray groupMembers = jObject.getJSONArray("members");
						for(int i=0;i<groupMembers.length();i++){
							members.put(groupMembers.getJSONObject(i).getString("imei"));
						}
					}
				}
			} else {
				JSONObject member = g.GetCurrentMember();
				if (member != null) {
					members.put(member.getString("imei"));
				}
			}
			data.put("members", members);
			out.put("data", data.toString());
			mBoundService.SendMessage(out);
		} catch (Exception e) {
			Log.e("Live", "S: Error", e);
		}
	}	

	/**
	 * Looks up the top bar views used by getLocation and the address handler, and makes the top
	 * tag fold the top group in and out, flipping its arrow icon.
	 */
	private void setTopMenu() {
		mydata_time = (TextView)findViewById(R.id.top_menu_item_1_caption);
		myspeed = (TextView)findViewById(R.id.top_menu_item_2_caption);
		myaddress = (TextView)findViewById(R.id.top_menu_item_3_caption);
		mTopTag = (ImageView)findViewById(R.id.live_top_tag);
		myspeedImage = (ImageView)findViewById(R.id.top_menu_item_2_icon);
		myTipImage = (ImageView)findViewById(R.id.tip);
		
		mTopTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_top_group);
				if (layoutGroup.getVisibility() == View.VISIBLE) {
					mTopTag.setImageResource(R.drawable.down_arrow);
					layoutGroup.setVisibility(View.GONE);
				} else {
					mTopTag.setImageResource(R.drawable.up_arrow);
					layoutGroup.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * The bottom tag folds the command bar; its arrows point the opposite way from the top tag's,
	 * since the bar sits at the bottom.
	 */
	private void setBottomMenu() {
		mBottomTag = (ImageView)findViewById(R.id.live_bottom_tag);
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		mBottomTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layoutGroup.getVisibility() == View.VISIBLE) {
					mBottomTag.setImageResource(R.drawable.up_arrow);
					layoutGroup.setVisibility(View.GONE);
				} else {
					mBottomTag.setImageResource(R.drawable.down_arrow);
					layoutGroup.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void setSearchMode() {
		
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this,
				R.drawable.live_mode, getString(R.string.normal));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving search mode removes the device's marker and circle, clears gmf and the
				// heading, turns the map back to bearing 0 and refits the camera to the members
				// with normalBounds.
				if (mbSearch) {
					myMap.getUiSettings().setCompassEnabled(false);
					myCommandView.imageView.setImageResource(R.drawable.live_mode);
					mbSearch = !mbSearch;
					myCommandView.textView.setText(getString(R.string.normal));

					unregisterSensor();
					if (myMarker != null) {
						myMarker.remove();
					}
					if (myAccuracyCircle != null) {
						myAccuracyCircle.remove();
					}
					myAccuracyCircle = null;
					myMarker = null;
					gmf = null;
					azimuth = 0f;
					updateCamera(azimuth);
					normalBounds();
				} else {
					// Entering search mode turns on the map's compass and starts the sensors and
					// GPS; the camera then follows onLocationChanged and onSensorChanged.
					myMap.getUiSettings().setCompassEnabled(true);
					myCommandView.imageView.setImageResource(R.drawable.search_mode);
					mbSearch = !mbSearch;
					myCommandView.textView.setText(getString(R.string.search_mode));
					registerSensor();
				}
			}
		});
	}

	private void setSelectTracker() {
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.single,
				getString(R.string.single_view));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Group view hides the top info bar, since it shows data for one member only.
				LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.top_menu_linear_info);
				if (mbGroup) {
					myCommandView.imageView.setImageResource(R.drawable.single);
					myCommandView.textView.setText(getString(R.string.single_view));
					layoutGroup.setVisibility(View.VISIBLE);
				} else {
					myCommandView.imageView.setImageResource(R.drawable.group);
					myCommandView.textView.setText(getString(R.string.group_view));
					layoutGroup.setVisibility(View.GONE);
				}
				// The flag is flipped before the three requests because each of them reads mbGroup
				// to choose what to send.
				mbGroup = !mbGroup;
				requestLastPosition();
				requestLive();
				requestGeofence();
			}
		});
	}

	private void setHistory() {
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		CommandView myCommandView = new CommandView(this, R.drawable.history,
				getString(R.string.history));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,HistoryActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void setEvent() {

		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		CommandView myCommandView = new CommandView(this, R.drawable.location,
				getString(R.string.event));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,EventActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void setNavigation() {
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		CommandView myCommandView = new CommandView(this, R.drawable.navigation,getString(R.string.navigation));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // In single view the only marker is the current member's, so target is taken from
			    // it; in group view target stays as the last clicked marker, or null.
			    if (mbGroup == false && membersTable.size() > 0) {
					Enumeration<String> enumKey = membersTable.keys();
					while (enumKey.hasMoreElements()) {
						String key = enumKey.nextElement();
						Marker val = membersTable.get(key);
						target = val.getPosition();
					}
				}
				
				// With no target, a warning is shown instead of starting a directions intent.
				if (target == null) {
					Util.showWarning(MainActivity.this, getString(R.string.no_target_warning));
				} else {
					startActivity(new Intent(
							android.content.Intent.ACTION_VIEW, Uri
							.parse("http://maps.google.com/maps?f=d&daddr="+ String.valueOf(target.latitude) +","+ String.valueOf(target.longitude))));
				}
			}
		});
	}

	private void setStreetView() {
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		CommandView myCommandView = new CommandView(this, R.drawable.street,getString(R.string.street_view));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			  
			    // Picks the target the same way as the navigation button, then opens street view
			    // at it.
			    if (mbGroup == false && membersTable.size() > 0) {
					Enumeration<String> enumKey = membersTable.keys();
					while (enumKey.hasMoreElements()) {
						String key = enumKey.nextElement();
						Marker val = membersTable.get(key);
						target = val.getPosition();
					}
				}
				
				if (target == null) {
					Util.showWarning(MainActivity.this, getString(R.string.no_target_warning));
				} else {
					startActivity(new Intent(
							android.content.Intent.ACTION_VIEW, Uri
							.parse("google.streetview:cbll=" + String.valueOf(target.latitude) +","+ String.valueOf(target.longitude) + "&cbp=1,90,,0,1.0&mz=8")));
				}
			}
		});
	}
	
	private void setWakeup() {
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		CommandView myCommandView = new CommandView(this, R.drawable.wakeup_small_g,getString(R.string.wake_up));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,	WakeUpActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void setSetting() {
		LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		CommandView myCommandView = new CommandView(this, R.drawable.setting,getString(R.string.setting));
		layoutGroup.addView(myCommandView);
		myCommandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,MartixActivity.class);
				intent.putExtra("type", TYPE_SETTING);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
            // A member picked with RESULT_OK reloads positions, the live list and geofences, as on
            // connect.
            switch (requestCode) {
            case WAIT_MEMBER_SELECT:
            	this.requestLastPosition();
            	this.requestLive();
            	this.requestGeofence();
                break;   
            default:
            	break;
            }
        } 
	}

	/**
	 * Registers the accelerometer and magnetometer (each only when the device has it) and GPS
	 * updates, all with this activity as listener. If any step throws, the listeners already
	 * registered are removed and the method returns. Otherwise the last known GPS fix, or failing
	 * that the network fix, is fed to onLocationChanged so the device marker appears before the
	 * first new fix.
	 */
	private void registerSensor() {
		try {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			if (sensorAccelerometer != null) {
				sensorManager.registerListener(this, sensorAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (sensorMagneticField != null) {
				sensorManager.registerListener(this, sensorMagneticField,SensorManager.SENSOR_DELAY_NORMAL);
			}
			
			locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		} catch (Exception e) {
			try {
				if (sensorManager != null) {
					sensorManager.unregisterListener(this, sensorAccelerometer);
					sensorManager.unregisterListener(this, sensorMagneticField);
					sensorManager = null;
				}
				if(locationMgr != null){
					locationMgr.removeUpdates(this);
					locationMgr = null;
				}
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}	
		try{
			Location gps = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER );
			if (gps != null) {
				onLocationChanged(gps);
			} else if (network != null) {
				onLocationChanged(network);
			}				
		} catch (Exception e) {

		}
	}
	
	/**
	 * Undoes registerSensor; any failure, such as locationMgr already being null, is caught and
	 * logged.
	 */
	private void unregisterSensor() {
		try {
			if (sensorAccelerometer != null) {
				sensorManager.unregisterListener(this, sensorAccelerometer);
			}
			if (sensorMagneticField != null) {
				sensorManager.unregisterListener(this, sensorMagneticField);
			}
			sensorManager = null;
			
			locationMgr.removeUpdates(this);
			locationMgr = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(Location location) {
		LatLng locLatLng = new LatLng(location.getLatitude(),location.getLongitude());
		myMap.moveCamera(CameraUpdateFactory.newLatLng(locLatLng));

		try {
			if (gmf == null) {
				gmf = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(),(float)location.getAltitude(), System.currentTimeMillis());
			}
			if (myMarker == null) {
				CircleOptions circleOptions = new CircleOptions().center(locLatLng).radius(location.getAccuracy()).strokeColor(0xFF0000FF).strokeWidth(5.0f);
				myAccuracyCircle = myMap.addCircle(circleOptions);
				myMarker = myMap.addMarker(new MarkerOptions().position(locLatLng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));
				myMarker.setTitle(getString(R.string.me));
			} else {
				myAccuracyCircle.setCenter(locLatLng);
				myAccuracyCircle.setRadius(location.getAccuracy());
				myMarker.setPosition(locLatLng);
			}
			createSearchBounds();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the current camera position and changes only its bearing, so target, zoom and tilt
	 * are kept.
	 */
	private void updateCamera(float bearing) {
		try {
	       CameraPosition oldPos = myMap.getCameraPosition();
	       CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
	       myMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));			
		} catch (Exception e) {

		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					// The filtered values are copied into the stored array, so the next reading of
					// the same sensor is filtered against them.
					smooth = LowPassFilter.filter(0.5f, 1.0f, event.values,valuesAccelerometer);
					for (int i = 0; i < 3; i++)
						valuesAccelerometer[i] = smooth[i];
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					smooth = LowPassFilter.filter(0.5f, 1.0f, event.values,	valuesMagneticField);
					for (int i = 0; i < 3; i++)
						valuesMagneticField[i] = smooth[i];
					break;
			}
			// Both arrays start at zero until each sensor reports; getRotationMatrix returns false
			// when the readings cannot give a matrix, and the event is then skipped.
			boolean success = SensorManager.getRotationMatrix(matrixR, matrixI,valuesAccelerometer, valuesMagneticField);
			if (success) {
				SensorManager.getOrientation(matrixR, matrixValues);
				// Radians from getOrientation become degrees folded into 0..360, then the
				// declination from gmf is added: -30° becomes 330°, and with a declination of
				// 5 the heading is 335. Until the first fix sets gmf, this line throws and the
				// catch drops the event, so the camera does not turn before a location is known.
				float heading = (float) (Math.toDegrees(matrixValues[0]) + 360) % 360 + gmf.getDeclination();
				// Changes of one degree or less are ignored, so small jitter does not turn the
				// camera.
				if (Math.abs(azimuth - heading) > 1) {
					azimuth = heading;
					updateCamera(azimuth);
					// searchBounds is non-null only right after createSearchBounds ran. The next
					// heading change refits the zoom once. The refit sets searchBounds again, so
					// it is cleared after the call.
					if(searchBounds!=null){
						createSearchBounds();
						searchBounds = null;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
   }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		try {
			// A null sensor throws into this method's own catch, so it is ignored.
			if (sensor == null) {
				throw new NullPointerException();
			}
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
				Log.e(TAG, "Compass data unreliable");
			}
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		try {
			marker.showInfoWindow();
			// The address field is cleared at once and filled when the ADDRESS_REQUEST message
			// arrives.
			myaddress.setText("");
			final LatLng latlng = marker.getPosition();
			target = latlng;
			String imei = this.getImeiByMarker(marker);
			// The device's own marker is not in membersTable, so getImeiByMarker returns null for
			// it and the group branch is skipped.
			if(mbGroup==true && imei!=null && membersProfileTable.containsKey(imei)){
				Globals g = (Globals)getApplicationContext();
				g.currentMemberJson = membersProfileTable.get(imei);
				SharedPreferences sharedPref = getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID",MODE_PRIVATE);
				Editor editor = sharedPref.edit();
				editor.putInt("member_id", g.currentMemberJson.getInt("member_id"));
				editor.commit();
			}
			
			// The lookup runs off the main thread, and its result returns through mHandler so the
			// text view is set on the main thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Resources res = getResources();
						Configuration conf = res.getConfiguration();
						String address = Util.getAddress(String.valueOf(latlng.latitude), String.valueOf(latlng.longitude), conf.locale.toString());								
						Message.obtain(mHandler, ADDRESS_REQUEST, address).sendToTarget();		
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@SuppressLint("HandlerLeak")
	private void createHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case MESSAGE_RECEIVE:
							processMessage((JSONObject) msg.obj);
							break;
						case ADDRESS_REQUEST:
							// The address replaces the battery text, so it is left-aligned and the
							// tip icon is hidden; getLocation restores both.
							myaddress.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							myTipImage.setVisibility(View.GONE);
							myaddress.setText((String)msg.obj);
						
							break;
					    default:
						   break;			
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Draws each geofence whose alert_mode is positive and whose distance is positive as a circle
	 * of that radius. Bit 0x01 of alert_mode picks the fill colour and bit 0x02 the stroke colour:
	 * 3 gives the first colour of both, 2 gives the second fill with the first stroke. Circles are
	 * kept in geofenceList; a bad entry stops the loop and leaves earlier circles drawn.
	 */
	private void drawGeofence(JSONArray gfe) {
		try {
			for (int i = 0; i < gfe.length(); i++) {
				JSONObject obj = gfe.getJSONObject(i);
				int alert_mode = obj.getInt("alert_mode");
				if (alert_mode > 0) {
					int radius = obj.getInt("distance");
					if (radius > 0) {
						
						int inner = 0;
						if ((alert_mode & 0x01) == 0x01) {
							inner = 0x20FF0000;
						} else {
							inner = 0x2000FF00;
						}
						
						int outer = 0;
						if ((alert_mode & 0x02) == 0x02) {
							outer = 0xFFFF0000;
						} else {
							outer = 0xFF00FF00;
						}
						LatLng locLatLng = new LatLng(obj.getDouble("latitude"), obj.getDouble("longitude"));
						CircleOptions circleOptions = new CircleOptions().center(locLatLng)
								.radius(radius).fillColor(inner)
								.strokeColor(outer).strokeWidth(5.0f);
						geofenceList.add(myMap.addCircle(circleOptions));
					}
				}
			}
        } catch (Exception e) {
        	 e.printStackTrace();
        }
	}
	
	private void processMessage(JSONObject object) {
		try {
			if (object.has("data")) {
				// The "data" field holds JSON text, not an object, so it is parsed again.
				JSONObject data = new JSONObject(object.getString("data"));
				if (data.has("target")) {
					// This local target is the message's routing string; it shadows the field with
					// the chosen map point, which is not touched here.
					String target = data.getString("target");
					if ((target.equalsIgnoreCase("get_last_position") || target.equalsIgnoreCase("location")) && data.has("location")) {
						this.getLocation(data.getJSONObject("location"));
					} else if (target.equalsIgnoreCase("online")) {
						this.changeState(data.getString("imei"),data.getBoolean("online"));
					} else if (target.equalsIgnoreCase("get_last_positions")	&& data.has("locations")) {
						// Each location in the array goes through getLocation, so in group view
						// the camera is refitted after each one.
						JSONArray array = data.getJSONArray("locations");
						for (int i = 0; i < array.length(); i++) {
							this.getLocation(array.getJSONObject(i));
						}
					} else if (target.equalsIgnoreCase("get_geofence")	&& data.has("geofences")) {
						this.drawGeofence(data.getJSONArray("geofences"));
					} 
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getLayoutResourceId() 
	{ 
		return R.layout.activity_main; 
	}

	/**
	 * Reverse lookup by scanning membersTable; returns null for markers not in the table.
	 */
	private String getImeiByMarker(Marker value) { 
		try {
			Iterator<Entry<String, Marker>> iterator = membersTable.entrySet().iterator();
			while (iterator.hasNext()) {  
				Map.Entry<String, Marker> entry = iterator.next();	
				if (value.equals(entry.getValue())) {
					return entry.getKey();
				}
			}				
		} catch (Exception e) {

		}
		return null;
	}
	
	/**
	 * Restores the camera after search mode: in group view it fits all markers with 30 pixels of
	 * padding; in single view it zooms to the member's marker at 16. With no markers in group
	 * view, building the bounds throws and the catch leaves the camera unchanged.
	 */
	private void normalBounds(){
		try {
			if(mbGroup==true){
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				Enumeration<String> enumKey = membersTable.keys();
				while (enumKey.hasMoreElements()) {
					String key = enumKey.nextElement();
					Marker val = membersTable.get(key);
					builder.include(val.getPosition());
				}
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 30);
				myMap.moveCamera(cameraUpdate);
			} else {
				Enumeration<String> enumKey = membersTable.keys();
				while (enumKey.hasMoreElements()) {
					String key = enumKey.nextElement();
					Marker val = membersTable.get(key);
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(val.getPosition(), 16f));
				}
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Keeps the device's marker at the centre and changes the zoom so the device and every member
	 * fit. The zoom changes by log2 of the ratio of the visible map's smaller side to the needed
	 * diameter: visible 1000 and needed 4000 give log2(0.25) = -2, so zoom 16 becomes 14. The
	 * result is capped at 18. It does nothing outside search mode or before the first fix.
	 */
	private void createSearchBounds(){
		try {
			if(mbSearch==true && myMarker!=null){
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				Enumeration<String> enumKey = membersTable.keys();
				while (enumKey.hasMoreElements()) {
					String key = enumKey.nextElement();
					Marker val = membersTable.get(key);
					builder.include(val.getPosition());
				}
				
				LatLng locLatLng = myMarker.getPosition();
				builder.include(locLatLng);
				
				// Stored so onSensorChanged can refit once after the map turns.
				searchBounds = builder.build();
				double innerDiameterOfMap = getInnerDiameterOfMap(myMap);
				double outerDiameterOfBounds = getOuterDiameterOfBounds(searchBounds, locLatLng);
				
			    double ratio = innerDiameterOfMap / outerDiameterOfBounds;
				float zoomIncrement = (float) (Math.log(ratio) / Math.log(2));
				float newZoom = Math.min(18f, myMap.getCameraPosition().zoom + zoomIncrement);
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myMarker.getPosition(), newZoom);
				myMap.moveCamera(cameraUpdate);
			}
		} catch (Exception e) {

		}
	}
	
	/*
	 * Helper that estimates the diameter needed around the given point: twice
	 * the larger distance from the point to the north-east or south-west
	 * corner of the bounds, each with a 50 unit margin added.
	 */
	private double getOuterDiameterOfBounds(LatLngBounds bounds, LatLng latlng) {
		// the given point is treated as the center of the outer bounds
		double maxDistanceFromCenterToCorner = 0d;
		try {
			// Example: corner distances 300 and 500 give max(350, 550) * 2 = 1100; if the call
			// throws, the result is 0.
			maxDistanceFromCenterToCorner = Math.max(Util.getDistance(bounds.northeast, latlng) + 50,Util.getDistance(latlng, bounds.southwest) + 50);
		} catch (Exception e) {

		}
		return maxDistanceFromCenterToCorner * 2;
	}

	/**
	 * Returns the smaller of the visible region's width (near left to near right) and height (far
	 * left to near left), so the fit uses the tighter side; 0 if the projection cannot be read.
	 */
	private double getInnerDiameterOfMap(GoogleMap map) {
		double minimumDistanceFromMapEdgeToCenterOnEachAxis = 0d;
		try {
			VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
			double distanceAlongHorizontalAxis = Util.getDistance(visibleRegion.nearLeft, visibleRegion.nearRight);
			double distanceAlongVerticalAxis = Util.getDistance(visibleRegion.farLeft, visibleRegion.nearLeft);
			minimumDistanceFromMapEdgeToCenterOnEachAxis = Math.min(distanceAlongHorizontalAxis, distanceAlongVerticalAxis);
		} catch (Exception e) {

		}
		return minimumDistanceFromMapEdgeToCenterOnEachAxis;
	}
	
	/**
	 * Writes each member's last location JSON under its imei; keys of members not in the table are
	 * kept, so earlier views' positions stay in the file.
	 */
	private void saveMemberDataToCache(){
		try {
			SharedPreferences sharedPref = getSharedPreferences("EASYTRACKME_LAST_POS",MODE_PRIVATE);
			Editor editor = sharedPref.edit();
			Enumeration<String> enumKey = membersDataTable.keys();
			while (enumKey.hasMoreElements()) {
				String key = enumKey.nextElement();
				JSONObject val = membersDataTable.get(key);
				editor.putString(key, val.toString());
			}
			editor.commit();
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Reads the entry saveMemberDataToCache wrote for the current member's imei; returns null with
	 * no member, no entry, or unparsable JSON.
	 */
	private LatLng loadLastPositionFromCache(){
		try {
			Globals g = (Globals) getApplicationContext();
			JSONObject member = g.GetCurrentMember();
			if (member == null) {
				return null;
			} else {
				String key = member.getString("imei");
				SharedPreferences sharedPref = getSharedPreferences("EASYTRACKME_LAST_POS",MODE_PRIVATE);
				String json_str = sharedPref.getString(key, "");
				if(json_str.length()>0){
					JSONObject data = new JSONObject(json_str);
					return new LatLng(data.getDouble("latitude"), data.getDouble("longitude"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void requestGeofence(){
		try {
			// Geofences are requested only in single view, so group view shows no geofence
			// circles.
			if(this.mbGroup == false){
				Globals g = (Globals)getApplicationContext();
				JSONObject member = g.GetCurrentMember();
				if(member!=null){
					JSONObject object = new JSONObject();
					JSONObject data = new JSONObject();
					data.put("target", "get_geofence");
					data.put("imei",member.getString("imei"));
					object.put("data", data.toString());
					mBoundService.SendMessage(object);
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
