/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	public static final int ITEM_STATE_FOCUSED_MASK = 4;

	private final GeoPoint point;
	private Drawable marker;

	/**
	 * Title and snippet are dropped; the library keeps them (getTitle, getSnippet).
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * The marker set on this item, or null for the overlay's default one. The state is not used.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
