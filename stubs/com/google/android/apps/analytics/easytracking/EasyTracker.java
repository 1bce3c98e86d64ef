/*
 * Stand-in for the Google Analytics for Android EasyTracker library, which no registry here
 * serves: just the members this app calls; events are logged, nothing is sent.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static final EasyTracker TRACKER = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	/**
	 * Nothing is read from the context: nothing is sent.
	 */
	public void setContext(Context context) {
	}

	public void trackActivityStart(Activity activity) {
		Log.d(TAG, "Start " + activity.getClass().getSimpleName());
	}

	public void trackActivityStop(Activity activity) {
		Log.d(TAG, "Stop " + activity.getClass().getSimpleName());
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, category + " / " + action + " / " + label + " / " + value);
	}
}
