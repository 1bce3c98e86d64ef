/*
 * Drives LiveClubsContentsListActivity under Robolectric with the server data ServerTest provides,
 * logging in and loading the caches before each test. open builds the activity for one menu option
 * and returns its ListFragment's ListView. Row 0 of that list is the pull-to-refresh header, so
 * rows, taps and positions count data from 1. The tests cover club sorting, searching and
 * filtering, events per date, promotions, cameras, pull-to-refresh against a changed or failing
 * server, both slide menus, and pushes badging the top buttons. touch and pull synthesize the
 * gestures; idle, idleUntil, waitForStarted, logIn and loadData are inherited.
 */
package com.ralvetia.liveclubs.model.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.detail.EventsDetailedActivity;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsPreferencesActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.core.services.c2dm.C2DMReceiver;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsEvent;
import com.ralvetia.liveclubs.model.LiveClubsPromo;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.events.EventsListFragment;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The lists the map's left menu opens ("idOption" 0-3) in LiveClubsContentsListActivity, logged in
 * as Ana with the caches loaded.
 */
@Config(shadows = { LiveClubsContentsListActivityTest.RealTabHost.class, LiveClubsContentsListActivityTest.RealTabSpec.class })
public class LiveClubsContentsListActivityTest extends ServerTest {

