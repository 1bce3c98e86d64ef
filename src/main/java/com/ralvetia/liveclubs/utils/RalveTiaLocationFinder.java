package com.ralvetia.liveclubs.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Finds the best last known location of all providers, and asks one fresh fix for the changed
 * location listener when that one is too old.
 */
public class RalveTiaLocationFinder {

	private final LocationManager locationManager;
	private LocationListener changedLocationListener;

	public RalveTiaLocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The listener that gets the fresh fix asked by getLastBestLocation.
	 */
	public void setChangedLocationListener(LocationListener listener) {
		changedLocationListener = listener;
	}

	/**
	 * May be called on any thread.
	 * 
	 * @param minDistance not used: a last known fix has no distance to compare
	 * @param minTime oldest time wanted, on the SystemClock.elapsedRealtime() clock
	 * @return the most accurate fix newer than minTime, else the newest one, or null when there
	 * 			is none. When it is older than minTime (or null), one fresh fix is asked for the
	 * 			changed location listener, delivered on the main thread.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		for (String provider : locationManager.getAllProviders()) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			}
			if (location == null) continue;
			long time = location.getElapsedRealtimeNanos() / 1000000;
			if (time > minTime && location.getAccuracy() < bestAccuracy) {
				bestResult = location;
				bestAccuracy = location.getAccuracy();
				bestTime = time;
			} else if (bestAccuracy == Float.MAX_VALUE && time > bestTime) {
				// No fix newer than minTime yet: keep the newest.
				bestResult = location;
				bestTime = time;
			}
		}
		if (changedLocationListener != null && bestTime <= minTime) {
			String provider = locationManager.getBestProvider(new Criteria(), true);
			if (provider != null) {
				try {
					locationManager.requestSingleUpdate(provider, changedLocationListener,
							Looper.getMainLooper());
				} catch (SecurityException e) {
					Log.w("RalveTiaLocationFinder", "No permission for " + provider, e);
				}
			}
		}
		return bestResult;
	}

	/**
	 * Drops the fresh fix asked by getLastBestLocation, if it has not come yet.
	 */
	public void cancel() {
		locationManager.removeUpdates(changedLocationListener);
	}
}
