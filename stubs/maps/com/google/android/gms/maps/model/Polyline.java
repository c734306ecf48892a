// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points on one map (equal only to itself). */
public final class Polyline {

	private final List<Polyline> map;
	private final List<LatLng> points;
	private final int color;

	/** Made by GoogleMap.addPolyline; map is the map's polyline list. */
	public Polyline(PolylineOptions options, List<Polyline> map) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
	}

	/** Takes the line off its map. */
	public void remove() {
		map.remove(this);
	}
}
