/*
 * Checks that a first-time run of the tutorial, paged through with its next button, starts the map
 * and finishes itself.
 */
package com.ralvetia.liveclubs.beta;

import static org.junit.Assert.*;

import android.content.Intent;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LiveClubsTutorialActivityTest extends ServerTest {

	@Test
	public void firstTimeEndsOnTheMap() {
		LiveClubsTutorialActivity tutorial = Robolectric.buildActivity(LiveClubsTutorialActivity.class,
				new Intent(context, LiveClubsTutorialActivity.class).putExtra("firstTime", true)).setup().get();
		// Four taps go through every page when the tutorial has four. With the firstTime extra
		// set, the last tap is expected to start the map.
		for (int page = 0; page < 4; page++) {
			tutorial.findViewById(R.id.tutorialNext).performClick();
		}
		assertNotNull(waitForStarted(LiveClubsMapActivity.class));
		assertTrue(tutorial.isFinishing());
	}
}
