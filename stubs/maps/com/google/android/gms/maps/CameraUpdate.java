// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera change made by CameraUpdateFactory: a whole position, a target (and zoom), or bounds to fit. */
public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLng target;
	/** NaN keeps the current zoom. */
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, given the current camera and view size. */
	CameraPosition apply(Projection now) {
		CameraPosition camera = now.camera;
		if (position != null)
			return position;
		if (target != null)
			return new CameraPosition(target, Float.isNaN(zoom) ? camera.zoom : zoom, camera.tilt, camera.bearing);
		// Bounds: centred in Mercator space, north up, the largest zoom at which they fit the view
		// less the padding on each side.
		double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
		double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
		double width = now.width - 2 * padding, height = now.height - 2 * padding;
		if (width <= 0 || height <= 0)
			throw new IllegalStateException("View size is too small after padding is applied.");
		double fit = Math.min(Math.log(width / (east - west)), Math.log(height / (south - north))) / Math.log(2);
		LatLng centre = new LatLng(Projection.lat((north + south) / 2), Projection.lng((west + east) / 2));
		return new CameraPosition(centre, (float) fit, 0, 0);
	}
}
