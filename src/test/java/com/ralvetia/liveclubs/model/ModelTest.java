/*
 * Checks under Robolectric that LiveClubsJSONParser fills the club, event and promotion caches and
 * the user from server-shaped JSON, and that those caches answer queries and survive a save and
 * load. Every test starts from caches and a user emptied by clear, and successive parse calls add
 * to what is already cached, which the counts below rely on. The helpers club, day and event build
 * that JSON by string concatenation. day gives dates relative to the day the tests run, so the
 * date-dependent cases hold on any day.
 */
package com.ralvetia.liveclubs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parser filling the caches from server-shaped JSON, and the caches' rules the lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/**
	 * JUnit 4 makes a new ModelTest for each test method, so each test gets its own parser.
	 */
	private final LiveClubsJSONParser parser = new LiveClubsJSONParser();

	@Before
	public void clear() {
		// The caches and the user are reached through static methods, so their contents outlive a
		// test instance. Emptying them here keeps every count exact, and cachesSurviveASaveAndLoad
		// calls this again to drop what is in memory before loading.
		LiveClubsCacheFactory.clearCache();
		EventsCacheFactory.clearCache();
		PromosCacheFactory.clearCache();
		UserFactory.clearUser();
	}

	/**
	 * The name is "Club " plus the id, so club("3", 1) is named "Club 3", which the getName checks
	 * compare against. The city goes in unquoted, as a number.
	 */
	private static String club(String id, int city) {
		return "{\"id\":\"" + id + "\",\"name\":\"Club " + id + "\",\"descTipoLocal\":\"Bar\",\"ciudad\":" + city
				+ ",\"noAsociado\":false,\"events\":false,\"esMarca\":false,\"vipIcon\":\"\"}";
	}

	/**
	 * Calendar.add carries across month and year ends. For example, day(-3) is three days before
	 * today and day(0) is today, both formatted dd/MM/yyyy.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
	}

	/**
	 * An empty to marks a one-day event, and a date there makes it a range. The start and end
	 * hours are always empty.
	 */
	private static String event(String id, String club, String from, String to) {
		return "{\"idEvento\":\"" + id + "\",\"idLocal\":\"" + club + "\",\"titular\":\"Event " + id
				+ "\",\"fecha\":\"" + from + "\",\"fechaHasta\":\"" + to + "\",\"horaDesde\":\"\",\"horaHasta\":\"\"}";
	}

	@Test
	public void parserFillsTheCachesFromArraysAndSingleObjects() throws Exception {
		// The array form adds club 1 (city 1) and club 2 (city 2). The single-object form on the
		// next line adds club 3 in city 1, so city 1 then holds clubs 1 and 3, hence the size of
		// 2.
		parser.parseClubsCache(new JSONObject("{\"liveClub\":[" + club("1", 1) + "," + club("2", 2) + "]}"));
		parser.parseClubsCache(new JSONObject("{\"liveClub\":" + club("3", 1) + "}"));
		assertEquals(2, LiveClubsCacheFactory.getCache().clubsPerCity(1).size());
		assertEquals("Club 3", LiveClubsCacheFactory.getCache().getClub("3").getName());

		// Events accept the same two shapes: event 10 today in an array, then event 11 tomorrow as
		// a lone object.
		parser.parseEventsCache(new JSONObject("{\"eventoLC\":[" + event("10", "1", day(0), "") + "]}"));
		parser.parseEventsCache(new JSONObject("{\"eventoLC\":" + event("11", "2", day(1), "") + "}"));
		assertTrue(EventsCacheFactory.getCache().containsEvent("10"));
		assertTrue(EventsCacheFactory.getCache().containsEvent("11"));

		// Promotion 5 is at club 1 (city 1) and promotion 6 at club 2 (city 2), both popup.
		// Promotion 7 at club 3 (city 1) has no popup field. City 1 thus gets 5 and 7, city 0
		// returns all three, and the popup list for city 1 starts with 5.
		parser.parsePromsCache(new JSONObject("{\"promocionLC\":[{\"idPromocion\":\"5\",\"idLocal\":\"1\",\"idTipoPromocion\":\"4\",\"popup\":true},"
				+ "{\"idPromocion\":\"6\",\"idLocal\":\"2\",\"idTipoPromocion\":\"7\",\"popup\":true}]}"));
		parser.parsePromsCache(new JSONObject("{\"promocionLC\":{\"idPromocion\":\"7\",\"idLocal\":\"3\",\"idTipoPromocion\":\"5\"}}"));
		// Per city: a promotion counts where its club is.
		assertEquals(2, PromosCacheFactory.getCache().getPromoList(1).size());
		assertEquals(3, PromosCacheFactory.getCache().getPromoList(0).size());
		assertEquals("5", PromosCacheFactory.getCache().getPopupPromoList(1).get(0).getIdProm());
	}

	@Test
	public void eventsPerDateListsARangedEventFromTodayOn() throws Exception {
		parser.parseClubsCache(new JSONObject("{\"liveClub\":[" + club("1", 1) + "," + club("2", 2) + "]}"));
		// Events 1 (in two days), 2 (from three days ago to four days ahead) and 4 (ended two days
		// ago) are at club 1 in city 1. Event 3 is today at club 2 in city 2.
		parser.parseEventsCache(new JSONObject("{\"eventoLC\":[" + event("1", "1", day(2), "") + ","
				+ event("2", "1", day(-3), day(4)) + "," + event("3", "2", day(0), "") + "," + event("4", "1", day(-5), day(-2)) + "]}"));

		List<String> seen = new ArrayList<String>();
		// Each entry is one event on one listed date, and getFecha gives that listed date.
		for (LiveClubsEvent ev : EventsCacheFactory.getCache().getEventsPerDate(1)) {
			seen.add(ev.getIdEvento() + "@" + ev.getFecha());
		}
		// The ranged event starts today (not on its past start date) and goes on to the next day;
		// the other city's event and the one that has ended are left out; the list is in date order.
		assertEquals("[2@" + day(0) + ", 2@" + day(1) + ", 1@" + day(2) + "]", seen.toString());
		// Listing by date leaves the cached event's own start date unchanged.
		assertEquals(day(-3), EventsCacheFactory.getCache().getEvent("2").getFecha());
	}

	@Test
	public void userAttributesAndCitiesAreParsed() throws Exception {
		// One reply carries both the city list and the user. Events to attend are objects with an
		// id, favourites are a plain id array, and the blocked users are a single string, not an
		// array.
		JSONObject reply = new JSONObject("{\"ciudades\":[{\"idCiudad\":1,\"nombre\":\"Madrid\",\"latitud\":40.4,\"longitud\":-3.7}],"
				+ "\"user\":{\"userName\":\"ana\",\"nombre\":\"Ana\",\"apellidos\":\"Garcia\",\"idUsuario\":\"1\",\"facebookId\":\"\","
				+ "\"email\":\"ana@example.com\",\"genero\":\"Mujer\",\"fechaNac\":\"01/02/1990\",\"imagen\":\"http://x/a.png\","
				+ "\"msgDesconocido\":true,\"idCiudad\":1,\"eventos\":[{\"idEvento\":\"4\"}],\"favoritos\":[\"3\",\"9\"],"
				+ "\"usuariosBloqueados\":\"8\"}}");
		parser.parseCities(reply);
		parser.parseUserAttributes(reply);

		LiveClubsUser user = UserFactory.getUser();
		assertTrue(user.exists());
		assertEquals("Madrid", user.getCiudad(1).getNombre());
		// Events to attend reduce to their ids, here just 4.
		assertEquals("[4]", user.getEventsToAssistTo().toString());
		assertTrue(user.isFavourite("9"));
		// The single-string blocked field still yields a set: 8 is blocked, while 3, a favourite,
		// is not.
		assertTrue(user.isBloqueado("8"));
		assertFalse(user.isBloqueado("3"));
	}

	@Test
	public void cachesSurviveASaveAndLoad() throws Exception {
		// Robolectric's application context provides the storage that save writes to and load
		// reads from.
		Context context = RuntimeEnvironment.getApplication();
		parser.parseClubsCache(new JSONObject("{\"liveClub\":[" + club("1", 1) + "]}"));
		parser.parseEventsCache(new JSONObject("{\"eventoLC\":[" + event("10", "1", day(0), "") + "]}"));
		parser.parsePromsCache(new JSONObject("{\"promocionLC\":[{\"idPromocion\":\"5\",\"idLocal\":\"1\",\"idTipoPromocion\":\"4\"}]}"));
		LiveClubsCacheFactory.save(context);
		EventsCacheFactory.save(context);
		PromosCacheFactory.save(context);
		// With memory emptied, the asserts below can only pass on what load restored.
		clear();

		LiveClubsCacheFactory.load(context);
		EventsCacheFactory.load(context);
		PromosCacheFactory.load(context);
		assertEquals("Club 1", LiveClubsCacheFactory.getCache().getClub("1").getName());
		assertTrue(EventsCacheFactory.getCache().containsEvent("10"));
		// Promotions are kept per club.
		assertEquals("5", PromosCacheFactory.getCache().getPromo("1").getIdProm());
		// Club 2 was never parsed or saved, so after loading it stays absent.
		assertNull(LiveClubsCacheFactory.getCache().getClub("2"));
	}
}
