package com.ralvetia.liveclubs.model.lists.favourites;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The favourites list as the profile's "ADD FAV" cell opens it, logged in as Ana (favourites 3, 9).
 */
public class LiveClubsFavouritesListTest extends ServerTest {

	@Test
	public void favouritesFromTheProfileDeleteOnTheServerAndOpenTheClub() throws Exception {
		logIn("tok-ana");
		loadData();
		Intent profile = new Intent(context, LiveClubsProfileActivity.class).putExtra("idOption", 6);
		AdapterView<?> favs = (AdapterView<?>) Robolectric.buildActivity(LiveClubsProfileActivity.class, profile).setup().get()
				.findViewById(R.id.profileFavsList);
		idle(300);
		// Her two favourites, then the "ADD FAV" cells.
		assertEquals("ADD FAV", ((LiveClub) favs.getItemAtPosition(2)).getId());
		favs.performItemClick(null, 2, 2);
		Intent opened = waitForStarted(LiveClubsFavouritesList.class);

		final ListView list = Robolectric.buildActivity(LiveClubsFavouritesList.class, opened).setup().get().getListView();
		idle(300);
		assertEquals(Arrays.asList("Copas del Sol", "Discoteca Ópera"),
				Arrays.asList(((LiveClub) list.getItemAtPosition(0)).getName(), ((LiveClub) list.getItemAtPosition(1)).getName()));
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteFavIcon).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		});
		assertEquals("Discoteca Ópera", ((LiveClub) list.getItemAtPosition(0)).getName());
		String url = context.getString(R.string.ip_fav) + "/idUsuario=1&i=" + Installation.id(context) + "&t=tok-ana";
		String reply = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
		assertEquals(Arrays.asList("9"), new LiveClubsJSONParser().parseFavsIds(new JSONObject(reply)));

		list.performItemClick(null, 0, 0);
		assertEquals("9", waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));
	}
}
