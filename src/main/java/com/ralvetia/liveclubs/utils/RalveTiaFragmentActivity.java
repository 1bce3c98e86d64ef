package com.ralvetia.liveclubs.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * FragmentActivity that reports itself to analytics as TrackedActivity does: the tracker gets the
 * context on create, and the activity's start and stop are tracked.
 */
public class RalveTiaFragmentActivity extends FragmentActivity {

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