	/**
	 * Robolectric's TabHost shadow makes no tab views and finds no TabWidget in a fragment's view:
	 * with these empty shadows the real TabHost runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// This is the same empty-shadow approach for TabHost.TabSpec, registered next to RealTabHost
	// in @Config.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// This is the activity the last open call built, read by the tests for its views and fragment.
	private LiveClubsContentsListActivity activity;

	@Before
	public void logInAndLoad() throws Exception {
		// Logs in with the test user's token, then fills the caches the lists read.
		logIn("tok-ana");
		loadData();
	}

	/** Opens the screen as the map's menu does and waits for the fragment's list. */
	private ListView open(int option) {
		// As the tests use it, idOption 0 lists clubs, 1 events, 2 promotions and 3 cameras.
		Intent intent = new Intent(context, LiveClubsContentsListActivity.class).putExtra("idOption", option);
		// The window gets the focus once shown, as on a device.
		activity = Robolectric.buildActivity(LiveClubsContentsListActivity.class, intent).setup().windowFocusChanged(true).get();
		// Gives the fragment time to fill its list before the list view is fetched.
		idle(300);
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentsFrame)).getListView();
	}

	/** The rows under the pull-to-refresh header: names (clubs), titles (events) or club ids (promotions). */
	private static List<String> rows(ListView l) {
		List<String> rows = new ArrayList<String>();
		// Starts at 1 to skip the header. Any row that is neither a club nor an event is cast to a
		// promotion, so a row of another type would throw.
		for (int p = 1; p < l.getCount(); p++) {
			Object o = l.getItemAtPosition(p);
			rows.add(o instanceof LiveClub ? ((LiveClub) o).getName()
					: o instanceof LiveClubsEvent ? ((LiveClubsEvent) o).getTitular() : ((LiveClubsPromo) o).getIdLocal());
		}
		return rows;
	}

	private Intent tap(ListView l, int position, Class<? extends android.app.Activity> opens) {
		// The position counts the header, so 1 is the first data row. waitForStarted returns the
		// intent that the tap started for the given class.
		l.performItemClick(null, position, 0);
		return waitForStarted(opens);
	}

	@Test
	public void clubsSortedSearchedFilteredAndOpened() {
		ListView l = open(0);
		List<String> names = rows(l);
		// The loaded data has 14 clubs, and the first tab shows them in case-insensitive name
		// order.
		assertEquals(14, names.size());
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names);

		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		// The second tab orders by distance from the user. p starts at 2 so each data row is
		// compared with the one before it, never with the header.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		for (int p = 2; p < l.getCount(); p++) {
			assertTrue(((LiveClub) l.getItemAtPosition(p - 1)).distanceTo(UserFactory.getUser())
					<= ((LiveClub) l.getItemAtPosition(p)).distanceTo(UserFactory.getUser()));
		}
		// Only the first three rows of the third tab's order are checked.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(Arrays.asList("Gastrobar Mercado", "Cervecería Plaza", "Fiesta Matadero"), rows(l).subList(0, 3));

		EditText search = (EditText) activity.findViewById(R.id.clubsSearch);
		// Matching ignores case, as "cervecería" finds "Cervecería Plaza". It is not a plain
		// substring match, since "bar" leaves out "Gastrobar Mercado".
		search.setText("bar");
		assertEquals(Arrays.asList("Bar La Esquina"), rows(l));
		search.setText("cervecería");
		assertEquals(Arrays.asList("Cervecería Plaza"), rows(l));
		// Coming back to the list keeps the search.
		activity.getSupportFragmentManager().findFragmentById(R.id.contentsFrame).onResume();
		idle(300);
		assertEquals(Arrays.asList("Cervecería Plaza"), rows(l));
		// Clearing the search restores every club before the type filter is tried.
		search.setText("");

		activity.findViewById(R.id.clubListFilterButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Items are picked by their index in LiveClub.clubTypes, so the test holds whatever order
		// that array has.
		dialog.getListView().performItemClick(null, Arrays.asList(LiveClub.clubTypes).indexOf("Bar"), 0);
		dialog.getListView().performItemClick(null, Arrays.asList(LiveClub.clubTypes).indexOf("Discoteca"), 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(Arrays.asList("Discoteca Ópera", "Bar La Esquina"), rows(l));

		// Row 1 is now "Discoteca Ópera", and the detail intent carries its id, 9.
		assertEquals("9", tap(l, 1, LiveClubsDetailedActivity.class).getStringExtra("club"));
	}

	@Test
	public void aRecreatedListKeepsOneFragment() {
		ActivityController<LiveClubsContentsListActivity> list = Robolectric.buildActivity(LiveClubsContentsListActivity.class,
				new Intent(context, LiveClubsContentsListActivity.class).putExtra("idOption", 1)).setup();
		// Rebuilds the activity as a configuration change would. The frame must then hold exactly
		// one child, not a restored fragment plus a new one.
		list.recreate();
		assertEquals(1, ((ViewGroup) list.get().findViewById(R.id.contentsFrame)).getChildCount());
	}

	@Test
	public void aPullThatTheServerFailsStillEnds() throws Exception {
		final ListView l = open(3);
		// A club whose city is not a number makes the server fail the clubs request.
		changeServerData(data -> data.getAsJsonArray("locales").get(0).getAsJsonObject().addProperty("ciudad", "?"));
		// The header row is a ViewGroup whose second child is the status text.
		final TextView header = (TextView) ((android.view.ViewGroup) l.getChildAt(0)).getChildAt(1);
		pull(l);
		// The header switches to loading at once and must reset even though the request fails. The
		// list then keeps the two cameras it already had.
		assertEquals("Loading...", header.getText().toString());
		idleUntil(() -> header.getText().toString().equals("Pull down to refresh"));
		assertEquals(Arrays.asList("Copas del Sol", "Discoteca Ópera"), rows(l));
	}

	@Test
	public void camerasOpenTheClubWhoseCameraPlaysAndStopsOnATap() {
		ListView l = open(3);
		assertEquals(Arrays.asList("Copas del Sol", "Discoteca Ópera"), rows(l));
		// Robolectric only records started activities, so the detail screen is built here from the
		// tapped row's intent.
		Intent club = tap(l, 1, LiveClubsDetailedActivity.class);
		LiveClubsDetailedActivity detail = Robolectric.buildActivity(LiveClubsDetailedActivity.class, club).setup().get();
		VideoView video = (VideoView) detail.findViewById(R.id.clubVideoView);
		View play = detail.findViewById(R.id.clubPlayImg);
		// The play tap loads the club's camera URL from the server data and starts the video.
		play.performClick();
		ShadowVideoView camera = shadowOf(video);
		assertEquals("http://127.0.0.1:8765/cam/3.mp4", camera.getVideoURIString());
		assertEquals(ShadowVideoView.START, camera.getCurrentVideoState());
		// A tap on the video (down then up) stops it and shows the play button again.
		touch(video, MotionEvent.ACTION_DOWN, 0);
		touch(video, MotionEvent.ACTION_UP, 0);
		assertEquals(ShadowVideoView.STOP, camera.getCurrentVideoState());
		assertEquals(View.VISIBLE, play.getVisibility());
		// The server has no real stream: the player's error shows a message and stops.
		play.performClick();
		// The error listener is called directly with what 1 and extra 0. It must show the error
		// text, stop the video and show play again.
		camera.getOnErrorListener().onError(null, 1, 0);
		assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowVideoView.STOP, camera.getCurrentVideoState());
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	public void eventsByDateSearchedByTitleAndOpenedOnTheDateTapped() {
		ListView l = open(1);
		// The ranged event (3) is listed today and the next day.
		assertEquals(Arrays.asList("Festival de Verano", "Noche Electrónica", "Festival de Verano", "Fiesta Indie", "Concierto acústico",
				"Flamenco en vivo"), rows(l));
		EditText search = (EditText) activity.findViewById(R.id.eventsSearch);
		// The search is run on the title and allows a partial word with an accent. idle gives the
		// filter time to apply.
		search.setText("concierto acú");
		idle(200);
		assertEquals(Arrays.asList("Concierto acústico"), rows(l));
		// Upper case still matches, and both dated rows of the ranged event stay.
		search.setText("FES");
		idle(200);
		assertEquals(Arrays.asList("Festival de Verano", "Festival de Verano"), rows(l));
		// Positions 1 and 2 are the same event on two different dates.
		String today = ((LiveClubsEvent) l.getItemAtPosition(1)).getFecha();
		String tomorrow = ((LiveClubsEvent) l.getItemAtPosition(2)).getFecha();
		assertFalse(today.equals(tomorrow));
		// The intent carries the date of the tapped row, not the event's start date.
		Intent event = tap(l, 2, EventsDetailedActivity.class);
		assertEquals("3", event.getStringExtra("evento"));
		assertEquals(tomorrow, event.getStringExtra("fecha"));
		EventsDetailedActivity shown = Robolectric.buildActivity(EventsDetailedActivity.class, event).setup().get();
		assertEquals("Summer Festival", ((TextView) shown.findViewById(R.id.backTopBarTitle)).getText().toString());
	}

	@Test
	public void promotionsWithTheirClubHoursAndDistanceOpenTheClub() {
		ListView l = open(2);
		List<String> clubs = rows(l);
		List<String> sorted = new ArrayList<String>(clubs);
		// The rows are club ids sorted as strings, which is why "13" comes before "3".
		Collections.sort(sorted);
		assertEquals(Arrays.asList("13", "3", "7"), sorted);
		// Adds 1 for the header row.
		int p = clubs.indexOf("7") + 1;
		// getView builds the row directly, with no layout pass, so its texts can be read.
		View row = l.getAdapter().getView(p, null, l);
		assertEquals("Club Malasaña", ((TextView) row.findViewById(R.id.promoClubText)).getText().toString());
		assertEquals("From 23:00h to 01:00h", ((TextView) row.findViewById(R.id.clubPromoHours)).getText().toString());
		// The distance is digits followed by m or km.
		assertTrue(((TextView) row.findViewById(R.id.clubDist)).getText().toString().matches("\\d+k?m"));
		assertEquals("7", tap(l, p, LiveClubsDetailedActivity.class).getStringExtra("club"));
	}

	private static void touch(View v, int action, float y) {
		// Builds the event at x 50 and the given y, with no meta state. It is recycled after
		// dispatch because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger pulls the list down from its top by 200 dp and lets go. */
	private static void pull(ListView l) {
		// Converts 200 dp to pixels with the screen density. The finger goes down at y 5, moves
		// halfway, then the full distance, then lifts.
		float dy = 200 * l.getResources().getDisplayMetrics().density;
		touch(l, MotionEvent.ACTION_DOWN, 5);
		touch(l, MotionEvent.ACTION_MOVE, 5 + dy / 2);
		touch(l, MotionEvent.ACTION_MOVE, 5 + dy);
		touch(l, MotionEvent.ACTION_UP, 5 + dy);
	}

	@Test
	public void pullToRefreshAsksTheServerOnceAndShowsItsNewData() throws Exception {
		// After the first load the server's data changes: "Sala Nueva" opens and "Bar La Esquina"
		// closes, Oficina 8 (club 1) switches its camera on and gets an event and a promotion.
		changeServerData(data -> {
			JsonArray clubs = data.getAsJsonArray("locales");
			// The first club is kept and gets its camera switched on, and a deep copy of it
			// becomes the new club 21.
			JsonObject club = clubs.get(0).getAsJsonObject(), opened = club.deepCopy();
			club.addProperty("camaraActiva", true);
			club.addProperty("URLCamara", "{base}/cam/1.mp4");
			opened.addProperty("id", "21");
			opened.addProperty("name", "Sala Nueva");
			clubs.add(opened);
			clubs.remove(1);
			// The new event and promotion are deep copies of the first ones with only their ids,
			// club and title changed, so all their other fields stay valid.
			JsonObject event = data.getAsJsonArray("eventos").get(0).getAsJsonObject().deepCopy();
			event.addProperty("idEvento", "7");
			event.addProperty("idLocal", "1");
			event.addProperty("titular", "Noche Nueva");
			data.getAsJsonArray("eventos").add(event);
			JsonObject promo = data.getAsJsonArray("promociones").get(0).getAsJsonObject().deepCopy();
			promo.addProperty("idPromocion", "5");
			promo.addProperty("idLocal", "1");
			data.getAsJsonArray("promociones").add(promo);
		});
		// For each option this is the row that must appear after the refresh: a club name, an
		// event title, a promotion's club id and a camera club's name.
		String[] change = {"Sala Nueva", "Noche Nueva", "1", "Oficina 8"};
		for (int option = 0; option <= 3; option++) {
			final ListView l = open(option);
			List<String> before = rows(l);
			final TextView header = (TextView) ((android.view.ViewGroup) l.getChildAt(0)).getChildAt(1);
			// The header's top padding is recorded so the test can check that it returns there
			// once the reload ends.
			int top = l.getChildAt(0).getPaddingTop();
			// Uses a one-element array so the anonymous listener can count the calls.
			final int[] pulls = new int[1];
			final RefreshableListView.OnRefreshListener fragment = (RefreshableListView.OnRefreshListener) activity
					.getSupportFragmentManager().findFragmentById(R.id.contentsFrame);
			((PullToRefreshListView) l).setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
				public void onRefresh() {
					pulls[0]++;
					fragment.onRefresh();
				}
			});
			pull(l);
			assertEquals("Loading...", header.getText().toString());
			// A second pull while loading must not ask the server again, so the count stays at 1.
			pull(l);
			assertEquals(1, pulls[0]);
			// The reload stops the header only once the server has answered.
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return header.getText().toString().equals("Pull down to refresh");
				}
			});
			List<String> after = rows(l);
			assertTrue(after.contains(change[option]));
			// The cameras list reads the clubs cache that the clubs list's pull has already renewed.
			assertEquals(option < 3, !before.contains(change[option]));
			if (option == 0) {
				assertTrue(before.contains("Bar La Esquina"));
				assertFalse(after.contains("Bar La Esquina"));
				// Bruno, Ana's friend, is still counted at Discoteca Ópera.
				assertEquals(1, LiveClubsCacheFactory.getCache().getClub("9").getAmigosEnClub());
			}
			assertEquals(top, l.getChildAt(0).getPaddingTop());
			// Once the reload is over, a new pull refreshes again and the count reaches 2.
			pull(l);
			assertEquals(2, pulls[0]);
		}
	}

	private static String user(ListView l, int position) {
		return ((LiveClubsUser) l.getItemAtPosition(position)).getUsername();
	}

	private static Button addButton(ListView l, int position) {
		return (Button) l.getAdapter().getView(position, null, l).findViewById(R.id.slideFriendAddBtn);
	}

	private static void add(ListView l, int position) {
		addButton(l, position).performClick();
		idle(500);
	}

	@Test
	public void leftMenuSwitchesOrOpensScreensRightMenuListsAndSearchesFriendsBackClosesAMenuFirst() {
		open(0);
		ListView options = (ListView) activity.findViewById(R.id.slideMenuList);
		// The menu button opens the left menu. Back must close the menu without finishing the
		// activity.
		activity.findViewById(R.id.menuBtnImg).performClick();
		assertTrue(options.isShown());
		activity.onBackPressed();
		assertFalse(options.isShown());
		assertFalse(activity.isFinishing());

		// Rows with cameras in the city: map, (guide), clubs, events, promotions, cameras, (activity),
		// feed, profile, friends, chat, preferences.
		activity.findViewById(R.id.menuBtnImg).performClick();
		options.performItemClick(null, 3, 3);
		idle(400);
		assertFalse(options.isShown());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentsFrame) instanceof EventsListFragment);

		// The friends button opens the right menu, whose list is loaded from the server. The wait
		// ends when it has eight rows and row 1 holds a user.
		activity.findViewById(R.id.friendsBtnImg).performClick();
		final ListView friends = (ListView) activity.findViewById(R.id.slideFriendsList);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return friends.getCount() == 8 && user(friends, 1) != null;
			}
		});
		// People Ana may know, nobody close by, then her friends.
		assertEquals(Arrays.asList("Elena Ruiz", "Hugo Torres", null, "Bruno Martín", "Carla López"),
				Arrays.asList(user(friends, 1), user(friends, 2), user(friends, 4), user(friends, 6), user(friends, 7)));
		// Asking Elena goes through; Hugo, who has blocked Ana, refuses and an error shows.
		add(friends, 1);
		// A request the server accepts turns the button into a disabled "Invited".
		assertEquals("Invited", addButton(friends, 1).getText().toString());
		assertFalse(addButton(friends, 1).isEnabled());
		add(friends, 2);
		assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		// A refused request shows the error and leaves the button enabled for another try.
		assertTrue(addButton(friends, 2).isEnabled());
		friends.performItemClick(null, 6, 6);
		idle(400);
		// Tapping the friend at row 6 opens their profile with idUser 2.
		assertEquals("2", waitForStarted(LiveClubsProfileActivity.class).getStringExtra("idUser"));

		activity.findViewById(R.id.friendsBtnImg).performClick();
		EditText search = (EditText) activity.findViewById(R.id.slideFriendsSearch);
		// The search results have no header rows, so the one match is at position 0.
		search.setText("car");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return friends.getCount() == 1;
			}
		});
		assertEquals("Carla López", user(friends, 0));
		search.setText("");
		// Back to the friends list (reloaded on opening: Elena, now asked, left "may know").
		assertEquals(Arrays.asList("Hugo Torres", "Carla López"),
				Arrays.asList(user(friends, 1), user(friends, friends.getCount() - 1)));
		activity.onBackPressed();

		Class<?>[] screens = {LiveClubsMapActivity.class, LiveClubsMapActivity.class, LiveClubsProfileActivity.class,
				LiveClubsFriendsTabActivity.class, LiveClubsPreferencesActivity.class};
		// rows and ids are parallel arrays. For example, menu row 7 must start the map screen with
		// idOption 5, and row 11 the preferences screen with idOption 9.
		int[] rows = {0, 7, 8, 9, 11}, ids = {4, 5, 6, 7, 9};
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(R.id.menuBtnImg).performClick();
			options.performItemClick(null, rows[i], rows[i]);
			idle(400);
			Intent started = nextStarted();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(ids[i], started.getIntExtra("idOption", -1));
		}
		// After opening other screens from these rows, the list activity is finishing.
		assertTrue(activity.isFinishing());
	}

	/** Delivers a push as C2DM does. */
	private void push(String... extras) {
		// The extras come in key, value pairs, and the receiver is called directly with the test
		// context.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		new C2DMReceiver().onReceive(context, intent);
		idle(300);
	}

	private int image(int button) {
		// The resource the drawable was made from tells a badged button apart from its plain
		// selector.
		return shadowOf(((ImageView) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a top button and returns the rows of the popup it shows. */
	private ListView popup(int button) {
		activity.findViewById(button).performClick();
		idle(300);
		// The popup's list is reached through the last popup window the application showed.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupMapList);
	}

	private static String row(ListView l, int position, int text) {
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(text)).getText().toString();
	}

	@Test
	public void pushesBadgeTheTopButtonsWhosePopupsShowThem() {
		open(0);
		String promo = "http://127.0.0.1:8765/img/promo4.png", face = "http://127.0.0.1:8765/img/u2.png";
		push("tipo", "promocion", "mensaje", "2x1 en copas", "nombreLocal", "Club Malasaña", "urlTipoPromo", promo, "horaDesde", "23",
				"horaHasta", "1", "id", "1");
		push("tipo", "amigo", "nombre", "Diego Sanz", "urlAmigo", face, "id", "4");
		// The message is sent with a "|||" separator, and the popup row shows only the text after
		// it.
		push("tipo", "personal", "urlAmigo", face, "mensaje", "Bruno Martín||| Hola", "idSender", "2", "id", "20", "senderAllowMssg", "true",
				"estadoAmistad", "1", "nombreLocal", "", "nombre", "Bruno Martín");
		// Each push type badges its own top button.
		assertEquals(R.drawable.notif_btn_badge, image(R.id.notifBtnImg));
		assertEquals(R.drawable.freq_btn_badge, image(R.id.freqBtnImg));
		assertEquals(R.drawable.msg_btn_badge, image(R.id.msgBtnImg));

		ListView promos = popup(R.id.notifBtnImg);
		// Opening a popup clears that button's badge.
		assertEquals(R.drawable.notif_btn_selector, image(R.id.notifBtnImg));
		// The row joins the message with the start and end hours, each followed by h.
		assertEquals("2x1 en copas 23h - 1h", row(promos, 0, R.id.topPopupText));
		// With the popup open a new push goes into it, with no badge.
		push("tipo", "promocion", "mensaje", "20% off", "nombreLocal", "Copas del Sol", "urlTipoPromo", promo, "horaDesde", "20",
				"horaHasta", "23", "id", "2");
		assertEquals(2, promos.getCount());
		assertEquals(R.drawable.notif_btn_selector, image(R.id.notifBtnImg));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

		ListView messages = popup(R.id.msgBtnImg);
		assertEquals(" Hola", row(messages, 0, R.id.topPopupText));
		assertEquals(R.drawable.msg_btn_selector, image(R.id.msgBtnImg));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

		ListView requests = popup(R.id.freqBtnImg);
		assertEquals("Diego Sanz", row(requests, 0, R.id.topPopupName));
		// A friend request push is listed with the pending friendship state.
		assertEquals(context.getString(R.string.friend_state_pending), row(requests, 0, R.id.topPopupText));
		assertEquals(R.drawable.freq_btn_selector, image(R.id.freqBtnImg));
	}
}
