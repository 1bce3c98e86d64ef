/*
 * Tests the preferences screen and the profile screen against the test server. The preferences
 * test toggles two settings, picks a city and polls a fresh login until the server reflects the
 * message setting. The profile test checks the favourites and friends strips, follows a friend to
 * that friend's favourites and opens the full-size picture. ids() turns any list of clubs or users
 * into their ids for comparison.
 */
package com.ralvetia.liveclubs.core.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.view.RalveTiaGalleryImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LiveClubsHomeScreensTest extends ServerTest {

	@Test
	public void preferencesChangeTheirKeys() throws Exception {
		logIn("tok-ana");
		LiveClubsPreferencesActivity prefs = Robolectric.buildActivity(LiveClubsPreferencesActivity.class,
				new Intent(context, LiveClubsPreferencesActivity.class).putExtra("idOption", 9)).setup().get();
		idle(100);
		ListView list = (ListView) prefs.findViewById(android.R.id.list);
		// The first two items are switches whose stored values must become false, because
		// getBoolean's default of true would otherwise hide a missing write. The third item opens
		// the city dialog.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(2);
		idle(100);
		// Item 0 of the city dialog is expected to store the city value "2".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle(100);
		final SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(context);
		assertFalse(values.getBoolean(prefs.getString(R.string.preference_notif_key), true));
		assertFalse(values.getBoolean(prefs.getString(R.string.preference_msg_key), true));
		assertEquals("2", values.getString(prefs.getString(R.string.preference_city_key), null));
		// The message setting reaches the server asynchronously, so the test logs in again
		// repeatedly until msgDesconocido comes back false.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !loggedUser("tok-ana").getBoolean("msgDesconocido");
			}
		});
	}

	/** The user the server gives at a login with that token. */
	private JSONObject loggedUser(String token) throws Exception {
		// Posts the token together with this device's installation id to the login endpoint in the
		// calling thread, then takes the reply's "user" object. A reply without it throws a
		// JSONException.
		RestClient rst = new RestClient(context);
		rst.setJSON(new JSONObject().put("tokenLC", token).put("installation", Installation.id(context)));
		rst.execute(RestClient.RequestMethod.POST, context.getString(R.string.ip_logLC));
		return new JSONObject(rst.getResponse()).getJSONObject("user");
	}

	@Test
	public void profileListsFavouritesFriendsAndPicture() throws Exception {
		logIn("tok-ana");
		Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		idle(1600);
		loadData();
		LiveClubsProfileActivity profile = Robolectric.buildActivity(LiveClubsProfileActivity.class,
				new Intent(context, LiveClubsProfileActivity.class).putExtra("idOption", 6)).setup().get();
		AdapterView<?> favs = (AdapterView<?>) profile.findViewById(R.id.profileFavsList);
		// Order matters here: two real favourites come first, followed by two "ADD FAV"
		// placeholder entries that fill the strip.
		assertEquals(Arrays.asList("3", "9", "ADD FAV", "ADD FAV"), ids(favs));
		AdapterView<?> friends = (AdapterView<?>) profile.findViewById(R.id.profileSlideFriendsList);
		// The friends strip is compared as a set, so only which ids appear is checked, not their
		// order. This includes its "ADD FRIEND" entry.
		assertEquals(new HashSet<String>(Arrays.asList("2", "3", "ADD FRIEND")), new HashSet<String>(ids(friends)));

		// Bruno's profile, from the friends' row, lists his favourites
		friends.performItemClick(null, ids(friends).indexOf("2"), 0);
		Activity bruno = Robolectric.buildActivity(LiveClubsProfileActivity.class, waitForStarted(LiveClubsProfileActivity.class)).setup().get();
		final AdapterView<?> brunoFavs = (AdapterView<?>) bruno.findViewById(R.id.profileFriendFavsList);
		// The friend's favourites load after setup, so the adapter may be null or short at first.
		// The wait ends once it holds three items.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return brunoFavs.getAdapter() != null && brunoFavs.getAdapter().getCount() == 3;
			}
		});
		assertEquals(new HashSet<String>(Arrays.asList("7", "9", "14")), new HashSet<String>(ids(brunoFavs)));

		// The picture, full size
		profile.findViewById(R.id.userProfileImage).performClick();
		Activity pic = Robolectric.buildActivity(LiveClubsProfilePicActivity.class, waitForStarted(LiveClubsProfilePicActivity.class)).setup().get();
		final RalveTiaGalleryImageView picture = (RalveTiaGalleryImageView) pic.findViewById(R.id.profilePicImage);
		// The picture's image view only becomes visible once the image has loaded, and the bitmap
		// is read after that.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getImageView().getVisibility() == View.VISIBLE;
			}
		});
		assertNotNull(((BitmapDrawable) picture.getImageView().getDrawable()).getBitmap());
	}

	/**
	 * Reads every adapter item, including rows not drawn on screen, and takes getId() for a
	 * LiveClub and getIdLC() for anything else. Any other item type throws a ClassCastException,
	 * and a list without an adapter throws a NullPointerException.
	 */
	public static List<String> ids(AdapterView<?> list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			ids.add(item instanceof LiveClub ? ((LiveClub) item).getId() : ((LiveClubsUser) item).getIdLC());
		}
		return ids;
	}
}
