/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

/**
 * Moves the map at once, without animation. May be called from any thread.
 */
public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		map.moveTo(point, map.zoom);
	}

	public int setZoom(int zoomLevel) {
		map.moveTo(map.center, zoomLevel);
		return map.zoom;
	}

	public boolean zoomIn() {
		int before = map.zoom;
		return setZoom(before + 1) != before;
	}
}
