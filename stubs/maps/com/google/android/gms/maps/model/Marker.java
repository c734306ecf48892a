// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on one map (equal only to itself). At most one marker of a map shows its info window. */
public final class Marker {

	private final List<Marker> map;
	private LatLng position;
	private final BitmapDescriptor icon;
	private final float anchorU, anchorV;
	private String title, snippet;
	private boolean draggable, infoWindowShown;

	/** Made by GoogleMap.addMarker; map is the map's marker list. */
	public Marker(MarkerOptions options, List<Marker> map) {
		this.map = map;
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/** Shows this marker's info window, closing any other on the map. */
	public void showInfoWindow() {
		for (Marker marker : map)
			marker.infoWindowShown = false;
		infoWindowShown = true;
	}

	/** Takes the marker off its map. */
	public void remove() {
		map.remove(this);
		infoWindowShown = false;
	}
}
