/*
 * Stand-in for the Google Analytics for Android EasyTracker library, which no registry here
 * serves: just the members this app calls; events are logged, nothing is sent.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.os.Bundle;

/**
 * A Activity whose starts and stops are tracked.
 */
public class TrackedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyTracker.getTracker().setContext(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this);
	}
}
