/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

/**
 * A point in micro-degrees: 40.4168 degrees is 40416800.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	/**
	 * Identity equality here; the library's GeoPoint compares coordinates.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
