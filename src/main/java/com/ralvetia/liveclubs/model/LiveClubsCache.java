/*
 * Keeps the loaded clubs in memory keyed by id and answers the views' queries from them. Each
 * query filters by city through clubsPerCity and returns a new list, so callers may change the
 * result without touching the cache. getClubsForMap orders clubs by the zOrder each club has
 * already computed. The whole cache can be written to SharedPreferences as Gson JSON and read back
 * as a separate new instance.
 */
package com.ralvetia.liveclubs.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralvetia.liveclubs.utils.AccentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveClubsCache {
	public static final String PREFS_NAME = "savingData";
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so addClub with either one null throws
	 * NullPointerException. Adding under an existing id replaces the old club.
	 */
	private ConcurrentHashMap<String, LiveClub> liveClubsMap;
	
	@SuppressLint("UseSparseArrays")
	public LiveClubsCache() {
		liveClubsMap = new ConcurrentHashMap<String, LiveClub>();
	}
	
	public boolean exists() {
		return !liveClubsMap.isEmpty();
	}
	
	public void addClub( String pIdClub, LiveClub pClub ) {
		liveClubsMap.put(pIdClub, pClub);
	}
	
	public void removeClub( String pIdClub ) {
		liveClubsMap.remove( pIdClub );
	}
	
	public LiveClub getClub( String pIdClub ) {
		return liveClubsMap.containsKey( pIdClub )?liveClubsMap.get( pIdClub ):null;
	}
	
	public boolean containsClub( String pIdClub ){
		return liveClubsMap.containsKey( pIdClub );
	}
	
	public boolean isClubsEmpty (){
		return liveClubsMap.isEmpty();
	}
	
	public void resetFriendsInClub() {
		for( LiveClub lc: liveClubsMap.values() ) {
			lc.resetAmigosEnClub();
		}
	}
	
	/**
	 * Scans every cached club on each call and returns an empty list when no club has that city
	 * id.
	 */
	public List<LiveClub> clubsPerCity( int city ) {
		List<LiveClub> clubs = new ArrayList<LiveClub>();
		for( LiveClub lc: liveClubsMap.values() ) {
			if ( lc.getCiudad() == city ) clubs.add( lc );
		}
		return clubs;
	}
	
	public List<LiveClub> clubsWithCamera( int city ) {
		List<LiveClub> clubs = new ArrayList<LiveClub>();
		List<LiveClub> clubsCity = clubsPerCity( city );
		for( LiveClub lc: clubsCity ) {
			if ( lc.isCamaraActiva() ) clubs.add( lc );
		}
		return clubs;
	}
	
	/**
	 * Sorts from highest to lowest zOrder, so Z_ORDER_FST clubs come first and Z_ORDER_LST last.
	 * zOrder stays within 0 to 3, so the subtraction cannot overflow. A club whose processZorder
	 * was never called sorts as 0.
	 */
	public List<LiveClub> getClubsForMap ( int city ) {
		List<LiveClub> clubs = new ArrayList<LiveClub>(clubsPerCity( city ));
		
		Comparator<LiveClub> comp = new Comparator<LiveClub>(){
			
			@Override
			public int compare(LiveClub lhs, LiveClub rhs) {				
				return (rhs.getzOrder() - lhs.getzOrder()) ;
			}
			
		};
		
		Collections.sort(clubs, comp);
		return clubs;
	}
	
	public List<LiveClub> performClubQuery(String query, int city) {

		List<LiveClub> queryClubs = new ArrayList<LiveClub>();	
		
		// The query is used as a case-insensitive regular expression, and matches() needs the
		// whole name to match. For example, bar finds a club named Bar but not one named Bar Sur.
		Pattern p = Pattern.compile( query, Pattern.CASE_INSENSITIVE );
		for( LiveClub lc: clubsPerCity( city ) ) {				
			Matcher m = p.matcher( lc.getName() );
			if ( m.matches() ) {
				queryClubs.add( lc );
			}
		}

	return queryClubs;
	}	
	
	/**
	 * query[i] selects clubTypes[i]. Since the type names are all different, each club is added at
	 * most once, in city-scan order.
	 */
	public List<LiveClub> performClubFilter(boolean[] query, int city) {		
		List<LiveClub> filter = new ArrayList<LiveClub>();	
		for( LiveClub lc: clubsPerCity( city ) ) {
			for (int i=0 ; i< query.length; i++) {
				if (query[i] && lc.getTipoLocal().equals(LiveClub.clubTypes[i])){
					filter.add(lc);
				}
			}
		}
		
		return filter;
	}
	
	/**
	 * Covers every city, not one, and strips accents from each name.
	 */
	public List<String> clubNames() {
		List<LiveClub> map = new ArrayList<LiveClub>(liveClubsMap.values());
		List<String> names = new ArrayList<String>();
		for ( LiveClub lc: map ) {
			names.add( AccentUtils.removeAccents( lc.toString() ) );
		}
		return names;
	}
	
	public List<LiveClub> getClubQuery(String q, int city){
		if ( q == null ) {
			return clubsPerCity( city );
		} else {
			return performClubQuery(q, city);
		}
	}
	
	// Metodo para guardar el cache de clubs en el sharedPreferences
	public void saveClubsCache( Context pContext ) {
		
		// Primero transformo el objeto en texto con GSON
		Gson gson = new Gson();
		// Serialises this whole cache, including liveClubsMap, into one JSON string under the key
		// clubSave. commit writes it before returning.
		String save = gson.toJson( this );

    	// preferencias compartidas
    	SharedPreferences prefs = pContext.getSharedPreferences(PREFS_NAME, 0);

		// abrir el objeto editor de propiedades
		SharedPreferences.Editor edit = prefs.edit();
	    edit.putString( "clubSave", save );
	    edit.commit();
	}
	
	// Metodo para obtener el cache de clubs a través de un texto y GSON
	public LiveClubsCache loadClubsCache( Context pContext ) {
		// Returns a new cache rather than filling this one, or null when nothing was saved, so
		// callers must keep the returned object.
		LiveClubsCache cache = null;
		String save = null;
    	// preferencias compartidas
    	SharedPreferences prefs = pContext.getSharedPreferences(PREFS_NAME, 0);
    	save = prefs.getString("clubSave", null);

    	if ( save != null ) {
    		Gson gson = new Gson();
    		cache = gson.fromJson( save, LiveClubsCache.class );
    	}
		return cache;
	}
}
