package com.ralvetia.liveclubs.model;

import android.util.Log;

import com.google.gson.Gson;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server JSON into model objects, either filling the shared caches or returning lists. Each
 * collection key may hold an array or a single object, so every method tries optJSONArray first
 * and falls back to the one-item form. A JSONException is logged and swallowed: items handled
 * before the failure stay added, and later ones are dropped.
 */
public class LiveClubsJSONParser {

	private static final String TAG = "JSONParser";
	
	public LiveClubsJSONParser(){
	}
	
	public LiveClub parseClubAttributes (String json){
		return new Gson().fromJson(json, LiveClub.class);
	}
	
	public LiveClubsEvent parseEventAttributes (String json){
		return new Gson().fromJson(json, LiveClubsEvent.class);
	}
	
	public LiveClubsPromo parsePromoAttributes (String json){
		return new Gson().fromJson(json, LiveClubsPromo.class);
	}
	
	public LiveClubsNews parseNewsAttributes (String json){
		return new Gson().fromJson(json, LiveClubsNews.class);	
	}
	
	/**
	 * Este metodo toma un json pero lo añade a la cache, no lo escribe a la base de datos
	 * @param jsonHolder
	 */
	public void parseClubsCache(JSONObject jsonHolder){
		
		try {
			
			LiveClub liveClubAux;
			
			if(jsonHolder.optJSONArray("liveClub")!=null){
				for (int i = 0; i < jsonHolder.optJSONArray("liveClub").length(); i++){
					
					// An element that is an object comes back from getString as its JSON text,
					// which Gson then parses.
					liveClubAux = this.parseClubAttributes(jsonHolder.optJSONArray("liveClub").getString(i));
					
					if(liveClubAux.getId().equals("739")){
						Log.d(TAG, "LOCAL ENCONTRADO");
						Log.d(TAG, "LOCAL ENCONTRADO");
					}
					
					//Calculamos el indice zOrder del local en base a su estado
					liveClubAux.processZorder();
					
					LiveClubsCacheFactory.getCache().addClub(liveClubAux.getId(), liveClubAux);
					
					
				}
			} else {
				// Single-club form. A missing "liveClub" key throws here; it is logged and nothing
				// is cached.
				liveClubAux = this.parseClubAttributes(jsonHolder.getString("liveClub"));
				liveClubAux.processZorder();
				LiveClubsCacheFactory.getCache().addClub(liveClubAux.getId(), liveClubAux);
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando cache de clubs", ex);
		}
	}
	
	/**
	 * este metodo parsea una lista de locales y vuelve en una lista de los mismos para tratarlos como quiera
	 * el cliente
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClub> parseClubsList(JSONObject jsonHolder){
		
		ArrayList<LiveClub> clubsList = new ArrayList<LiveClub>();
		
		try {
			
			LiveClub liveClubAux;
			
			if(jsonHolder.optJSONArray("liveClub")!=null){
				for (int i = 0; i < jsonHolder.optJSONArray("liveClub").length(); i++){
					liveClubAux = this.parseClubAttributes(jsonHolder.optJSONArray("liveClub").getString(i));
					
					//Calculamos el indice zOrder del local en base a su estado
					liveClubAux.processZorder();
					clubsList.add(liveClubAux);							
				}
			} else {
				liveClubAux = this.parseClubAttributes(jsonHolder.getString("liveClub"));
				liveClubAux.processZorder();
				clubsList.add(liveClubAux);
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de clubs", ex);
		}
		
		return clubsList;
	}
	
	/**
	 * Este metodo toma un json pero lo añade a la cache, no lo escribe a la base de datos
	 * @param jsonHolder
	 */
	public void parseEventsCache(JSONObject jsonHolder){
		
		try {
			
			LiveClubsEvent event;
			// Events only mark clubs that are already in the club cache, so parseClubsCache must
			// run first. If it has not, the event is still cached but its club never gets
			// setEvents(true).
			if(jsonHolder.optJSONArray("eventoLC")!=null){
				for (int i = 0; i < jsonHolder.optJSONArray("eventoLC").length(); i++){
					
					event = this.parseEventAttributes(jsonHolder.optJSONArray("eventoLC").getString(i));
					
					//lo añadimos a la cache de eventos
					EventsCacheFactory.getCache().addEvent(event.getIdEvento(), event);
					if(LiveClubsCacheFactory.getCache().getClub(event.getIdLocal())!=null){
						//marcamos el club como que tiene eventos
						LiveClubsCacheFactory.getCache().getClub(event.getIdLocal()).setEvents(true);
					} else {
						Log.d(TAG, "EVENTO = "+event.getIdEvento()+" Y LOCAL = "+event.getIdLocal());
					}
					
				}
				
			} else {
				event = this.parseEventAttributes(jsonHolder.getString("eventoLC"));
				EventsCacheFactory.getCache().addEvent(event.getIdEvento(), event);
				if(LiveClubsCacheFactory.getCache().getClub(event.getIdLocal())!=null){
					LiveClubsCacheFactory.getCache().getClub(event.getIdLocal()).setEvents(true);
				}
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando cache de eventos", ex);
		}
	}
	
	
	/**
	 * este metodo parsea una lista de eventos y vuelve en una lista de los mismos para tratarlos como quiera
	 * el cliente
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClubsEvent> parseEventsList(JSONObject jsonHolder){
		
		List<LiveClubsEvent> eventsList = new ArrayList<LiveClubsEvent>();
		
		try {
			
			// optString is used here rather than getString, so a missing key does not throw into
			// the catch block.
			if(jsonHolder.optJSONArray("eventoLC")!=null){			
				for (int i = 0; i < jsonHolder.optJSONArray("eventoLC").length(); i++){
					eventsList.add(this.parseEventAttributes(jsonHolder.optJSONArray("eventoLC").getString(i)));					
				}
			} else {
				eventsList.add(this.parseEventAttributes(jsonHolder.optString("eventoLC")));					
			}
			
		}catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de eventos", ex);
		}
		
		return eventsList;
	}
	
	public void parsePromsCache(JSONObject jsonHolder){
		
		try {
			
			JSONArray jsonArray = jsonHolder.optJSONArray("promocionLC");
			if (jsonArray!=null) {
				for (int i = 0; i < jsonArray.length(); i++){
					LiveClubsPromo promo = this.parsePromoAttributes(jsonArray.getString(i));
					// Promos are keyed by the club id, not by a promo id, so the cache holds them
					// per club.
					PromosCacheFactory.getCache().addPromo(promo.getIdLocal(), promo);
				}
			} else {
				// The single form is read only when it is a JSON object. A missing key adds no
				// promo and raises no error.
				if (jsonHolder.optJSONObject("promocionLC")!=null) {
					LiveClubsPromo promo = this.parsePromoAttributes(jsonHolder.getString("promocionLC"));
					PromosCacheFactory.getCache().addPromo(promo.getIdLocal(), promo);
				}
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de promos", ex);
		}
		
	}
	
	/**
	 * este metodo parsea una lista de promociones y vuelve en una lista de las mismas para tratarlas como quiera
	 * el cliente
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClubsPromo> parsePromsList(JSONObject jsonHolder){
		
		List<LiveClubsPromo> promosList = new ArrayList<LiveClubsPromo>();
		
		try {
			
			if(jsonHolder.optJSONArray("promocionLC")!=null){
				for (int i = 0; i < jsonHolder.getJSONArray("promocionLC").length(); i++){
					promosList.add(this.parsePromoAttributes(jsonHolder.getJSONArray("promocionLC").getString(i)));					
				}
			} else {
				if (jsonHolder.optJSONObject("promocionLC")!=null) {
					promosList.add(this.parsePromoAttributes(jsonHolder.getString("promocionLC")));										
				}
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de promos", ex);
		}
		
		return promosList;
	}
	
	/**
	 * Este metodo parsea las noticias personales de un usuario
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClubsNews> parseUserNewsList(JSONObject jsonHolder){
		
		List<LiveClubsNews> newsList = new ArrayList<LiveClubsNews>();
		
		try {
			
			if(jsonHolder.optJSONArray("feedUser")!=null){
				for (int i = 0; i < jsonHolder.optJSONArray("feedUser").length(); i++){
					newsList.add(this.parseNewsAttributes(jsonHolder.optJSONArray("feedUser").getString(i)));					
				}
			} else {
				newsList.add(this.parseNewsAttributes(jsonHolder.getString("feedUser")));					
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de noticias", ex);
		}
		
		return newsList;
	}
	
	/**
	 * Este metodo parsea las noticias de trato general de LC
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClubsNews> parseLCNewsList(JSONObject jsonHolder){
		
		List<LiveClubsNews> newsList = new ArrayList<LiveClubsNews>();
		
		try {
			
			if(jsonHolder.optJSONArray("feedLC")!=null){
				for (int i = 0; i < jsonHolder.optJSONArray("feedLC").length(); i++){
					newsList.add(this.parseNewsAttributes(jsonHolder.optJSONArray("feedLC").getString(i)));					
				}
			} else {
				newsList.add(this.parseNewsAttributes(jsonHolder.getString("feedLC")));					
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de noticias", ex);
		}
		
		return newsList;
	}

	/**
	 * Rellena en el objeto de LiveClubsUser los datos que corresponde al mismo
	 * @param jsonHolder
	 */
	public void parseUserAttributes(JSONObject jsonHolder){
		
		try {
			// "userName" through "imagen" are required, and getString throws if any is missing.
			// The user is then left unfilled and the event, favourite and blocked lists are not
			// replaced. The opt* fields fall back to their defaults instead, for example 0 for
			// lastCheckTime and false for imgFacebook.
			JSONObject jsonUser = jsonHolder.getJSONObject("user");
			Log.d("JSON USER", jsonUser.toString());
			
			UserFactory.getUser().generateUser(jsonUser.getString("userName"), jsonUser.getString("nombre"), 
										jsonUser.getString("apellidos"), jsonUser.getString("idUsuario"), 
										jsonUser.getString("facebookId"), jsonUser.getString("email"), 
										jsonUser.getString("genero"), 
										jsonUser.getString("fechaNac"), jsonUser.getString("imagen"), 
										jsonUser.optString("lastCheck"), jsonUser.optLong("lastCheckTime"),
										jsonUser.optInt("estadoAmistad"), jsonUser.optString("estado"),
										jsonUser.optBoolean("msgDesconocido"), jsonUser.optInt("idCiudad"),
										jsonUser.optString("lastClub"), jsonUser.optBoolean("imgFacebook"));
			
			ArrayList<String> eventosAsist = new ArrayList<String>();
			
			// Event entries are objects that carry "idEvento". Favourites and blocked users,
			// further down, are plain strings.
			if (jsonUser.optJSONArray("eventos")!=null) {
				for (int i = 0; i < jsonUser.optJSONArray("eventos").length(); i++) {
					eventosAsist.add(jsonUser.getJSONArray("eventos").getJSONObject(i).getString("idEvento"));				
				}
			} else {
				if (jsonUser.optJSONObject("eventos")!=null && jsonUser.optJSONObject("eventos").optString("idEvento")!=null) {
					eventosAsist.add(jsonUser.optJSONObject("eventos").getString("idEvento"));
				}				
			}
			
			UserFactory.getUser().setEventsToAssistTo(eventosAsist);
			
			ArrayList<String> favoritos = new ArrayList<String>();
			
			if (jsonUser.optJSONArray("favoritos")!=null) {
				for (int i = 0; i < jsonUser.optJSONArray("favoritos").length(); i++) {
					favoritos.add(jsonUser.getJSONArray("favoritos").getString(i));
				}
			} else {
				if (!jsonUser.optString("favoritos").equals("")) {
					favoritos.add(jsonUser.optString("favoritos"));
				}				
			}
			
			UserFactory.getUser().setFavoritos(favoritos);
			
			
			ArrayList<String> bloqueados = new ArrayList<String>();
			
			if (jsonUser.optJSONArray("usuariosBloqueados")!=null) {
				for (int i = 0; i < jsonUser.optJSONArray("usuariosBloqueados").length(); i++) {
					bloqueados.add(jsonUser.getJSONArray("usuariosBloqueados").getString(i));
				}
			} else {
				if (!jsonUser.optString("usuariosBloqueados").equals("")) {
					bloqueados.add(jsonUser.optString("usuariosBloqueados"));
				}				
			}
			
			UserFactory.getUser().setBloqueados(bloqueados);
			
			
		} catch (JSONException ex) {
			Log.e(TAG, "Excepcion parseando usuario", ex);
		}
	}
	
	
	
	/**
	 * este metodo parsea una lista de amigos y vuelve en una lista de los mismos para tratarlos como quiera
	 * el cliente
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClubsUser> parseFriendsList(JSONObject jsonHolder){
		
		// Counts must be cleared before parsing, because parseFriendAttributes adds one per
		// friend. Without the reset, every reload would pile onto the previous totals.
		LiveClubsCacheFactory.getCache().resetFriendsInClub();
		
		List<LiveClubsUser> usersList = new ArrayList<LiveClubsUser>();
		
		try {
			
			if(jsonHolder.optJSONArray("usuarioLC")!=null){
				for (int i = 0; i < jsonHolder.getJSONArray("usuarioLC").length(); i++){
					usersList.add(this.parseFriendAttributes(jsonHolder.getJSONArray("usuarioLC").getJSONObject(i)));					
				}
			} else {
				if (jsonHolder.optJSONObject("usuarioLC")!=null) {
					usersList.add(this.parseFriendAttributes(jsonHolder.getJSONObject("usuarioLC")));										
				}
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de amigos", ex);
		}
		
		return usersList;
	}
	
	/**
	 * Este método parsea al usuario a partir de los datos de su json
	 * @param jsonUser
	 * @return
	 */
	public LiveClubsUser parseFriendAttributes (JSONObject jsonUser){
		
		LiveClubsUser friend = new LiveClubsUser(true);
		
		try {
			friend.generateUser(jsonUser.getString("userName"), jsonUser.getString("nombre"), 
								jsonUser.getString("apellidos"), jsonUser.getString("idUsuario"), 
								jsonUser.getString("facebookId"), jsonUser.getString("email"), 
								jsonUser.getString("genero"), 
								jsonUser.getString("fechaNac"), jsonUser.getString("imagen"), 
								jsonUser.optString("lastCheck"), jsonUser.optLong("lastCheckTime"),
								jsonUser.optInt("estadoAmistad"), jsonUser.optString("estado"),
								jsonUser.optBoolean("msgDesconocido"), jsonUser.optInt("idCiudad"),
								jsonUser.optString("lastClub"), jsonUser.optBoolean("imgFacebook"));
		
			//añadimos a la cantidad de amigos que hay en el local en el que hizo el ultimo check
			if(friend.getLastCheck()!=null && !friend.getLastCheck().equals("")){
				LiveClub club = LiveClubsCacheFactory.getCache().getClub(friend.getLastCheck());
				if(club!=null){
					club.addAmigosEnClub();
				}
			}
			
			
		} catch (JSONException ex) {
			Log.e(TAG, "Excepcion parseando amigo", ex);
		}
		return friend;
	}
	
	
	/**
	 * este metodo parsea una lista de usuarios y vuelve en una lista de los mismos para tratarlos como quiera
	 * el cliente
	 * @param jsonHolder
	 * @return
	 */
	public List<LiveClubsUser> parseGenUsersList(JSONObject jsonHolder){
		
		List<LiveClubsUser> usersList = new ArrayList<LiveClubsUser>();
		
		try {
			
			if(jsonHolder.optJSONArray("usuarioLC")!=null){
				for (int i = 0; i < jsonHolder.getJSONArray("usuarioLC").length(); i++){
					usersList.add(this.parseGenUserAttributes(jsonHolder.getJSONArray("usuarioLC").getJSONObject(i)));					
				}
			} else {
				if (jsonHolder.optJSONObject("usuarioLC")!=null) {
					usersList.add(this.parseGenUserAttributes(jsonHolder.getJSONObject("usuarioLC")));										
				}
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de amigos", ex);
		}
		
		return usersList;
	}
	
	/**
	 * Este método parsea al usuario a partir de los datos de su json
	 * @param jsonUser
	 * @return
	 */
	public LiveClubsUser parseGenUserAttributes (JSONObject jsonUser){
		
		LiveClubsUser user = new LiveClubsUser(true);
		
		try {
			user.generateUser(jsonUser.getString("userName"), jsonUser.getString("nombre"), 
								jsonUser.getString("apellidos"), jsonUser.getString("idUsuario"), 
								jsonUser.getString("facebookId"), jsonUser.getString("email"), 
								jsonUser.getString("genero"), 
								jsonUser.getString("fechaNac"), jsonUser.getString("imagen"), 
								jsonUser.optString("lastCheck"), jsonUser.optLong("lastCheckTime"),
								jsonUser.optInt("estadoAmistad"), jsonUser.optString("estado"),
								jsonUser.optBoolean("msgDesconocido"), jsonUser.optInt("idCiudad"),
								jsonUser.optString("lastClub"), jsonUser.optBoolean("imgFacebook"));
		
		} catch (JSONException ex) {
			Log.e(TAG, "Excepcion parseando amigo", ex);
		}
		return user;
	}
	
	
	/**
	 * Este metodo toma un json de locales favoritos
	 * y devuelve una lista con los ids favoritos de este usuario
	 * @param jsonHolder
	 * @return
	 */
	public List<String> parseFavsIds(JSONObject jsonHolder){
		
		List<String> favs = new ArrayList<String>();
		
		try {
			
			JSONArray array = jsonHolder.optJSONArray("liveClub");
			
			if (array!=null) {
				for (int i = 0; i < array.length(); i++){
					favs.add(array.getJSONObject(i).getString("id"));
				}
			} else {
				JSONObject object = jsonHolder.optJSONObject("liveClub");
				if (object!=null) {
					favs.add(object.getString("id"));
				}
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando lista de favoritos", ex);
		}
		
		return favs;
	}
	
	
	/**
	 * Este metodo toma un json con las ciudades del sistema y las mete a todas como objetos con sus propias atribuciones en el factory
	 * @param jsonHolder
	 */
	public void parseCities(JSONObject jsonHolder){
		
		
		try {
			
			if (jsonHolder.optJSONArray("ciudades")!=null) {
				for (int i = 0; i < jsonHolder.optJSONArray("ciudades").length(); i++) {
					
					JSONObject object = jsonHolder.optJSONArray("ciudades").getJSONObject(i);
					
					if (object!=null) {
						
						LiveClubsCity city = new Gson().fromJson(object.toString(), LiveClubsCity.class);
						UserFactory.getUser().addCiudad(city);
					}
					
				}
			} else {
				JSONObject object = jsonHolder.optJSONObject("ciudades");

				if (object!=null) {
					
					LiveClubsCity city = new Gson().fromJson(object.toString(), LiveClubsCity.class);
					UserFactory.getUser().addCiudad(city);
				}
				
			}
			
		} catch(JSONException ex){
			Log.e(TAG, "Excepcion parseando ciudades", ex);
		}
		
	}
	
}
