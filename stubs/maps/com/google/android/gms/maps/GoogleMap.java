// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the shapes, camera, listeners and settings of one map. Nothing is drawn; a tap on the view
 * reaches the marker-click or map-click listener as on a drawn map.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
	/** A tap this close (px) to a marker's point hits the marker. */
	private static final int TOUCH_RADIUS = 32;
	/** View size used while the view is not laid out. */
	private static final int DEFAULT_WIDTH = 480, DEFAULT_HEIGHT = 800;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/** True when the click is handled; false leaves the default: info window shown, camera on the marker. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	/**
	 * Stored but never called: touches here never drag a marker, while the real map drags a
	 * draggable marker after a long press.
	 */
	private OnMarkerDragListener markerDragListener;
	private View view;

	GoogleMap() {
	}

	/** Takes the fragment's (new) view for its size and taps. */
	void attach(View view) {
		this.view = view;
		view.setOnTouchListener(new View.OnTouchListener() {
			private float downX, downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
					click(event.getX(), event.getY());
				}
				// Every touch is consumed and only taps act, so drags and pinches never move the
				// camera as they do on the real map.
				return true;
			}
		});
	}

	/** The topmost marker near the tap gets the click, else the map gets the point under it. */
	private void click(float x, float y) {
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			double[] p = projection.toScreen(marker.getPosition());
			// A hit is anything within 32 px of the position, whatever the icon or anchor; the
			// real map hits the drawn icon.
			if (Math.hypot(p[0] - x, p[1] - y) <= TOUCH_RADIUS) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
		}
		if (mapClickListener != null)
			mapClickListener.onMapClick(projection.fromScreen(x, y));
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker, circle and polyline. */
	public void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	/** Applies the update at once; the zoom is kept within the map's limits. */
	public void moveCamera(CameraUpdate update) {
		CameraPosition next = update.apply(getProjection());
		camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
	}

	/** No frames are drawn, so the animation ends where it starts: as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** The projection of the current camera onto the view. */
	public Projection getProjection() {
		int width = view == null ? 0 : view.getWidth(), height = view == null ? 0 : view.getHeight();
		// A view that is not laid out counts as 480 by 800 px, so newLatLngBounds works before
		// layout here, where the real map throws IllegalStateException.
		if (width <= 0 || height <= 0) {
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}
		return new Projection(camera, width, height);
	}
}
