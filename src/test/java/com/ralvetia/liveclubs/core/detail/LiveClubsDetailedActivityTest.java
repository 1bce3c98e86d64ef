/*
 * Tests the club detail screen and the screens it links to, against the test server. openClub()
 * logs in, lets the map start up, loads data and opens the detail screen for a club id. The first
 * test follows club → event → club and club → map. The second test checks that an id missing from
 * the cache closes the screen.
 */
package com.ralvetia.liveclubs.core.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.LiveClubsEvent;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LiveClubsDetailedActivityTest extends ServerTest {

	/** Ana on the map with its data loaded, then club 7 opened as the lists open it. */
	private Activity openClub(String id) throws Exception {
		// The map is built and given 1.6 s of looper time before loadData(), so the detail screen
		// opens on the state that the map's start-up leaves behind.
		logIn("tok-ana");
		Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		idle(1600);
		loadData();
		return Robolectric.buildActivity(LiveClubsDetailedActivity.class,
				new Intent(context, LiveClubsDetailedActivity.class).putExtra("club", id)).setup().get();
	}

	@Test
	public void clubShowsEventsPromotionAndMap() throws Exception {
		final Activity club = openClub("7");
		assertEquals("Club Malasaña", ((TextView) club.findViewById(R.id.backTopBarTitle)).getText().toString());
		assertEquals(club.getString(R.string.club_no_act_cam), ((TextView) club.findViewById(R.id.clubCamOnOff)).getText().toString());
		final ListView events = (ListView) club.findViewById(R.id.clubEventsList);
		// The events list is checked through the adapter's items, not the drawn rows, so this
		// works whether or not the row is laid out.
		assertEquals("2", ((LiveClubsEvent) events.getItemAtPosition(0)).getIdEvento());
		// The promotion arrives later, so the flipper switches to child 1 some time after setup.
		// Polling avoids depending on how long the reply takes.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewFlipper) club.findViewById(R.id.clubPromoLayout)).getDisplayedChild() == 1;
			}
		});
		assertTrue(((TextView) club.findViewById(R.id.clubPromoText)).getText().toString().startsWith("Two drinks for the price of one."));

		// The event: its date and its club
		shadowOf(events).performItemClick(0);
		Activity event = Robolectric.buildActivity(EventsDetailedActivity.class, waitForStarted(EventsDetailedActivity.class)).setup().get();
		// The expected date comes from the cached event itself, so the test follows whatever
		// format getFechaLista() produces.
		assertEquals(EventsCacheFactory.getCache().getEvent("2").getFechaLista(), ((TextView) event.findViewById(R.id.eventDetailDate)).getText().toString());
		assertEquals("Club Malasaña", ((TextView) event.findViewById(R.id.eventDetailClub)).getText().toString());
		event.findViewById(R.id.eventDetailClub).performClick();
		assertEquals("7", waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));

		// See on map: a map started with the club's name centres it
		club.findViewById(R.id.clubSeeOnMap).performClick();
		Intent map = waitForStarted(LiveClubsMapActivity.class);
		// The map is built from the exact intent the club screen started, so the club name it
		// carries is what moves the camera.
		final MapView mapView = (MapView) Robolectric.buildActivity(LiveClubsMapActivity.class, map).setup().get().findViewById(R.id.mapView);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Projects the centre pixel of the map view back to a GeoPoint in millionths of a
				// degree. The centre must reach latitude 40423600 and longitude −3706000, which
				// the + in the second check tests, within 10 units on each axis.
				GeoPoint c = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
				return Math.abs(c.getLatitudeE6() - 40423600) < 10 && Math.abs(c.getLongitudeE6() + 3706000) < 10;
			}
		});
	}

	@Test
	public void clubNotCachedCloses() throws Exception {
		// Id 99 is absent from the loaded cache, so setup() already finishes the activity and
		// shows the not-found toast. No waiting is needed.
		Activity club = openClub("99");
		assertTrue(club.isFinishing());
		assertEquals(club.getString(R.string.s1_club_not_found), ShadowToast.getTextOfLatestToast());
	}
}
