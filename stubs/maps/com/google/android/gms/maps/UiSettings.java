// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps;

/** The map's control switches. */
public final class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;

	UiSettings() {
	}

	/**
	 * Only stored; no zoom buttons or compass ever appear.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
