/*
 * Lets the user place, move and resize a circular geofence on a map and returns it to the caller
 * as an activity result. A fence comes either from latitude, longitude and radius extras or from a
 * first tap on the map. drawMap adds a center marker, a resize marker due east at the radius
 * distance, and the circle, then sets bMarker. Dragging the markers moves or resizes the circle,
 * and OK returns its center and whole-meter radius. With no fence when the service connects, the
 * activity asks for the current member's last position and recentres on the reply, which arrives
 * through messageReceived and mHandler.
 */
package com.lanlevik.easytrackme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class GeofenceActivity extends BaseFragmentActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {

	private GoogleMap myMap;

	private Marker myMarkerCenter;
	private Marker myMarkerResize;

	/**
	 * True while a fence is on the map. It decides whether map taps draw, whether the last
	 * position is requested, and whether OK attaches extras.
	 */
	boolean bMarker;

	private Circle myCircle;
	private TextView textViewRadius;

    public static final int MESSAGE_RECEIVE = 1;
    private Handler mHandler = null;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_geofence;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		checkOnMessage = true;
		super.onCreate(savedInstanceState);

		bMarker = false;

		myMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		myMap.getUiSettings().setZoomControlsEnabled(false);
		myMap.getUiSettings().setCompassEnabled(false);
		// These three listeners send taps and marker drags to this activity's callbacks below.
		myMap.setOnMapClickListener(this);
		myMap.setOnMarkerClickListener(this);
		myMap.setOnMarkerDragListener(this);		

		init();
		
        // Created with the no-argument constructor inside onCreate, so it binds to the main
        // thread's looper and processMessage touches the map on the UI thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
	                case MESSAGE_RECEIVE:
	                	processMessage((JSONObject) msg.obj);
	                break;
                }
            }
        };
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// All three keys must be present. A preset fence sets bMarker, so a later
			// onServiceConnected skips the last-position request.
			if (extras.containsKey("latitude") && extras.containsKey("longitude") && extras.containsKey("radius")) {
				double latitude = extras.getDouble("latitude");
				double longitude = extras.getDouble("longitude");
				int radius = extras.getInt("radius");
				
				LatLng point = new LatLng(latitude, longitude);
				drawMap(point, radius);
			}
		}
	}

	private void init() {
		textViewRadius = (TextView) findViewById(R.id.textViewRadius);
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent dataIntent = new Intent();
					
					setResult(Activity.RESULT_CANCELED, dataIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent dataIntent = new Intent();
					// Without a fence the result is still RESULT_OK, but the intent has no extras,
					// so the caller has to check for the keys. The int cast drops any fraction of
					// the radius.
					if (bMarker) {
						dataIntent.putExtra("latitude", myCircle.getCenter().latitude);
						dataIntent.putExtra("longitude", myCircle.getCenter().longitude);
						dataIntent.putExtra("radius", (int)myCircle.getRadius());
					}
					setResult(Activity.RESULT_OK, dataIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// clear removes both markers and the circle. With bMarker false, the next map
					// tap draws a new fence.
					myMap.clear();
					textViewRadius.setText("");
					bMarker = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		
		if (!bMarker)
			requestLastPosition();
	}
	
	/**
	 * Sends an object whose data value is the inner JSON serialized to a string; processMessage
	 * parses such a string back. Nothing is sent when there is no current member, and exceptions
	 * are only logged.
	 */
	private void requestLastPosition() {
		try {
			Globals g = (Globals)getApplicationContext();
			JSONObject out = new JSONObject();
			JSONObject data = new JSONObject();
	
			JSONObject member = g.GetCurrentMember();
			if (member != null) {
				data.put("target", "get_last_position");
				data.put("imei", member.getString("imei"));
				out.put("data", data.toString());

				mBoundService.SendMessage(out);
			}
		} catch (Exception e) {
			Log.e("Geofece", "S: Error", e);
		}
	}
	
	/**
	 * bMarker is set last. myMarkerCenter, myMarkerResize and myCircle must all be assigned before
	 * any drag callback reads them.
	 */
	private void drawMap(LatLng point, int radius) {
		LatLng offset_point = getOffsetLatlng(point, radius);
		
		myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));  
		myMarkerCenter = myMap.addMarker(new MarkerOptions().position(point).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.center_arrow)));
		myMarkerCenter.setDraggable(true);
		myMarkerResize = myMap.addMarker(new MarkerOptions().position(offset_point).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.resize_arrow)));
		myMarkerResize.setDraggable(true);

	    CircleOptions circleOptions = new CircleOptions()
       		.center(point)
       		.radius(radius) // In meters 
       		.fillColor(0x40FF0000)
       		.strokeColor(0xFF0000FF)
       		.strokeWidth(5);
	    myCircle = myMap.addCircle(circleOptions);

	    textViewRadius.setText(getString(R.string.radius) + ":" + String.valueOf(radius) + "m");
		bMarker = true;
	}

    /**
     * With the bearing rad fixed at 0, sin is 0 and cos is 1, so the point moves due east only.
     * Latitude stays the same, and longitude grows by radius / EARTH_RADIUS radians divided by
     * cos(lat). For 100 m that is about 1.568e-5 rad, which is 0.000898 degrees at the equator and
     * 0.001796 degrees at 60 degrees latitude.
     */
    private  LatLng getOffsetLatlng(LatLng centre, int radius) {
		final double EARTH_RADIUS = 6378100.0;
	
		double lat = centre.latitude * Math.PI / 180;
		double lon = centre.longitude * Math.PI / 180;

		double rad = 0 * Math.PI / 180D;
		double latPoint = lat + (radius / EARTH_RADIUS) * Math.sin(rad);
		double lonPoint = lon + (radius / EARTH_RADIUS) * Math.cos(rad) / Math.cos(lat);

		return new LatLng(latPoint * 180 / Math.PI, lonPoint * 180 / Math.PI);
	}

	@Override
	public void onMapClick(LatLng point) {
		// Only the first tap places a fence, with a default radius of 100 m. Later taps are
		// ignored until Clear.
		if (!bMarker)
			drawMap(point, 100);
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// Only the center marker moves the circle while dragging; the resize marker changes the
		// radius only when its drag ends.
		if (marker.equals(myMarkerCenter))
			myCircle.setCenter(myMarkerCenter.getPosition());
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// The stroke turns green during a center drag and goes back to blue in onMarkerDragEnd.
		if (marker.equals(myMarkerCenter))
			myCircle.setStrokeColor(0xFF00FF00);
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// After a center drag, the resize marker is put back due east of the new center at the
		// current radius, so any other direction it had is lost.
		if (marker.equals(myMarkerCenter)) {
			LatLng point = marker.getPosition();
			LatLng point2 = getOffsetLatlng(point, (int) myCircle.getRadius());
		
			myCircle.setCenter(marker.getPosition());
			myMarkerResize.setPosition(point2);
			myCircle.setStrokeColor(0xFF0000FF);
		}
		else if (marker.equals(myMarkerResize)) {
			// The radius is the distance between the two markers in any direction, truncated to
			// whole meters.
			int radius = (int)distance(myMarkerCenter.getPosition(), marker.getPosition());
			myCircle.setRadius(radius);
			textViewRadius.setText(getString(R.string.radius) + ":" + String.valueOf(radius) + "m");
		}
	}

	/**
	 * Haversine great-circle distance in meters on a 6366 km sphere. For two points 0.001 degrees
	 * of latitude apart, dLat and c are both 1.745e-5 rad, and the result is about 111.1 m.
	 */
	private double distance(LatLng StartP, LatLng EndP) {
		int Radius=6366;//radius of earth in Kilometers
		double lat1 = StartP.latitude;
		double lat2 = EndP.latitude;
		double lon1 = StartP.longitude;
		double lon2 = EndP.longitude;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
		        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		        Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return Radius * c * 1000;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker-click behaviour.
		return false;
	}

	@Override
	protected void messageReceived(JSONObject message) {
		// Hands the message to mHandler so processMessage runs on the handler's thread.
		Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
	}

	/**
	 * Acts only on a get_last_position reply that carries a location, and then only moves the
	 * camera without drawing a fence. Other messages are ignored, and malformed JSON just prints a
	 * stack trace.
	 */
	private void processMessage(JSONObject object) {
		try {
			if (object.has("data")) {
				JSONObject data = new JSONObject(object.getString("data"));
				if (data.has("target")) {
					if (data.getString("target").equalsIgnoreCase("get_last_position")) {
						if (data.has("location")) {
							JSONObject location = data.getJSONObject("location");
							LatLng latlng = new LatLng(location.getDouble("latitude"), location.getDouble("longitude"));
							myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));  
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
