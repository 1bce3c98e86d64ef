/*
 * Static helpers that build a new location finder from a Context, or a new update requester from a
 * LocationManager, on each call.
 */
package com.ralvetia.liveclubs.utils;

import android.content.Context;
import android.location.LocationManager;

public class RalveTiaLocationFactory {
	public static RalveTiaLocationFinder getLocationFinder(Context context) {
		return new RalveTiaLocationFinder(context);
	}
	public static RalveTiaLocationUpdater getLocationUpdateRequester(LocationManager lm) {
		return new RalveTiaLocationUpdater(lm);
	}

}
