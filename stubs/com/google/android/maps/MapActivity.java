/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that holds a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
