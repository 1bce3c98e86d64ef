package com.ralvetia.liveclubs.utils;

import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Registers location listeners with the best enabled provider. The caller removes them from the
 * LocationManager itself.
 */
public class RalveTiaLocationUpdater {

	private final LocationManager locationManager;

	public RalveTiaLocationUpdater(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Does nothing when no enabled provider meets the criteria. Call it on a thread with a looper.
	 */
	public void requestLocationUpdates(long minTime, int minDistance, Criteria criteria,
			LocationListener listener) {
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}
}
