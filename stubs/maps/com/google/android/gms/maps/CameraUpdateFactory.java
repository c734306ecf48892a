// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Usable at any time here; the real factory fails with "not initialized" until Maps is initialized
 * by a ready map or MapsInitializer.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the target, keeping zoom and bearing. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(null, latLng, Float.NaN, null, 0);
	}

	/** Moves the target and sets the zoom, keeping the bearing. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(null, latLng, zoom, null, 0);
	}

	/** Centres the bounds, north up, at the largest zoom that fits them inside padding px from each edge. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, null, Float.NaN, bounds, padding);
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, Float.NaN, null, 0);
	}
}
