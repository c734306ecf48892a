// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator projection of one camera onto a view of the given size: the world is 256 px wide at
 * zoom 0 and doubles with each zoom level; the camera target is the view centre and the view is
 * turned by the camera bearing.
 */
public final class Projection {

	static final double TILE = 256;

	final CameraPosition camera;
	final int width, height;
	private final double scale, centreX, centreY, cos, sin;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		// Tilt is left out, so the view is projected flat, while the real map draws a tilted
		// camera in perspective.
		scale = Math.pow(2, camera.zoom);
		centreX = x(camera.target.longitude) * scale;
		centreY = y(camera.target.latitude) * scale;
		double bearing = Math.toRadians(camera.bearing);
		cos = Math.cos(bearing);
		sin = Math.sin(bearing);
	}

	/** The corners of the view ("far" is its top edge) and the bounds holding them. */
	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromScreen(0, 0), farRight = fromScreen(width, 0);
		LatLng nearLeft = fromScreen(0, height), nearRight = fromScreen(width, height);
		LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight)
				.include(nearLeft).include(nearRight).build();
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}

	/** The point under a view pixel. */
	LatLng fromScreen(double screenX, double screenY) {
		double dx = screenX - width / 2.0, dy = screenY - height / 2.0;
		return new LatLng(lat((centreY + dx * sin + dy * cos) / scale), lng((centreX + dx * cos - dy * sin) / scale));
	}

	/** The view pixel {x, y} of a point, on the copy of the world nearest the centre. */
	double[] toScreen(LatLng point) {
		double world = TILE * scale;
		double wx = x(point.longitude) * scale - centreX, wy = y(point.latitude) * scale - centreY;
		wx -= Math.rint(wx / world) * world;
		return new double[] { wx * cos + wy * sin + width / 2.0, wy * cos - wx * sin + height / 2.0 };
	}

	/** World x (px at zoom 0) of a longitude. */
	static double x(double longitude) {
		return (longitude + 180) / 360 * TILE;
	}

	/** World y (px at zoom 0, north at 0) of a latitude; the poles are cut off as on a drawn map. */
	static double y(double latitude) {
		double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE;
	}

	static double lng(double x) {
		return x / TILE * 360 - 180;
	}

	static double lat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE))));
	}
}
