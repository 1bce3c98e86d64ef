/*
 * Drives the launcher activity under Robolectric against the server that ServerTest provides, and
 * checks where it sends the user. A token stored in the SESSION preferences leads to the map with
 * the user loaded. No token leads to the login screen. Destroying the activity before its delay
 * ends starts nothing. With no network, a dialog appears and its negative button finishes the
 * activity.
 */
package com.ralvetia.liveclubs.core.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.api.UserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the start, from the launcher activity. */
public class LiveClubsSplashScreenTest extends ServerTest {

	/**
	 * Builds the splash from an explicit intent and runs it through setup, so create, start and
	 * resume have all happened before a test looks at it.
	 */
	private LiveClubsSplashScreen start() {
		return Robolectric.buildActivity(LiveClubsSplashScreen.class, new Intent(context, LiveClubsSplashScreen.class)).setup().get();
	}

	@Test
	public void storedTokenLogsInAndOpensTheMap() {
		// commit writes the token synchronously, so it is already stored when the splash reads it
		// during setup.
		context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("tokenLC", "tok-bruno").commit();
		start();
		waitForStarted(LiveClubsMapActivity.class);
		assertEquals("Bruno Martín", UserFactory.getUser().getUsername());
	}

	@Test
	public void backDuringTheSplashDelayOpensNothing() throws Exception {
		logIn("tok-bruno");
		// The activity goes through pause, stop and destroy at once; the 1500 ms idle then lets
		// any posted delay run, and still nothing may be started.
		Robolectric.buildActivity(LiveClubsSplashScreen.class, new Intent(context, LiveClubsSplashScreen.class)).setup().pause().stop().destroy();
		idle(1500);
		assertNull(nextStarted());
	}

	@Test
	public void noTokenNorFacebookOpensTheLogin() {
		assertTrue(start().isFinishing());
		waitForStarted(LiveClubsLoginActivity.class);
	}

	@Test
	public void offlineOffersRetryAndExit() {
		// A null active network makes the splash see no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LiveClubsSplashScreen splash = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.inet_connect), shadowOf(alert).getMessage());
		// The short idle after the negative button lets its handler finish the activity.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(splash.isFinishing());
	}
}
