// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps.model;

/** How to make a circle: centre, radius in metres, colours (ARGB) and stroke width in px. */
public final class CircleOptions {

	LatLng center;
	double radius;
	int fillColor = 0, strokeColor = 0xFF000000;
	float strokeWidth = 10;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
