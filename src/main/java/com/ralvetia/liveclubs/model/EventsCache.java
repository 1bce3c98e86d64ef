/*
 * Keeps events in memory, keyed by event id, and hands them out filtered by city, by club, by date
 * or by title. It can also save itself to shared preferences as JSON and load itself back. City
 * filters look up each event's club in the cache from LiveClubsCacheFactory and compare its
 * getCiudad value. Events with a date range are expanded into one entry per day, each built as a
 * new LiveClubsEvent from the cached one, and the lists are sorted by date, start hour and title.
 * performEventQuery fills a result list that getEventQuery later sorts and returns, so the query
 * has to run first.
 */
package com.ralvetia.liveclubs.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Cache for events
 * 
 */
public class EventsCache {

	
	// Cache of events.
	private ConcurrentHashMap<String, LiveClubsEvent> eventsMap;
	
	//Es el cache para guardar el Query de los eventos.
	private List<LiveClubsEvent> queryEvents;
	//Constants
	public static final String PREFS_NAME = "savingData";
	
	/**
	 * Both collections start empty. Gson fills them directly when loadEventsCache rebuilds an
	 * instance.
	 */
	public EventsCache() { 
		this.eventsMap = new ConcurrentHashMap<String, LiveClubsEvent>();
		this.queryEvents = new ArrayList<LiveClubsEvent>();}
	
	/**
	 * ConcurrentHashMap replaces any earlier event stored under the same id, and it throws
	 * NullPointerException for a null id or a null event.
	 */
	public void addEvent(String idEvent, LiveClubsEvent event) {
		this.eventsMap.put(idEvent, event);
	}
	
	/**
	 * Returns null when the id is absent.
	 */
	public LiveClubsEvent getEvent(String idEvent) {
		return this.eventsMap.containsKey(idEvent) 
				? this.eventsMap.get(idEvent) : null;
	}
	
