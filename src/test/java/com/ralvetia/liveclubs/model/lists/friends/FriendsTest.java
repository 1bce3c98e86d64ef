/*
 * Drives the friends screens as a user would, through the Screens helpers. Each test starts from
 * Ana on the map, sometimes after queuing friend requests on the server as other users, and walks
 * the menus to the screen under test. It then taps freshly built row views and compares what the
 * lists show, row by row. Server state is read back with relations(), so a tap is checked both on
 * screen and on the server. As the first test's assertions show, the data starts with Bruno and
 * Carla as friends and Diego's request waiting.
 */
package com.ralvetia.liveclubs.model.lists.friends;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, jobs 1 to 5: the friends screen, its requests, the people search and the right menu. */
public class FriendsTest extends Screens {

	private static final String OUT = " | \"I'm in Liveclubs!\"", ASKS = OUT + " | Accept | Reject";

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Robolectric's TabHost keeps no tab buttons: a tap on one comes to this. */
	private static void tab(Activity a, int tab) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		idle(100);
	}

	/**
	 * Sends a request from the user with that token and id to id 1, which is Ana's id in
	 * relations().
	 */
	private void ask(String token, String id) throws Exception {
		post("req_friendsh", token, new JSONObject().put("idUsuario", id).put("idUsuarioAmigo", "1"));
	}

	/** From the map, the profile's "add friends". */
	private SearchForFriendsListActivity search() throws Exception {
		anaOnMap();
		leftMenu(R.string.slidingmenu_profile);
		open(LiveClubsProfileActivity.class).findViewById(R.id.linearFriendsAdd).performClick();
		// open waits for the app to start that class, so the click above must be the one that
		// starts it.
		return open(SearchForFriendsListActivity.class);
	}

	private static void type(Activity a, int box, String text) {
		((EditText) a.findViewById(box)).setText(text);
		// Half a second lets the text watcher filter or search and get its answer to the list.
		idle(500);
	}

	@Test
	public void friendsScreenListsFiltersAndShowsRequests() throws Exception {
		anaOnMap();
		leftMenu(R.string.slidingmenu_friends);
		LiveClubsFriendsTabActivity friends = open(LiveClubsFriendsTabActivity.class);
		assertEquals(asList("B", "Bruno Martín" + OUT, "C", "Carla López" + OUT), rows(list(friends)));
		// A letter header opens nothing (row 0 is the pull header).
		list(friends).performItemClick(null, 1, 1);
		assertNull(nextStarted());
		type(friends, R.id.friendsSearch, "car");
		assertEquals(asList("C", "Carla López" + OUT), rows(list(friends)));
		// Names are compared without their accents, and the text is taken literally.
		for (String typed : new String[] { "bruno martin", "Bruno Martín" }) {
			type(friends, R.id.friendsSearch, typed);
			assertEquals(asList("B", "Bruno Martín" + OUT), rows(list(friends)));
		}
		// An open parenthesis is not a valid regular expression. It filters to no row, and
		// isFinishing shows the screen stays open.
		type(friends, R.id.friendsSearch, "(");
		assertEquals(asList(), rows(list(friends)));
		assertFalse(friends.isFinishing());
		tab(friends, 1);
		assertEquals(asList("D", "Diego Sánchez" + ASKS), rows(list(friends)));
		list(friends).performItemClick(null, 1, 1);
		assertNull(nextStarted());
	}

	@Test
	public void requestsAcceptedAndRejectedInTheTabAndTheSearch() throws Exception {
		ask("tok-elena", "5");
		ask("tok-gloria", "7");
		ask("tok-hugo", "8");
		anaOnMap();
		leftMenu(R.string.slidingmenu_friends);
		LiveClubsFriendsTabActivity friends = open(LiveClubsFriendsTabActivity.class);
		tab(friends, 1);
		// Position 2 counts the pull header and the letter D, so this is Diego's row. Once he is
		// accepted, position 2 becomes Elena's, whom the next tap rejects.
		row(list(friends), 2).findViewById(R.id.myFriendAccept).performClick();
		idle(500);
		row(list(friends), 2).findViewById(R.id.myFriendReject).performClick();
		idle(500);
		assertEquals(asList("G", "Gloria Díaz" + ASKS, "H", "Hugo Torres" + ASKS), rows(list(friends)));
		tab(friends, 0);
		assertEquals(asList("B", "Bruno Martín" + OUT, "C", "Carla López" + OUT, "D", "Diego Sánchez" + OUT), rows(list(friends)));

		leftMenu(R.string.slidingmenu_profile);
		open(LiveClubsProfileActivity.class).findViewById(R.id.linearFriendsAdd).performClick();
		SearchForFriendsListActivity search = open(SearchForFriendsListActivity.class);
		// The trailing space is kept: "go " matches Diego and Hugo but not Gloria.
		type(search, R.id.friendsSearch, "go ");
		assertEquals(asList("Diego Sánchez | is your friend", "Hugo Torres | wants to be your friend | Accept | Reject"), rows(list(search)));
		// Gloria's row is taken at position 0 below, so the search list has no header and row 1
		// here is Hugo's.
		row(list(search), 1).findViewById(R.id.fbFriendReject).performClick();
		type(search, R.id.friendsSearch, "glo");
		row(list(search), 0).findViewById(R.id.fbFriendAccept).performClick();
		idle(500);
		assertEquals(asList("Gloria Díaz | is your friend"), rows(list(search)));
		// Traced: Diego accepted gives 4:1, Elena rejected 5:5, Gloria accepted 7:1 and Hugo
		// rejected 8:5, while Bruno and Carla stay 2:1 and 3:1.
		assertEquals("2:1 3:1 4:1 5:5 6:2 7:1 8:5", relations());
	}

	@Test
	public void pullBringsTheServersFriendsAndRequests() throws Exception {
		anaOnMap();
		leftMenu(R.string.slidingmenu_friends);
		LiveClubsFriendsTabActivity friends = open(LiveClubsFriendsTabActivity.class);
		// Bruno ends the friendship and Elena asks after the screen has loaded, so only the pull
		// can bring these changes in.
		post("del_friend", "tok-bruno", new JSONObject().put("idUsuario", "2").put("idUsuarioAmigo", "1"));
		ask("tok-elena", "5");
		pull(list(friends));
		idle(500);
		assertEquals(asList("C", "Carla López" + OUT), rows(list(friends)));
		tab(friends, 1);
		assertEquals(asList("D", "Diego Sánchez" + ASKS, "E", "Elena Ruiz" + ASKS), rows(list(friends)));
	}

	@Test
	public void searchShowsStatesAndSendsRequests() throws Exception {
		SearchForFriendsListActivity search = search();
		final ListView list = list(search);
		// A search typed before the previous one's answer is shown cancels it (issue 4): only the
		// second answer reaches the list, on the main thread.
		final List<List<String>> shown = new ArrayList<List<String>>();
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// A change made off the main thread is recorded as null, which makes the assertion
				// below fail. Rows are read only on the main thread.
				shown.add(Looper.getMainLooper().isCurrentThread() ? rows(list) : null);
			}
		});
		((EditText) search.findViewById(R.id.friendsSearch)).setText("fer");
		// Sleeps without running the main looper, so the "fer" search has time to answer but
		// nothing queued for the main thread runs before "ele" is typed.
		Thread.sleep(500);
		type(search, R.id.friendsSearch, "ele");
		// Exactly one change, holding Elena's row: no "fer" answer ever reached the list.
		assertEquals(asList(asList("Elena Ruiz | Add")), shown);
		row(list, 0).findViewById(R.id.addFriendBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		assertEquals(asList("Elena Ruiz | Friend request sent"), rows(list));
		assertEquals("2:1 3:1 4:3 5:2 6:2 7:4", relations());
		type(search, R.id.friendsSearch, "");
		type(search, R.id.friendsSearch, "el");
		assertEquals(0, list.getCount());
	}

	@Test
	public void requestToWhoBlockedAnaShowsTheError() throws Exception {
		SearchForFriendsListActivity search = search();
		type(search, R.id.friendsSearch, "hug");
		row(list(search), 0).findViewById(R.id.addFriendBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		// The server refuses Ana's request to Hugo, so the error toast shows and his row keeps
		// Add.
		assertEquals(search.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Hugo Torres | Add"), rows(list(search)));
	}

	@Test
	public void rightMenuShowsPeopleAddsSearchesAndOpensProfiles() throws Exception {
		anaOnMap();
		Location sol = new Location(LocationManager.GPS_PROVIDER);
		sol.setLatitude(40.4168);
		sol.setLongitude(-3.7036);
		// The GPS fix is simulated before the friends screen opens; its menu then has a People
		// near you section.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(sol);
		leftMenu(R.string.slidingmenu_friends);
		LiveClubsFriendsTabActivity friends = open(LiveClubsFriendsTabActivity.class);
		friends.findViewById(R.id.friendsBtnImg).performClick();
		idle(1000);
		ListView menu = (ListView) friends.findViewById(R.id.slideFriendsList);
		// Position 0 is the People you may know section row, not a list header, so position 1 is
		// Elena's. Tapping her Add invites her, giving 5:2.
		row(menu, 1).findViewById(R.id.slideFriendAddBtn).performClick();
		idle(500);
		assertEquals(asList("People you may know", "Elena Ruiz | Invited", "Hugo Torres | Add", "People near you",
				"Bruno Martín | Invited", "Carla López | Invited", "Diego Sánchez | Invited", "Your friends", "Bruno Martín",
				"Carla López"), rows(menu));
		assertEquals("2:1 3:1 4:3 5:2 6:2 7:4", relations());
		type(friends, R.id.slideFriendsSearch, "hug");
		assertEquals(asList("Hugo Torres | Add"), rows(menu));
		type(friends, R.id.slideFriendsSearch, "hugx");
		assertEquals(asList(), rows(menu));
		type(friends, R.id.slideFriendsSearch, "hug");
		// In the filtered menu, position 0 is Hugo's row; the profile it opens receives his id, 8.
		menu.performItemClick(null, 0, 0);
		assertEquals("8", open(LiveClubsProfileActivity.class).getIntent().getStringExtra("idUser"));
	}
}
