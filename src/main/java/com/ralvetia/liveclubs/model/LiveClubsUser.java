/*
 * Holds one LiveClubs user profile (identity, gender, city, last check-in, favourite club ids and
 * blocked user ids) together with that user's friends, kept in accepted, pending and rejected
 * lists whose entries are themselves LiveClubsUser objects. The main user is built with its
 * collections and filled by generateUser. Friend entries are built with null collections and carry
 * their relationship in the friendship-state field, which requestFriend, addFriend, acceptFriend,
 * rejectFriend and deleteFriend set as entries move between lists. Favourites are stored as ids
 * and resolved through the shared club cache when display lists are built. The whole object is
 * saved as JSON in SharedPreferences, while a Parcel carries only the scalar fields.
 */
package com.ralvetia.liveclubs.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.utils.AccentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lint warning is suppressed because ciudades is a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays") public class LiveClubsUser implements Parcelable{

	/**
	 * PromosCache uses the same preferences file name; the two objects are kept apart by their
	 * keys, and this class uses userSave.
	 */
	public static final String PREFS_NAME = "savingData"; /* save settings in SharedPreferences */

	/**
	 * The id for a friendship state describe the relationships with another user.
	 *
	 *
	 */
	public static class FriendshipState{

		public static final int NOT_FRIENDS = 0;
		public static final int ALREADY_FRIENDS = 1;
		public static final int PENDING_FRIEND_RESPONSE = 2;
		/**
		 * requestFriend marks outgoing requests PENDING_FRIEND_RESPONSE, while getPendingFriends
		 * returns only entries in PENDING_USER_RESPONSE.
		 */
		public static final int PENDING_USER_RESPONSE = 3;
		public static final int REJECT_BY_FRIEND = 4;
		public static final int REJECT_BY_USER = 5;
		public static final int INVITATION_SENT = 6;
	}

	/**
	 * The gender of a user.
	 *
	 *
	 */
	public enum Genre{

		Hombre,
		Mujer,
		Ninguno
	}


	/*
	 * Facebook constants
	 */
	private final static String FACEBOOK_GRAPH_API = "https://graph.facebook.com/";
	private final static String FACEBOOK_PICTURE_URL = "/picture?width=150&height=150";

	private String userName;		/* userName name used on the network. */
	private String nombre;			/* nombre of the user. */
	private String apellidos;		/* apellidos of the user. */
	private String idUsuario;		/* idUsuario from LiveClubs */
	private String facebookId;		/* Facebook id */
	private String email;			/* email of the user */
	private Genre genero;			/* genero of the user */
	private String fechaNac;		/* birthday of the user. */
	private String imagen;			/* imagen of the user. */
	private boolean imgFacebook;	/* true if the imagen is from Facebook. */

	private int idCiudad;	/* id of the user ciudad. */

	/* user position */
	private double longitude;		/* longitude of the user checked location. */
	private double latitude;		/* latitude of the user checked location. */

	/* information with friends */
	private String lastCheck;				/* user last checked club. */
	private String lastClub;				/* user last checked club. */
	private String userState;				/* user state message. */
	private long lastCheckTime;				/* last time of check in . */
	private List<String> eventos;			/* list of the events a user wants to assist. */
	private List<String> favoritos;			/* list of the clubs favs. */
	private List<String> usuariosBloqueados;	/* list of the blocked users. */
	/**
	 * Holds one FriendshipState constant. It matters on friend entries, where the owning user's
	 * friend methods set it.
	 */
	private int estadoAmistad;				/* state of the friendship. */
	private boolean msgDesconocido;			/* permite recibir mensajes de usuarios desconocidos. */

	/* friends of the user, by friendship state */
	private List<LiveClubsUser> friendsAdded;
	/**
	 * Holds requests in both directions: requestFriend adds outgoing ones, and addToPending adds
	 * entries with whatever state they already carry.
	 */
	private List<LiveClubsUser> friendsPending;
	/**
	 * Filled by rejectFriend with REJECT_BY_USER entries and by addToRejected as given.
	 */
	private List<LiveClubsUser> friendsRevoked;

	/**
	 * Keyed by city id, because addCiudad stores each city under getIdCiudad().
	 */
	private HashMap<Integer, LiveClubsCity> ciudades;	/* list of the cities */

	/**
	 * Create a user.
	 *
	 * @param fromFriend false if the constructor will create the collections
	 */
	public LiveClubsUser(boolean fromFriend){
		// The id starts empty, so exists() is false until an id is assigned.
		idCiudad = 0;
		idUsuario = "";
		// With fromFriend true, every collection stays null, so the friend, favourite, blocked,
		// event and city methods throw NullPointerException on that instance unless setters supply
		// lists first; the friend lists have no setter.
		if(!fromFriend){
			ciudades = new HashMap<Integer, LiveClubsCity>();
			friendsAdded = new ArrayList<LiveClubsUser>();
			friendsPending = new ArrayList<LiveClubsUser>();
			friendsRevoked = new ArrayList<LiveClubsUser>();
			eventos = new ArrayList<String>();
			favoritos = new ArrayList<String>();
			usuariosBloqueados = new ArrayList<String>();
		}
	}

	/**
	 * Create a user for a Parcelable
	 *
	 * @param p the parcel from read the user
	 */
	public LiveClubsUser(Parcel p){
		// Uses the friend form, so a user rebuilt from a Parcel has only its scalar fields and
		// null collections.
		this(true);
		readFromParcel(p, true);
	}

	/**
	 * Generate a user for liveclubs database
	 *
	 * @param userName
	 * @param nombre
	 * @param apellidos
	 * @param idLC
	 * @param idFB
	 * @param email
	 * @param genero
	 * @param fechaNac
	 * @param imagen
	 * @param lastCheck
	 * @param estadoAmistad
	 */
	public void generateUser(String userName,
			String nombre, String apellidos, 
			String idLC, String idFB, 
			String email, String genero, 
			String fechaNac, String imagen, 
			String lastCheck,long lastCheckTime, 
			int estadoAmistad, String userState, 
			boolean mensajesDesconocidos, int idCiudad, 
			String lastClub, boolean imgFB) {

		// Overwrites every scalar field but leaves the friend, favourite, blocked and city
		// collections as they are.
		this.userName = userName;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.idUsuario = idLC;
		this.facebookId = idFB;
		this.email = email;
		this.fechaNac = fechaNac;
		this.imagen = imagen;
		this.lastCheck = lastCheck;
		this.estadoAmistad = estadoAmistad;
		this.lastCheckTime = lastCheckTime;
		this.setMsgDesconocido(mensajesDesconocidos);
		this.idCiudad = idCiudad;
		this.lastClub = lastClub;
		this.imgFacebook = imgFB;

		// A null or empty state is replaced by a default message chosen from the device language
		// at call time: Spanish for "es", English otherwise.
		if(userState == null || userState.equals("")){
			if(Locale.getDefault().getLanguage().equals("es"))
				this.userState = "¡Estoy en Liveclubs!";
			else
				this.userState = "I'm in Liveclubs!";
		}else
			this.userState = userState;

		// genero must not be null. The match is exact and case-sensitive, so "hombre" or any
		// unknown text becomes Ninguno.
		if(genero.equals("Hombre"))
			this.genero = Genre.Hombre;
		else if(genero.equals("Mujer"))
			this.genero = Genre.Mujer;
		else
			this.genero = Genre.Ninguno;
		// When the image comes from Facebook, any imagen argument is discarded and replaced by the
		// Graph picture URL built from the id stored just above.
		if(imgFB && facebookId!=null)
			this.imagen = FACEBOOK_GRAPH_API+facebookId+FACEBOOK_PICTURE_URL;
	}

	/**
	 * Update the current user with new information.
	 * @param userName
	 * @param nombre
	 * @param apellidos
	 * @param genero
	 * @param fechaNac
	 * @param idCiudad
	 */
	public void updateUser(String userName, String nombre, String apellidos, 
			String genero, String fechaNac, int idCiudad){
		this.userName = userName;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.fechaNac = fechaNac;
		// Uses the same exact-match gender mapping as generateUser. Ids, image and check-in data
		// are left unchanged.
		if(genero.equals("Hombre"))
			this.genero = Genre.Hombre;
		else if(genero.equals("Mujer"))
			this.genero = Genre.Mujer;
		else
			this.genero = Genre.Ninguno;
		this.idCiudad = idCiudad;
	}


	/************************/
	/* getter and setters  */
	/**********************/ 

	public String getUsername(){
		return userName;
	}
	
	public void setUsername(String userName){
		this.userName = userName;
	}
	
    public String getName(){
        return nombre;
    }
    
	public void setName(String nombre){
		this.nombre = nombre;
	}

	public String getSurname(){
		return apellidos;
	}

	public void setSurname(String apellidos){
		this.apellidos = apellidos;
	}

	public String getIdLC(){
		return idUsuario;
	}

	public void setIdLC(String idLC){
		this.idUsuario = idLC;
	}

	public boolean exists(){
		// A user counts as existing only once it has a non-empty LiveClubs id.
		return idUsuario != null && !idUsuario.equals("");
	}

	public String getIdFB(){
		return facebookId;
	}

	public void setIdFB(String idFB){
		this.facebookId = idFB;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Genre getGenre(){
		return genero;
	}

	public void setGenre(Genre genero){
		this.genero = genero;
	}

	public String getGenreAsString(){
		// A null genero also yields "Ninguno".
		return genero == Genre.Hombre ? "Hombre" : genero == Genre.Mujer ? "Mujer" : "Ninguno";
	}

	public void setGenre(String genero){
		// Case-sensitive, and a null argument throws NullPointerException.
		if(genero.equals("Hombre"))
			this.genero = Genre.Hombre;
		else if(genero.equals("Mujer"))
			this.genero = Genre.Mujer;
		else
			this.genero = Genre.Ninguno;
	}

	public String getBirthday(){
		return fechaNac;
	}

	public void setBirthday(String fechaNac){
		this.fechaNac = fechaNac;
	}

	public String getImage(){
		return imagen;
	}

	public void setImage(String image){
		this.imagen = image;
	}

	public void clearFriends() {
		// Requires the lists created by the false form of the constructor.
		friendsAdded.clear();
		friendsPending.clear();
		friendsRevoked.clear();
	}

	public void addFriend(LiveClubsUser user){
		// Changes the state of the passed object itself. Duplicates are not checked, so adding the
		// same user twice gives two entries.
		user.setFriendshipState(FriendshipState.ALREADY_FRIENDS);
		friendsAdded.add(user);
	}

	public void requestFriend(LiveClubsUser user){
		user.setFriendshipState(FriendshipState.PENDING_FRIEND_RESPONSE);
		friendsPending.add(user);
	}

	public void deleteFriend(LiveClubsUser user){
		user.setFriendshipState(FriendshipState.NOT_FRIENDS);
		// The break is required: removing inside a for-each and then continuing would throw
		// ConcurrentModificationException. Only the first entry with a matching id is removed.
		for(LiveClubsUser us : friendsAdded){
			if(user.getIdLC().equals(us.getIdLC())){
				friendsAdded.remove(us);
				break;
			}
		}
	}

	public void addToFriends(LiveClubsUser user){
		// Unlike addFriend, this leaves the entry's friendship state untouched, so it suits lists
		// whose states are already set.
		friendsAdded.add(user);
	}

	public void addToPending(LiveClubsUser user){
		friendsPending.add(user);
	}	

	public void addToRejected(LiveClubsUser user){
		friendsRevoked.add(user);
	}

	public void acceptFriend(LiveClubsUser user){
		// The pending entry is found by id, but the argument object, not the stored entry, is the
		// one added to the accepted list as ALREADY_FRIENDS. If no pending entry matches, nothing
		// changes.
		for(LiveClubsUser f : friendsPending){
			if(f != null && f.getIdLC().equals(user.getIdLC())){
				friendsPending.remove(f);
				addFriend(user);
				break;
			}
		}
	}

	public LiveClubsUser getFriend(String idUser){
		// Searches accepted, then pending, then rejected, and returns the first id match.
		for(LiveClubsUser f : friendsAdded){
			if(f != null && f.getIdLC().equals(idUser))
				return f;
		}
		for(LiveClubsUser f : friendsPending){
			if(f != null && f.getIdLC().equals(idUser))
				return f;
		}
		for(LiveClubsUser f : friendsRevoked){
			if(f != null && f.getIdLC().equals(idUser))
				return f;
		}
		return null;
	}

	public boolean isFriend(String idUser){
		// True for pending and rejected entries too; getAddedFriend checks accepted friends only.
		for(LiveClubsUser f : friendsAdded){
			if(f != null && f.getIdLC().equals(idUser))
				return true;
		}
		for(LiveClubsUser f : friendsPending){
			if(f != null && f.getIdLC().equals(idUser))
				return true;
		}
		for(LiveClubsUser f : friendsRevoked){
			if(f != null && f.getIdLC().equals(idUser))
				return true;
		}
		return false;
	}

	public LiveClubsUser getAddedFriend(String idUser){
		for(LiveClubsUser f : friendsAdded){
			if(f != null && f.getIdLC().equals(idUser))
				return f;
		}
		return null;
	}
	
	public List<LiveClubsUser> getAddedFriends(){
		return new ArrayList<LiveClubsUser>(friendsAdded);
	}
	
	public List<LiveClubsUser> searchAddedFriends(String txt){
		List<LiveClubsUser> lista = new ArrayList<LiveClubsUser>();
		
		// txt is a regular expression that must match the whole username without accents, ignoring
		// case: "ana" matches "Ana" but not "Anabel", while "ana.*" matches both. A malformed pattern
		// throws PatternSyntaxException.
		Pattern pattern = Pattern.compile(txt, Pattern.CASE_INSENSITIVE);
		// Iterates over a copy, so only accepted friends are searched and the stored list is not
		// touched.
		for(LiveClubsUser u : getAddedFriends()){
			Matcher m = pattern.matcher(AccentUtils.removeAccents(u.getUsername()));
			if(m.matches())
				lista.add(u);
		}
		
		return lista;
	}

	public List<LiveClubsUser> friendsInOrder(){
		List<LiveClubsUser> friendsInOrder = getAddedFriends();

		Comparator<LiveClubsUser> comparator = new Comparator<LiveClubsUser>() {
			@Override
			public int compare(LiveClubsUser lhs, LiveClubsUser rhs) {
				// Case-insensitive order, so "ana" and "Ana" compare as equal and keep their
				// relative order, because the sort is stable.
				return lhs.getUsername().compareToIgnoreCase(rhs.getUsername());
			}
		};
		Collections.sort(friendsInOrder, comparator);

		return friendsInOrder;
	}

	public String[] friendsUsername(){
		List<LiveClubsUser> f = friendsInOrder();
		String[] data = new String[f.size()];

		for(int i = 0; i < data.length; i++){
			data[i] = f.get(i).getUsername();
		}

		return data;
	}

	public List<LiveClubsUser> getPendingFriends(){
		List<LiveClubsUser> pendingMyResponse = new ArrayList<LiveClubsUser>(); 
		for(LiveClubsUser user : friendsPending){
			// Excludes outgoing requests, which requestFriend marks PENDING_FRIEND_RESPONSE.
			if(user.getFriendshipState() == FriendshipState.PENDING_USER_RESPONSE)
				pendingMyResponse.add(user);
		}

		return pendingMyResponse;
	}

	public List<LiveClubsUser> getRevokedFriends(){
		return new ArrayList<LiveClubsUser>(friendsRevoked);
	}

	public List<LiveClubsUser> getFirstFriends(){
		List<LiveClubsUser> friendsInOrder = getAddedFriends();

		Comparator<LiveClubsUser> comparator = new Comparator<LiveClubsUser>() {
			@Override
			public int compare(LiveClubsUser lhs, LiveClubsUser rhs) {
				// Arguments are swapped to sort by check-in time in descending order, most recent
				// first.
				return Long.valueOf(rhs.getLastCheckInTime()).compareTo(lhs.getLastCheckInTime());
			}
		};
		Collections.sort(friendsInOrder, comparator);

		return friendsInOrder;
	}

	public List<LiveClubsUser> cropFirstFriends(int crop){
		List<LiveClubsUser> firstFriends = getFirstFriends();
		// Returns a subList view of the fresh copy. A crop at or above the size returns the whole
		// copy, and a negative crop throws.
		if(firstFriends.size() > crop)
			firstFriends = firstFriends.subList(0, crop);

		return firstFriends;
	}

	public void rejectFriend(LiveClubsUser user) {
		for(LiveClubsUser f : friendsPending){
			if(f != null && f.getIdLC().equals(user.getIdLC())){
				friendsPending.remove(f);
				user.setFriendshipState(FriendshipState.REJECT_BY_USER);
				friendsRevoked.add(user);
				break;
			}
		}
	}

	public List<LiveClubsUser> getFriendsInSlide(Context con){
		// Takes up to 5 most recent friends, then pads with a single shared placeholder instance.
		// With 2 friends, 2 placeholders give 4 items; with 5 friends, one placeholder is
		// appended, giving 6.
		List<LiveClubsUser> friends = cropFirstFriends(5);
		LiveClubsUser addFriend = new LiveClubsUser(true);
		addFriend.setIdLC("ADD FRIEND");
		addFriend.setName(con.getString(R.string.friends_add));

		if(friends.isEmpty()){
			for(int i = 0; i < 4; i++){
				friends.add(addFriend);
			}
		}else if(friends.size() < 4){
			int dif = 4 - friends.size();
			for(int i = 0; i < dif; i++){
				friends.add(addFriend);
			}
		}else{
			friends.add(addFriend);
		}
		return friends;
	}

	public List<LiveClub> getClubsFavoritos(boolean crop){
		List<LiveClub> clubsFavoritos = new ArrayList<LiveClub>();
		for(String id : favoritos){
			// Ids that the club cache cannot resolve are skipped silently.
			LiveClub club = LiveClubsCacheFactory.getCache().getClub(id);
			if(club != null)
				clubsFavoritos.add(club);
		}
		// With crop set, at most the first 5 resolved clubs are kept, in stored favourite order.
		if(crop)
			if(clubsFavoritos.size() > 5)
				clubsFavoritos = clubsFavoritos.subList(0, 5);
		return clubsFavoritos;
	}

	public List<LiveClub> getFavsInSlide(Context con){
		List<LiveClub> clubsFavoritos = getClubsFavoritos(true);
		LiveClub club = new LiveClub();
		club.setId("ADD FAV");
		club.setName(con.getString(R.string.favorite_add));

		// Same padding as getFriendsInSlide. An empty list gets 4 placeholders, 3 clubs get 1 to
		// make 4, and 4 or 5 clubs get 1 more.
		if(clubsFavoritos.isEmpty()){
			for(int i = 0; i < 4; i++){
				clubsFavoritos.add(club);
			}
		}else if(clubsFavoritos.size() < 4){
			int dif = 4 - clubsFavoritos.size();
			for(int i = 0; i < dif; i++){
				clubsFavoritos.add(club);
			}
		}else{
			clubsFavoritos.add(club);
		}
		return clubsFavoritos;
	}

	public List<LiveClub> returnBestFavs(){
		List<LiveClub> clubsFavoritos = new ArrayList<LiveClub>();
		for(String id : favoritos){
			LiveClub club = LiveClubsCacheFactory.getCache().getClub(id);
			if(club != null)
				clubsFavoritos.add(club);
		}
		
		Comparator<LiveClub> comparator = new Comparator<LiveClub>() {
			@Override
			public int compare(LiveClub lhs, LiveClub rhs) {
				// Higher score comes first; equal scores fall back to case-insensitive name order.
				int comp = rhs.getScore() - lhs.getScore();
				if(comp == 0){
					comp = lhs.getName().compareToIgnoreCase(rhs.getName());
				}
				return comp;
			}
		};

		Collections.sort(clubsFavoritos, comparator);

		// Only the best 3 are returned, as a subList view.
		if(clubsFavoritos.size() > 3)
			clubsFavoritos = clubsFavoritos.subList(0, 3);
		
		return clubsFavoritos;
	}

	public boolean isFavourite(String idClub){
		// Compared with equals on the stored id strings.
		if(favoritos.contains(idClub))
			return true;
		else
			return false;
	}

	public boolean isBloqueado(String idUser){
		if(usuariosBloqueados.contains(idUser))
			return true;
		else
			return false;
	}

	public String getClubAlwaysChecked() {
		return lastClub;
	}
	
	public void setClubAlwayChecked(String lastClub) {
		this.lastClub = lastClub;
	}

	public String getLastCheck(){
		return lastCheck;
	}

	public void setLastCheck(String lastCheck){
		this.lastCheck = lastCheck;
	}

	public void checkIn(String checked, long lastCheckInTime) {
		this.lastCheck = checked;
		this.lastCheckTime = lastCheckInTime;
	}

	public long getLastCheckInTime() {
		return lastCheckTime;
	}

	public List<String> getEventsToAssistTo(){
		return eventos;
	}

	public void setEventsToAssistTo(List<String> eventsToAssistTo){
		this.eventos = eventsToAssistTo;
	}

	/**
	 * @return the friendshipState
	 */
	public int getFriendshipState() {
		return estadoAmistad;
	}

	/**
	 * @param friendshipState the friendshipState to set
	 */
	public void setFriendshipState(int friendshipState) {
		this.estadoAmistad = friendshipState;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the userState
	 */
	public String getUserState() {
		return userState;
	}

	/**
	 * @param userState the userState to set
	 */
	public void setUserState(String userState) {
		this.userState = userState;
	}

	public List<String> getFavoritos() {
		return favoritos;
	}

	public void setFavoritos(List<String> favoritos) {
		this.favoritos = favoritos;
	}

	public List<String> getBloqueados() {
		return usuariosBloqueados;
	}

	public void setBloqueados(List<String> bloqueados) {
		this.usuariosBloqueados = bloqueados;
	}

	public void addBloqueado(String idUser) {
		// Duplicates are not checked; removeBloqueado removes only the first matching occurrence.
		this.usuariosBloqueados.add(idUser);
	}

	public void removeBloqueado(String idUser) {
		this.usuariosBloqueados.remove(idUser);
	}

	public boolean isMsgDesconocido() {
		return msgDesconocido;
	}

	public void setMsgDesconocido(boolean msgDesconocido) {
		this.msgDesconocido = msgDesconocido;
	}

	public boolean isImgFacebook() {
		return imgFacebook;
	}

	public void setImgFacebook(boolean imgFacebook) {
		this.imgFacebook = imgFacebook;
	}

	public int getIdCiudad(){
		return idCiudad;
	}

	public void setIdCiudad(int idCiudad){
		this.idCiudad = idCiudad;
	}


	public HashMap<Integer, LiveClubsCity> getCiudades() {
		return ciudades;
	}

	public void setCiudades(HashMap<Integer, LiveClubsCity> ciudades) {
		this.ciudades = ciudades;
	}

	public void addCiudad(LiveClubsCity ciudad){
		// A city with an id already present replaces the earlier entry.
		this.ciudades.put(ciudad.getIdCiudad(), ciudad);
	}

	public LiveClubsCity getCiudad(int idCiudad){
		return ciudades.get(idCiudad);
	}

	public boolean containsCiudad(int idCiudad){
		return ciudades.get(idCiudad) != null;
	}

	public boolean isCiudadesEmpty(){
		return ciudades.size() == 0;
	}

	public String[] getCiudadesAsList(){
		List<LiveClubsCity> c = new ArrayList<LiveClubsCity>(ciudades.values());
		Collections.sort(c, new Comparator<LiveClubsCity>() {
			@Override
			public int compare(LiveClubsCity lhs, LiveClubsCity rhs) {
				return lhs.getNombre().compareToIgnoreCase(rhs.getNombre());
			}
		});
		// Names come out in case-insensitive alphabetical order and line up index by index with
		// getCiudadesAsValues.
		String[] lista = new String[ciudades.size()];
		for(int i = 0; i < lista.length; i++){
			lista[i] = c.get(i).getNombre();
		}
		c.clear();
		return lista;
	}

	public String[] getCiudadesForReg(){
		List<LiveClubsCity> c = new ArrayList<LiveClubsCity>(ciudades.values());
		Collections.sort(c, new Comparator<LiveClubsCity>() {
			@Override
			public int compare(LiveClubsCity lhs, LiveClubsCity rhs) {
				return lhs.getNombre().compareToIgnoreCase(rhs.getNombre());
			}
		});
		// Drops the alphabetically first city from the registration list. An empty map throws
		// IndexOutOfBoundsException here.
		c.remove(0);
		String[] lista = new String[c.size()];
		for(int i = 0; i < lista.length; i++){
			lista[i] = c.get(i).getNombre();
		}
		c.clear();
		return lista;
	}

	public String[] getCiudadesAsValues(){
		String[] cValues = getCiudadesAsList();

		String[] values = new String[cValues.length];
		for(int i = 0; i < cValues.length; i++){
			// The id is found by name. Two cities with the same name both get the first match's
			// id, and a name with no match gives -1.
			int key = getKeyForValue(cValues[i]);

			values[i] = Integer.toString(key);
		}
		return values;
	}

	public String[] getCiudadesAsValuesForReg(){
		String[] cValues = getCiudadesForReg();

		String[] values = new String[cValues.length];
		for(int i = 0; i < cValues.length; i++){
			int key = getKeyForValue(cValues[i]);

			values[i] = Integer.toString(key);
		}
		return values;
	}

	public int positionForKey(int idCiudad){
		int pos = 0;
		// Falls back to 0 when the id is unknown, which is the same as the position of the first
		// city.
		if(ciudades != null && ciudades.get(idCiudad) != null){
			String valor = ciudades.get(idCiudad).getNombre();
			String[] list = getCiudadesAsList();
			pos = Arrays.asList(list).indexOf(valor);
		}
		return pos;
	}

	public int getKeyForValue(String value) {
		// Linear scan with exact, case-sensitive name comparison; iteration order of the HashMap
		// decides which entry wins on duplicate names.
		for (Map.Entry<Integer, LiveClubsCity> entry : ciudades.entrySet()) {
			if (entry.getValue().getNombre().equals(value)) {
				return entry.getKey().intValue();
			}
		}
		return -1;
	}

	/***************
	 *  THE CACHE
	 **************/
	public void saveUser(Context context){

		Gson gson = new Gson();
		// Serialises every non-static field, including friend lists and cities, not only what the
		// Parcel carries.
		String save = gson.toJson(this);

		SharedPreferences settings = context.getSharedPreferences(LiveClubsUser.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userSave", save);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public LiveClubsUser loadUser(Context context){
		SharedPreferences settings = context.getSharedPreferences(LiveClubsUser.PREFS_NAME, 0);
		String restoredText = settings.getString("userSave", null);
		Gson gson = new Gson();
		// Returns a new object and leaves this one unchanged. The result is null when nothing was
		// saved under userSave.
		return gson.fromJson(restoredText, LiveClubsUser.class);
	}


	
	/***************
	 *  PARCELABLE
	 **************/

	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel dest, int i) {
		// The write order must match readFromParcel field for field. Lists, cities and events are
		// not written.
		dest.writeString(userName);
		dest.writeString(nombre);
		dest.writeString(apellidos);
		dest.writeString(idUsuario);
		dest.writeString(facebookId);
		dest.writeString(email);
		// writeValue boxes the enum and booleans; the matching readValue calls cast them back.
		dest.writeValue(genero);
		dest.writeString(fechaNac);
		dest.writeString(imagen);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeString(lastCheck);
		dest.writeLong(lastCheckTime);
		dest.writeString(lastClub);
		dest.writeString(userState);
		dest.writeInt(estadoAmistad);
		dest.writeValue(msgDesconocido);
		dest.writeInt(idCiudad);
		dest.writeValue(imgFacebook);
	}
	
	private void readFromParcel(Parcel in, boolean fromFriend) {
		userName =in.readString();
		nombre = in.readString();
		apellidos = in.readString();
		idUsuario = in.readString();
		facebookId = in.readString();
		email = in.readString();
		genero = (Genre) in.readValue(Genre.class.getClassLoader());
		fechaNac = in.readString();
		imagen = in.readString();
		longitude = in.readDouble();
		latitude = in.readDouble();
		lastCheck = in.readString();
		lastCheckTime = in.readLong();
		lastClub = in.readString();
		userState = in.readString();
		estadoAmistad = in.readInt();
		// Unboxing cast; it relies on writeToParcel having written a non-null Boolean in this
		// position.
		msgDesconocido = (Boolean) in.readValue(Boolean.class.getClassLoader());
		idCiudad = in.readInt();
		imgFacebook = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	public static final Parcelable.Creator<LiveClubsUser> CREATOR = new Parcelable.Creator<LiveClubsUser>() {
		@Override
		public LiveClubsUser createFromParcel(Parcel parcel) {
			return new LiveClubsUser(parcel);
		}

		@Override
		public LiveClubsUser[] newArray(int i) {
			return new LiveClubsUser[i];
		}
	};
	

}