	/**
	 * Despite the name, the parameter is a club id. The method scans a snapshot of the cached
	 * events and returns true as soon as one has a matching getIdLocal.
	 */
	public boolean hasEvent(String idClub){
		
		boolean result = false;
		ArrayList<LiveClubsEvent> map = new ArrayList<LiveClubsEvent>(eventsMap.values());
		
		for(LiveClubsEvent lc: map)
		{
			if(lc.getIdLocal().equals(idClub))
			{	
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public boolean containsEvent(String idEvent){
		return this.eventsMap.containsKey(idEvent);
	}
	
	public boolean isEventsEmpty() {
		
		return this.eventsMap.isEmpty();
	}
	
	/**
	 * City 0 means every city. For any other value, each event's club is fetched from the club
	 * cache, so that club must be present there or getCiudad is called on null. The list returned
	 * is new on each call, so callers may sort it.
	 */
	public List<LiveClubsEvent> eventsPerCity(int city){
		
		List<LiveClubsEvent> events;
		if(city == 0)
			events = new ArrayList<LiveClubsEvent>(eventsMap.values());
		else{
			events = new ArrayList<LiveClubsEvent>();
			for(LiveClubsEvent ev: this.eventsMap.values()){
				int clubCity = LiveClubsCacheFactory.getCache().getClub(ev.getIdLocal()).getCiudad();
				
				if(clubCity == city)
					events.add(ev);
			}			
		}
		
		return events;
	}
	
	/**
	 * Events without an end date are added unchanged. A ranged event is listed from its start
	 * date, or from today if that is later, plus at most one following day; one that has ended
	 * is left out. For example, 10/05 to 12/05 viewed on 11/05 gives copies for 11/05 and 12/05.
	 * The result is sorted by date, then start hour, then title.
	 */
	public List<LiveClubsEvent> getEventsPerDate(int city){
		
		
		// The Calendar holds the current time and is moved for each ranged event, so it serves
		// both as today's date and as a day counter.
		Calendar c = Calendar.getInstance();
		Date fchaHoy = c.getTime();
		SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		
		List<LiveClubsEvent> events = new ArrayList<LiveClubsEvent>();
				
		for(LiveClubsEvent ev : this.eventsMap.values()){
			
			// The club lookup runs before the city test, so it happens even when city is 0.
			int clubCity = LiveClubsCacheFactory.getCache().getClub(ev.getIdLocal()).getCiudad();
			
			if(clubCity == city || city == 0){
				if(ev.getFechaHasta() == null || ev.getFechaHasta().equals("")){
					events.add(ev);
				}
				else{
					
					try {
					
						String fechaDsd = ev.getFecha();				
						String fechaHst = ev.getFechaHasta();
						// The end date is compared against today reduced to midnight by formatting
						// and parsing it. An event that ends today is therefore still listed.
						Date fchaDsd = curFormater.parse(fechaDsd);
						// An event that ended before today is not listed.
						if (curFormater.parse(fechaHst).before(curFormater.parse(curFormater.format(fchaHoy))))
							continue;
						
						// fchaDsd is midnight of the start day, while fchaHoy carries the current
						// time. A start date of today is therefore not "after" now, and the
						// listing begins from now, which formats to the same day.
						if(fchaDsd.after(fchaHoy))
							c.setTime(fchaDsd);
						else
							c.setTime(fchaHoy);

						fechaDsd = curFormater.format(c.getTime());
						LiveClubsEvent event = new LiveClubsEvent(ev);
						event.setFecha(fechaDsd);
						events.add(event);
						
						int count = 0;
						// The loop runs at most once because of count < 1, so one ranged event
						// gives at most two entries: the first listed day and the day after it.
						while(!fechaDsd.equals(fechaHst) && count < 1){
							
							c.add(Calendar.DATE, 1); 
							fechaDsd = curFormater.format(c.getTime());
							
							//final date
							if(fechaDsd.equals(fechaHst) && ev.getHoraDesde() != null && !ev.getHoraDesde().equals("") && 
									ev.getHoraHasta() != null && !ev.getHoraHasta().equals("")){
								
								SimpleDateFormat  hourFormater = new SimpleDateFormat("HH:mm");
	
								try {
									Date horaDsd = hourFormater.parse(ev.getHoraDesde());
									Date horaHst = hourFormater.parse(ev.getHoraHasta());
									if(horaDsd.before(horaHst))
									{
										event = new LiveClubsEvent(ev);	
										event.setFecha(fechaDsd);
										events.add(event);							
									}
									
								} catch (ParseException e) {
									// When an hour cannot be parsed, the final day is left out.
									// Entries added earlier stay in the list.
									Log.e("CACHE", "Error parsing event date", e);
								}
							}
							else{
								event = new LiveClubsEvent(ev);	
								event.setFecha(fechaDsd);
								events.add(event);	
							}
							
							count++;
							
						}
						
					} catch (ParseException e) {
						
						// When a date cannot be parsed, that event is skipped from this point on.
						// Other events are still listed.
						e.printStackTrace();
					}

					
					
				}
			}
			
		}

		
		Comparator<LiveClubsEvent> comparator = new Comparator<LiveClubsEvent>() {
				
			@Override
			public int compare(LiveClubsEvent lhs, LiveClubsEvent rhs) {
						
				int comp = 0;
						
				// A new formatter is built on every comparison. If a date cannot be parsed, comp
				// stays 0 and the comparison falls through to the hours.
				SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				try {
					Date dateLhs = curFormater.parse(lhs.getFecha());
					Date dateRhs = curFormater.parse(rhs.getFecha());
							
					comp =  dateLhs.compareTo(dateRhs);
							
				} catch (ParseException e) {
					Log.e("CACHE", "Error parsing event date", e);
				}		

				if (comp == 0){
					curFormater = new SimpleDateFormat("HH:mm");
							
					try {
								
						Date dateLhs;
						Date dateRhs;
						// A missing start hour counts as 00:00, so such events sort first among
						// those on the same day.
						if(lhs.getHoraDesde() != null && !lhs.getHoraDesde().equals(""))
							dateLhs =  curFormater.parse(lhs.getHoraDesde());
						else
							dateLhs =  curFormater.parse("00:00");
								
						if(rhs.getHoraDesde() != null && !rhs.getHoraDesde().equals(""))
							dateRhs =  curFormater.parse(rhs.getHoraDesde());
						else
							dateRhs =  curFormater.parse("00:00");	
								
						comp =  dateLhs.compareTo(dateRhs);							
								
					} catch (ParseException e) {
						Log.e("CACHE", "Error parsing event date", e);
					}
							
					if(comp == 0)
						comp =  lhs.getTitular().compareToIgnoreCase(rhs.getTitular());
				}
						
				return comp;
			}
		};

		Collections.sort(events, comparator);
		
		return events;
		
	}
	
	/**
	 * Returns the events of one club with no city filter. Ranged events are expanded into per-day
	 * entries in the same way as in getEventsPerDate, and the result is sorted with the same
	 * three-key order.
	 */
	public List<LiveClubsEvent> getEventsFor(String idClub) {
		
		

		Calendar c = Calendar.getInstance();
		Date fchaHoy = c.getTime();
		SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		List<LiveClubsEvent> events = new ArrayList<LiveClubsEvent>();
		
		for(LiveClubsEvent ev : this.eventsMap.values()){
			
			if(ev.getIdLocal().equals(idClub)){
				
				if(ev.getFechaHasta() == null || ev.getFechaHasta().equals("")){
					events.add(ev);
				}
				else{
					
					try {
					
						String fechaDsd = ev.getFecha();				
						String fechaHst = ev.getFechaHasta();
						Date fchaDsd = curFormater.parse(fechaDsd);
						
						if(fchaDsd.after(fchaHoy))
							c.setTime(fchaDsd);
						else
							c.setTime(fchaHoy);

						fechaDsd = curFormater.format(c.getTime());
						LiveClubsEvent event = new LiveClubsEvent(ev);	
						
						event.setFecha(fechaDsd);
						events.add(event);
						
						int count = 0;
						while(!fechaDsd.equals(fechaHst) && count < 1){
							
							c.add(Calendar.DATE, 1); 
							fechaDsd = curFormater.format(c.getTime());
							
							//final date
							if(fechaDsd.equals(fechaHst) && ev.getHoraDesde() != null && !ev.getHoraDesde().equals("") && 
									ev.getHoraHasta() != null && !ev.getHoraHasta().equals("")){
								
								SimpleDateFormat  hourFormater = new SimpleDateFormat("HH:mm");
	
								try {
									Date horaDsd = hourFormater.parse(ev.getHoraDesde());
									Date horaHst = hourFormater.parse(ev.getHoraHasta());
									if(horaDsd.before(horaHst))
									{
										event = new LiveClubsEvent(ev);	
										event.setFecha(fechaDsd);
										events.add(event);							
									}
									
								} catch (ParseException e) {
									Log.e("CACHE", "Error parsing event date", e);
								}
							}
							else{
								event = new LiveClubsEvent(ev);	
								event.setFecha(fechaDsd);
								events.add(event);	
							}
							
							count++;	
						}
						
					} catch (ParseException e) {
						
						e.printStackTrace();
					}
					
					
				}
			}
			
		}
		
		
		if(!events.isEmpty()){
			
			Comparator<LiveClubsEvent> comparator = new Comparator<LiveClubsEvent>() {
					
				@Override
				public int compare(LiveClubsEvent lhs, LiveClubsEvent rhs) {
							
					int comp = 0;
							
					SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
					try {
						Date dateLhs = curFormater.parse(lhs.getFecha());
						Date dateRhs = curFormater.parse(rhs.getFecha());
								
						comp =  dateLhs.compareTo(dateRhs);
								
					} catch (ParseException e) {
						Log.e("CACHE", "Error parsing event date", e);
					}		

					if (comp == 0){
						curFormater = new SimpleDateFormat("HH:mm");
								
						try {
									
							Date dateLhs;
							Date dateRhs;
							if(lhs.getHoraDesde() != null && !lhs.getHoraDesde().equals(""))
								dateLhs =  curFormater.parse(lhs.getHoraDesde());
							else
								dateLhs =  curFormater.parse("00:00");
									
							if(rhs.getHoraDesde() != null && !rhs.getHoraDesde().equals(""))
								dateRhs =  curFormater.parse(rhs.getHoraDesde());
							else
								dateRhs =  curFormater.parse("00:00");	
									
							comp =  dateLhs.compareTo(dateRhs);							
									
						} catch (ParseException e) {
							Log.e("CACHE", "Error parsing event date", e);
						}
								
						if(comp == 0)
							comp =  lhs.getTitular().compareToIgnoreCase(rhs.getTitular());
					}
							
					return comp;
				}
			};
			
			Collections.sort(events, comparator);
		}
		
		return events;
	}
	
	/**
	 * The query is compiled as a case-insensitive regular expression and must match the whole
	 * title. For example, "rock" matches "Rock" but not "Rock Night", while "rock.*" matches both.
	 * An invalid pattern throws PatternSyntaxException.
	 */
	public List<LiveClubsEvent> performEventQuery(String query, int city){
		
		// The same list instance is cleared and refilled on each call, so a list returned earlier
		// changes with every new query.
		this.queryEvents.clear();
		
		Pattern p = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
		
		for(LiveClubsEvent lc : eventsPerCity(city)){
		
			if(p.matcher(lc.getTitular()).matches())
				queryEvents.add(lc);
		}
		
		return queryEvents;
	}
	
	/**
	 * When q is null, the result is every event in the city, sorted. Otherwise the text of q is
	 * not used at all: the method sorts and returns the list left by the last performEventQuery
	 * call.
	 */
	public List<LiveClubsEvent> getEventQuery(String q, int city){
		
		Comparator<LiveClubsEvent> comparator = new Comparator<LiveClubsEvent>() {
			
			@Override
			public int compare(LiveClubsEvent lhs, LiveClubsEvent rhs) {
						
				int comp = 0;
						
				SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				try {
					Date dateLhs = curFormater.parse(lhs.getFecha());
					Date dateRhs = curFormater.parse(rhs.getFecha());
							
					comp =  dateLhs.compareTo(dateRhs);
							
				} catch (ParseException e) {
					Log.e("CACHE", "Error parsing event date", e);
				}		

				if (comp == 0){
					curFormater = new SimpleDateFormat("HH:mm");
							
					try {
								
						Date dateLhs;
						Date dateRhs;
						if(lhs.getHoraDesde() != null && !lhs.getHoraDesde().equals(""))
							dateLhs =  curFormater.parse(lhs.getHoraDesde());
						else
							dateLhs =  curFormater.parse("00:00");
								
						if(rhs.getHoraDesde() != null && !rhs.getHoraDesde().equals(""))
							dateRhs =  curFormater.parse(rhs.getHoraDesde());
						else
							dateRhs =  curFormater.parse("00:00");	
								
						comp =  dateLhs.compareTo(dateRhs);							
								
					} catch (ParseException e) {
						Log.e("CACHE", "Error parsing event date", e);
					}
							
					if(comp == 0)
						comp =  lhs.getTitular().compareToIgnoreCase(rhs.getTitular());
				}
						
				return comp;
			}
		};
		
		List<LiveClubsEvent> list;
		
		if(q == null){
			list = eventsPerCity(city);
			Collections.sort(list, comparator);
		}
		else{
			Collections.sort(queryEvents, comparator);
			list = queryEvents;
		}
		return list;
	}
	
	/**
	 * Gson writes both the event map and the last query results into one string under the key
	 * "eventSave". commit writes synchronously.
	 */
	public void saveEventsCache(Context context){
		
		Gson gson = new Gson();
		
		String save = gson.toJson(this);
			
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putString("eventSave", save);

		edit.commit();	
	}
	
	/**
	 * The result is a new instance, and this cache is left unchanged. When nothing has been saved,
	 * getString yields null and Gson's fromJson returns null for it.
	 */
	public EventsCache loadEventsCache(Context context){
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		String save = prefs.getString("eventSave", null);
		
		Gson gson = new Gson();
		
		return gson.fromJson(save, EventsCache.class);
	}
}
