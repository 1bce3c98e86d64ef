/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * A linear mapping around the map centre: at zoom level z the world's 360 degrees of longitude
 * are 256 * 2^z pixels wide, and a degree of latitude as many pixels high.
 */
public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public Point toPixels(GeoPoint in, Point out) {
		double scale = pixelsPerMicroDegree();
		out.x = map.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - map.center.getLongitudeE6()) * scale);
		// Latitude is linear here; the library's Mercator projection stretches it toward the
		// poles.
		out.y = map.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - map.center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerMicroDegree();
		return new GeoPoint(map.center.getLatitudeE6() - (int) Math.round((y - map.getHeight() / 2) / scale),
				map.center.getLongitudeE6() + (int) Math.round((x - map.getWidth() / 2) / scale));
	}

	private double pixelsPerMicroDegree() {
		return 256 * Math.pow(2, map.zoom) / 360e6;
	}
}
