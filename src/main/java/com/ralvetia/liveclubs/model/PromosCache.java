/*
 * Keeps promotions in memory, keyed by promo id, and lists them for one city by looking up each
 * promo's club in the shared club cache. The map is persisted as JSON in the same
 * SharedPreferences file that user data uses, under its own key.
 */
package com.ralvetia.liveclubs.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PromosCache {
	
	public static final String PREFS_NAME = "savingData"; /* save settings in SharedPreferences */
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so addPromo throws NullPointerException on
	 * either.
	 */
	private ConcurrentHashMap<String, LiveClubsPromo> promoMap;
	
	public PromosCache(){
		this.promoMap = new ConcurrentHashMap<String, LiveClubsPromo>();
	}
	
	public void addPromo(String idPromo, LiveClubsPromo promo){
		promoMap.put(idPromo, promo);
	}
	
	public LiveClubsPromo getPromo(String idPromo){
		return (promoMap.containsKey(idPromo)) ? promoMap.get(idPromo) : null;
	}
	
	public boolean containsPromo(String idPromo){
		return promoMap.containsKey(idPromo);
	}
	
	public boolean isPromosEmpty(){
		return promoMap.isEmpty();
	}
	
	public List<LiveClubsPromo> getPromoList(int idCiudad){
		List<LiveClubsPromo> list;
		// City id 0 returns every promo; any other id keeps only promos whose club is in the cache
		// and belongs to that city.
		if(idCiudad == 0)
			list = new ArrayList<LiveClubsPromo>(promoMap.values());
		else{
			list = new ArrayList<LiveClubsPromo>();
			for(LiveClubsPromo prom : promoMap.values()){
				LiveClub lc = LiveClubsCacheFactory.getCache().getClub(prom.getIdLocal());
				if(lc != null){
					int ciudad = lc.getCiudad();

					if(ciudad == idCiudad)
						list.add(prom);
				}
			}
		}
		return list;
	}
	
	public List<LiveClubsPromo> getPopupPromoList(int idCiudad){
		List<LiveClubsPromo> list = new ArrayList<LiveClubsPromo>();
		for(LiveClubsPromo prom : getPromoList(idCiudad)){
			if(prom.isPopup())
				list.add(prom);
		}
		// Callers get null rather than an empty list when no popup promo matches.
		if(list.size() == 0)
			list = null;
		return list;
	}
	
	public void savePromosCache(Context context){

		Gson gson = new Gson();
		// Stored under promoSave, so it sits beside the user's userSave entry in the same file.
		String save = gson.toJson(this);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("promoSave", save);
		editor.commit();
	}

	public PromosCache loadPromosCache(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String restoredText = settings.getString("promoSave", null);
		Gson gson = new Gson();
		// Returns a new cache, or null if nothing was saved; this instance is left unchanged.
		return gson.fromJson(restoredText, PromosCache.class);
	}

}
