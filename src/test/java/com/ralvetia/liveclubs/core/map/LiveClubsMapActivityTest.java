/*
 * Exercises the map screen end to end against the test server. openMap logs in, sets a last known
 * GPS location, builds the activity, waits, runs loadData and polls until the clubs overlay
 * appears, and most tests start from there. The controller, map and mapView fields are set only by
 * openMap, so clubs, itemOf and assertCentre need it to have run first. Tests then press real
 * views and send touch events. They check the intents started, the dialogs, the stored preferences
 * and the overlay and list contents, using idle and idleUntil to let background work finish.
 */
package com.ralvetia.liveclubs.core.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.detail.EventsDetailedActivity;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsPreferencesActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.live.LiveClubsNewsActivity;
import com.ralvetia.liveclubs.core.services.LiveClubsDataLoadService;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsNews;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LiveClubsMapActivityTest extends ServerTest {

	/**
	 * Kept so tests can pause and resume the map around another activity.
	 */
	private ActivityController<LiveClubsMapActivity> controller;
	private LiveClubsMapActivity map;
	private MapView mapView;

	/** Logs Ana in, opens the map as the app does (at a fix near club 4) and lets it load. */
	private void openMap() throws Exception {
		logIn("tok-ana");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4149);
		here.setLongitude(-3.6995);
		// Stamps the location with the current elapsed time instead of leaving it at zero.
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		controller = Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		map = controller.get();
		mapView = (MapView) map.findViewById(R.id.mapView);
		// The same 1600 ms idle comes before loadData here and after every city change or refresh
		// below.
		idle(1600);
		loadData();
		// clubs() stays null until the overlay is added, so this poll ends once loaded data has
		// reached the map.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return clubs() != null;
			}
		});
	}

	/**
	 * Returns the first LiveClubsItemizedOverlay among the map's overlays, or null when none has
	 * been added yet.
	 */
	private LiveClubsItemizedOverlay clubs() {
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof LiveClubsItemizedOverlay) {
				return (LiveClubsItemizedOverlay) o;
			}
		}
		return null;
	}

	/**
	 * Matches a marker to a cached club by position, because items carry only a point. The club's
	 * degrees times 1E6, truncated to int, must equal both E6 values of the point. Returns null
	 * when no marker sits there.
	 */
	private OverlayItem itemOf(String id) {
		LiveClub club = LiveClubsCacheFactory.getCache().getClub(id);
		for (int i = 0; i < clubs().size(); i++) {
			OverlayItem item = clubs().getItem(i);
			if (item.getPoint().getLatitudeE6() == (int) (club.getLatitude() * 1E6)
					&& item.getPoint().getLongitudeE6() == (int) (club.getLongitude() * 1E6)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void opensWithMarkersAndBalloonOpensClub() throws Exception {
		openMap();
		// All 14 loaded markers are counted; the loop then checks the icon resource only for the
		// non-VIP clubs of city 1, leaving VIP markers unchecked.
		assertEquals(14, clubs().size());
		for (LiveClub club : LiveClubsCacheFactory.getCache().clubsPerCity(1)) {
			OverlayItem item = itemOf(club.getId());
			if (!club.isVip()) {
				assertEquals(club.getName(), club.getResourceIcon(), shadowOf(item.getMarker(0)).getCreatedFromResId());
			}
		}
		// A finger on club 4's marker
		OverlayItem item = itemOf("4");
		Point p = mapView.getProjection().toPixels(item.getPoint(), new Point());
		// Aims half the marker's height above its anchor point, so the touch lands on the drawn
		// marker.
		int y = p.y - item.getMarker(0).getBounds().height() / 2;
		// Down then up at the same spot, 10 ms apart, makes a tap rather than a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, y, 0));
		idle(100);
		// The balloon is expected as the map view's first child once the tap is handled.
		View balloon = mapView.getChildAt(0);
		assertEquals("Tablao Candela", ((TextView) balloon.findViewById(R.id.note_label)).getText().toString());
		assertEquals("Bar flamenco", ((TextView) balloon.findViewById(R.id.note_text)).getText().toString());
		// The expected text is a space, the count 1, a space and the friend-in-club string.
		assertEquals(" 1 " + map.getString(R.string.friend_in_club), ((TextView) balloon.findViewById(R.id.friends_text)).getText().toString());
		balloon.performClick();
		assertEquals("4", waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));
	}

	@Test
	public void mapRecreatedOverTheCachedClubsClosesItsProgress() throws Exception {
		openMap();
		// A second map built while the clubs are already cached must not leave its progress dialog
		// showing.
		Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedLoadStopsTheServiceAndOffersToTryAgain() throws Exception {
		// A club whose city is not a number makes the server fail the clubs request.
		changeServerData(data -> data.getAsJsonArray("locales").get(0).getAsJsonObject().addProperty("ciudad", "?"));
		logIn("tok-ana");
		// Only the service request is recorded here, so the test builds the data service itself
		// from that intent and runs startCommand with flags 0 and start id 1.
		Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		idle(1600);
		ServiceController<LiveClubsDataLoadService> service = Robolectric.buildService(LiveClubsDataLoadService.class,
				shadowOf((Application) context).getNextStartedService()).create().startCommand(0, 1);
		// The load fails on the server, so the poll waits for the alert, which must carry the
		// download error; the service must also have stopped itself.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(context.getString(R.string.error_downloading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void cityButtonChangesCity() throws Exception {
		openMap();
		pickBarcelona();
		assertEquals("Barcelona", ((TextView) map.findViewById(R.id.citySelector)).getText().toString());
		// The chosen city is stored as id 2 under the city preference key.
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString(map.getString(R.string.preference_city_key), null));
		idle(1600);
		loadData();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Six markers are expected for the new city, against 14 at start.
				return clubs() != null && clubs().size() == 6;
			}
		});
	}

	@Test
	public void cityChosenInTheSettingsShowsOnTheMapAfterGoingBack() throws Exception {
		openMap();
		// The map is paused while the settings screen is in front and resumed afterwards; on
		// resume it must show the city chosen there.
		controller.pause();
		ActivityController<LiveClubsPreferencesActivity> settings = Robolectric.buildActivity(LiveClubsPreferencesActivity.class).setup();
		idle(100);
		// Item 2 of the settings list opens the city choice, and item 0 of the dialog it shows is
		// picked next.
		shadowOf((ListView) settings.get().findViewById(android.R.id.list)).performItemClick(2);
		idle(100);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle(100);
		settings.pause();
		controller.resume();
		assertEquals("Barcelona", ((TextView) map.findViewById(R.id.citySelector)).getText().toString());
		idle(1600);
		loadData();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return clubs() != null && clubs().size() == 6;
			}
		});
	}

	/** The city button's drop-down lists the cities by name: Barcelona, Madrid. */
	private void pickBarcelona() {
		map.findViewById(R.id.citySelector).performClick();
		// The drop-down is the application's latest popup window; its row 0 is the first city by
		// name.
		shadowOf(shadowOf((Application) context).getLatestPopupWindow().getContentView().<ListView>findViewById(R.id.cityList)).performItemClick(0);
	}

	@Test
	public void firstTimeCityDialogSendsCity() throws Exception {
		// Fernando (city 2 on the server) logged in as a user with no city yet
		logIn("tok-fernando");
		// A city id of 0 set locally makes the map show its first-time city dialog, while the
		// server still holds city 2 for this user.
		UserFactory.getUser().setIdCiudad(0);
		Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		// The dialog's button sends the city; the poll below logs in again each round and ends
		// when the server reports idCiudad 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.cityButton).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each round uses a fresh RestClient to post the token and this installation's id
				// to the login address, then reads the user's city from the response.
				RestClient rst = new RestClient(context);
				rst.setJSON(new JSONObject().put("tokenLC", "tok-fernando").put("installation", Installation.id(context)));
				rst.execute(RestClient.RequestMethod.POST, context.getString(R.string.ip_logLC));
				return new JSONObject(rst.getResponse()).getJSONObject("user").getInt("idCiudad") == 1;
			}
		});
	}

	@Test
	public void searchLocateAndRefresh() throws Exception {
		openMap();
		AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.searchClubText);
		search.setText("Copas del Sol");
		// Done on the search box must centre the map on the named club at maximum zoom; the centre
		// is compared to within 1E-5 degrees.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
		assertCentre(40.4168, -3.7036);
		assertEquals(mapView.getMaxZoomLevel(), mapView.getZoomLevel());
		// An unknown name only shows the toast.
		search.setText("Nada");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("No existe ningun local con ese nombre", ShadowToast.getTextOfLatestToast());

		Location there = new Location(LocationManager.GPS_PROVIDER);
		there.setLatitude(40.42);
		there.setLongitude(-3.70);
		// simulateLocation feeds the new location to listeners; the locate button must then centre
		// on it.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(there);
		idle(100);
		map.findViewById(R.id.userLocateImg).performClick();
		idle(100);
		assertCentre(40.42, -3.70);

		// The refresh must replace the overlay object, so the poll checks identity against the old
		// one as well as the count of 14.
		LiveClubsItemizedOverlay before = clubs();
		map.findViewById(R.id.refreshMapData).performClick();
		idle(1600);
		loadData();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return clubs() != before && clubs().size() == 14;
			}
		});
	}

	private void assertCentre(double lat, double lon) {
		// Reads the geographic point under the view's middle pixel and turns its E6 values back
		// into degrees.
		GeoPoint c = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		assertEquals(lat, c.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(lon, c.getLongitudeE6() / 1E6, 1E-5);
	}

	@Test
	public void promotionBanner() throws Exception {
		openMap();
		map.findViewById(R.id.sacaPromo).performClick();
		View banner = map.findViewById(R.id.bannerProm);
		assertEquals(View.VISIBLE, banner.getVisibility());
		Set<String> seen = new HashSet<String>();
		// Three clicks over two promotions: (i - 1) % 2 + 1 gives 1, 2, 1 for i = 1, 2, 3, so the
		// counter must wrap back to 1/2, and the set gathers both texts.
		for (int i = 1; i <= 3; i++) {
			seen.add(text(banner, R.id.bannerDesc) + " / " + text(banner, R.id.bannerClub));
			assertEquals((i - 1) % 2 + 1 + "/2", text(banner, R.id.promCounter));
			banner.findViewById(R.id.nextProm).performClick();
		}
		assertEquals(new HashSet<String>(Arrays.asList("2x1 on drinks / Club Malasaña", "Football on the big screen / The Dublin Tavern")), seen);
		// Clicking the banner body must open the detail of some club.
		banner.findViewById(R.id.relativeProm).performClick();
		assertNotNull(waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void menus() throws Exception {
		openMap();
		ListView options = (ListView) map.findViewById(R.id.slideMenuList);
		// Each row holds the menu position clicked, the activity that must start and its idOption
		// extra; positions not listed are not checked here.
		Object[][] expected = { { 2, LiveClubsContentsListActivity.class, 0 }, { 3, LiveClubsContentsListActivity.class, 1 },
				{ 4, LiveClubsContentsListActivity.class, 2 }, { 5, LiveClubsContentsListActivity.class, 3 },
				{ 8, LiveClubsProfileActivity.class, 6 }, { 9, LiveClubsFriendsTabActivity.class, 7 },
				{ 10, LiveClubsContentsListActivity.class, 8 }, { 11, LiveClubsPreferencesActivity.class, 9 } };
		for (Object[] e : expected) {
			// The menu button is pressed before each pick.
			map.findViewById(R.id.menuBtnImg).performClick();
			idle(100);
			shadowOf(options).performItemClick((Integer) e[0]);
			Intent started = waitForStarted((Class) e[1]);
			assertEquals(e[2], started.getIntExtra("idOption", -1));
		}
		map.findViewById(R.id.friendsBtnImg).performClick();
		final ListView friends = (ListView) map.findViewById(R.id.slideFriendsList);
		// The friends list fills asynchronously, so the test polls until the three names are in
		// its adapter.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return names(friends).containsAll(Arrays.asList("Elena Ruiz", "Bruno Martín", "Carla López"));
			}
		});
		// The row is found by name, so list order does not matter; the profile intent must carry
		// user id 2.
		int bruno = names(friends).indexOf("Bruno Martín");
		shadowOf(friends).performItemClick(bruno);
		assertEquals("2", waitForStarted(LiveClubsProfileActivity.class).getStringExtra("idUser"));
	}

	/**
	 * Collects the username of every adapter item, each cast to LiveClubsUser.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((LiveClubsUser) list.getAdapter().getItem(i)).getUsername());
		}
		return names;
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		openMap();
		map.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(map.getString(R.string.exit_alert), shadowOf(ask).getMessage().toString());
		// The negative answer keeps the map open; a second back press brings up a new dialog, and
		// its positive answer must finish the map.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(map.isFinishing());
		map.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.isFinishing();
			}
		});
	}

	@Test
	public void liveTabShowsNews() throws Exception {
		openMap();
		// The Live option of the menu selects the tab; Robolectric's TabHost starts no tab activity,
		// so the test starts the one the tab holds.
		map.findViewById(R.id.menuBtnImg).performClick();
		shadowOf((ListView) map.findViewById(R.id.slideMenuList)).performItemClick(7);
		// 400 ms lets the tab switch settle before the tag is read.
		idle(400);
		TabHost tabs = (TabHost) map.findViewById(android.R.id.tabhost);
		assertEquals("Live", tabs.getCurrentTabTag());
		// The current tab spec's content intent is used to build the news activity by hand.
		Intent live = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		Activity feed = Robolectric.buildActivity(LiveClubsNewsActivity.class, live).setup().get();
		final ListView list = (ListView) feed.findViewById(R.id.news_list_view);
		// Footer and header rows are not LiveClubsNews, so the helper counts only news: 25 first,
		// 26 after scrolling to the last row.
		waitForNews(list, 25);
		// The end of the list asks for 10 more: one older notice is left
		list.setSelection(list.getCount() - 1);
		waitForNews(list, 26);

		// News of types 2, 3 and 8 must open a friend's profile, a club detail and an event
		// detail, each carrying the id of that notice.
		shadowOf(list).performItemClick(position(list, 2));
		assertEquals("3", waitForStarted(LiveClubsProfileActivity.class).<LiveClubsUser>getParcelableExtra("userFriend").getIdLC());
		shadowOf(list).performItemClick(position(list, 3));
		assertEquals("9", waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));
		shadowOf(list).performItemClick(position(list, 8));
		assertEquals("1", waitForStarted(EventsDetailedActivity.class).getStringExtra("evento"));

		// Another city, then a pull from the top reloads the first page with its news
		pickBarcelona();
		// Back at the top once no load of more news runs (its footer shows; it would ignore a pull)
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Selection is reset on every round until no footer remains and the first row is
				// visible.
				list.setSelection(0);
				return list.getFooterViewsCount() == 0 && list.getFirstVisiblePosition() == 0;
			}
		});
		// Down at y 10, a move to y 300 and up make a downward drag from the top of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// position returns -1 while no type-1 news is listed, so the check waits for one
				// and for its text to be the new city's notice.
				return position(list, 1) > 0 && ((LiveClubsNews) list.getItemAtPosition(position(list, 1))).getTexto().equals("Terrat Born");
			}
		});
	}

	/**
	 * Polls until the number of LiveClubsNews rows equals count exactly.
	 */
	private static void waitForNews(final ListView list, final int count) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				for (int i = 0; i < list.getCount(); i++) {
					n += list.getItemAtPosition(i) instanceof LiveClubsNews ? 1 : 0;
				}
				return n == count;
			}
		});
	}

	/** The position of the first news item of that type, or -1. */
	private static int position(ListView list, int tipo) {
		// The scan starts at 1, so a match at row 0 is never returned.
		for (int i = 1; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof LiveClubsNews && ((LiveClubsNews) list.getItemAtPosition(i)).getTipo() == tipo) {
				return i;
			}
		}
		return -1;
	}
}
