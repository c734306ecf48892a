// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps.model;

/** Where the camera looks: target at the view centre, zoom level, tilt, and bearing in degrees clockwise from north in [0, 360). */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	/**
	 * No checks here; the real constructor rejects a null target and a tilt outside 0 to 90.
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = (bearing % 360 + 360) % 360;
	}

	/** A builder starting from the given camera. */
	public static Builder builder(CameraPosition camera) {
		return new Builder(camera);
	}

	public static final class Builder {

		private final LatLng target;
		private final float zoom, tilt;
		private float bearing;

		private Builder(CameraPosition camera) {
			target = camera.target;
			zoom = camera.zoom;
			tilt = camera.tilt;
			bearing = camera.bearing;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, tilt, bearing);
		}
	}
}
