/*
 * Exercises the favourites screens opened from LiveClubsProfileActivity under Robolectric with
 * ServerTest's server data. It covers deleting favourites in LiveClubsFavouritesList and adding
 * one from a club's detail screen. Each test logs in, loads data, builds the profile with
 * profile() and follows the intents it starts. Robolectric only records started activities, so
 * each next screen is built by hand. Results are checked on screen and also by fetching the user's
 * favourite ids from the server with RestClient and parsing them with LiveClubsJSONParser.
 */
package com.ralvetia.liveclubs.model.lists.favourites;

import static com.ralvetia.liveclubs.core.home.LiveClubsHomeScreensTest.ids;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivityTest;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The favourites as the profile opens them, logged in as Ana (favourites 3, 9): the row's title
 * opens the favourites list, its "ADD FAV" cell the clubs list.
 */
public class LiveClubsFavouritesListTest extends ServerTest {

	private Activity profile() {
		// idOption 6 is the value the profile screen is opened with here. idle gives its
		// favourites time to load.
		Intent profile = new Intent(context, LiveClubsProfileActivity.class).putExtra("idOption", 6);
		Activity shown = Robolectric.buildActivity(LiveClubsProfileActivity.class, profile).setup().get();
		idle(300);
		return shown;
	}

	@Test
	public void favouritesFromTheProfileDeleteOnTheServerAndOpenTheClub() throws Exception {
		logIn("tok-ana");
		loadData();
		profile().findViewById(R.id.profileFavsTitle).performClick();
		Intent opened = waitForStarted(LiveClubsFavouritesList.class);

		final ListView list = Robolectric.buildActivity(LiveClubsFavouritesList.class, opened).setup().get().getListView();
		idle(300);
		assertEquals(Arrays.asList("Copas del Sol", "Discoteca Ópera"),
				Arrays.asList(((LiveClub) list.getItemAtPosition(0)).getName(), ((LiveClub) list.getItemAtPosition(1)).getName()));
		// The delete icon is clicked in a row view built by the adapter. The test then waits for
		// the list to drop to one row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteFavIcon).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		});
		assertEquals("Discoteca Ópera", ((LiveClub) list.getItemAtPosition(0)).getName());
		// The URL is built from the ip_fav resource, user id 1, the installation id and the
		// session token. The server's reply shows what was really deleted, beyond what the screen
		// shows.
		String url = context.getString(R.string.ip_fav) + "/idUsuario=1&i=" + Installation.id(context) + "&t=tok-ana";
		String reply = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
		assertEquals(Arrays.asList("9"), new LiveClubsJSONParser().parseFavsIds(new JSONObject(reply)));

		// This list has no header, so position 0 is the first club.
		list.performItemClick(null, 0, 0);
		assertEquals("9", waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));
	}

	@Test
	public void twoDeletesTappedTogetherRemoveBothClubs() throws Exception {
		logIn("tok-ana");
		loadData();
		profile().findViewById(R.id.profileFavsTitle).performClick();
		final ListView list = Robolectric.buildActivity(LiveClubsFavouritesList.class, waitForStarted(LiveClubsFavouritesList.class)).setup().get().getListView();
		// The second delete is tapped without waiting for the first. Both must still reach the
		// server and leave the list empty.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteFavIcon).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.deleteFavIcon).performClick();
		idleUntil(() -> list.getCount() == 0);
	}

	@Test
	@Config(shadows = { LiveClubsContentsListActivityTest.RealTabHost.class, LiveClubsContentsListActivityTest.RealTabSpec.class })
	public void aClubPickedFromTheProfileIsAddedOnItsScreen() throws Exception {
		logIn("tok-ana");
		loadData();
		AdapterView<?> favs = (AdapterView<?>) profile().findViewById(R.id.profileFavsList);
		// ids gives the favourite ids, then "ADD FAV" for each empty slot. Tapping position 2, the
		// first empty slot, opens the clubs list with idOption 0.
		assertEquals(Arrays.asList("3", "9", "ADD FAV", "ADD FAV"), ids(favs));
		favs.performItemClick(null, 2, 2);
		Intent clubs = waitForStarted(LiveClubsContentsListActivity.class);
		assertEquals(0, clubs.getIntExtra("idOption", -1));
		LiveClubsContentsListActivity list = Robolectric.buildActivity(LiveClubsContentsListActivity.class, clubs).setup().get();
		idle(300);
		ListView rows = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.contentsFrame)).getListView();
		// Starts at 1 to skip the clubs list's header and scans for club 7.
		int p = 1;
		while (!((LiveClub) rows.getItemAtPosition(p)).getId().equals("7")) {
			p++;
		}
		rows.performItemClick(null, p, 0);
		Activity club = Robolectric.buildActivity(LiveClubsDetailedActivity.class, waitForStarted(LiveClubsDetailedActivity.class)).setup().get();
		final View add = club.findViewById(R.id.clubAddFav);

		// A reply other than OK adds nothing.
		context.getSharedPreferences("SESSION", 0).edit().putString("tokenLC", "expired").commit();
		add.performClick();
		idle(500);
		assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, add.getVisibility());

		// With the valid token back, the add succeeds and the button hides.
		context.getSharedPreferences("SESSION", 0).edit().putString("tokenLC", "tok-ana").commit();
		add.performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return add.getVisibility() == View.GONE;
			}
		});
		String url = context.getString(R.string.ip_fav) + "/idUsuario=1&i=" + Installation.id(context) + "&t=tok-ana";
		String reply = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
		assertEquals(Arrays.asList("3", "7", "9"), new LiveClubsJSONParser().parseFavsIds(new JSONObject(reply)));
		// The server returns the ids in order, while the profile appends the new favourite after
		// the existing ones, leaving one empty slot.
		assertEquals(Arrays.asList("3", "9", "7", "ADD FAV"), ids((AdapterView<?>) profile().findViewById(R.id.profileFavsList)));
	}
}
