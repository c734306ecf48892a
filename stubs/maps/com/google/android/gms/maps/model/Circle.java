// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on one map (equal only to itself). */
public final class Circle {

	private final List<Circle> map;
	private LatLng center;
	private double radius;
	private final int fillColor;
	private int strokeColor;
	private final float strokeWidth;

	/** Made by GoogleMap.addCircle; map is the map's circle list. */
	public Circle(CircleOptions options, List<Circle> map) {
		this.map = map;
		center = options.center;
		radius = options.radius;
		fillColor = options.fillColor;
		strokeColor = options.strokeColor;
		strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	/** The radius in metres. */
	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	/** Takes the circle off its map. */
	public void remove() {
		map.remove(this);
	}
}
