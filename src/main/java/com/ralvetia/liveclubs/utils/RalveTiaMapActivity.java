package com.ralvetia.liveclubs.utils;

import android.os.Bundle;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.MapActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * MapActivity with a sliding menu, whose starts and stops are tracked as in
 * RalveTiaFragmentActivity. The sliding menu is built by setBehindContentView, so call it after
 * setContentView and before getSlidingMenu.
 */
public class RalveTiaMapActivity extends MapActivity {

	private SlidingMenu slidingMenu;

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

	/**
	 * Puts the content view into a new sliding menu, with the given layout as its left menu.
	 */
	public void setBehindContentView(int layoutResID) {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void showMenu() {
		slidingMenu.showMenu();
	}

	public void showSecondaryMenu() {
		slidingMenu.showSecondaryMenu();
	}

	public void showContent() {
		slidingMenu.showContent();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
