// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** How to make a polyline: its points in order and its colour (ARGB). */
public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xFF000000;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
