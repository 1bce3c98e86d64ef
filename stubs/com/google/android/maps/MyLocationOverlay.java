/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * Draws nothing: the stand-in shows no own position.
 */
public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always false; the library's reports whether a provider started.
	 */
	public boolean enableMyLocation() {
		return false;
	}

	public void disableMyLocation() {
	}
}
