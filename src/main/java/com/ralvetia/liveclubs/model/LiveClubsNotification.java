/*
 * Serializable record of one notification. The constructor sets its kind, day and hour, and marks
 * it unread. One of setDataPromo, setDataFriend or setDataPersonal then fills the rest. Those
 * three write the same nombre, url and id fields, so the last call made wins. setNombreFrom trims
 * nombre afterwards, so it must run once nombre is set.
 */
package com.ralvetia.liveclubs.model;

import java.io.Serializable;

public class LiveClubsNotification  implements Serializable{
	
	/**
	 * Fixed value, so serialized instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = -1211127357577247738L;
	/**
	 * Compare these against tipo with equals, since they are Strings.
	 */
	public static final String TYPE_PROMO = "promocion";
	public static final String TYPE_FRIEND = "amigo";
	public static final String TYPE_FRIEND_ACCEPTED = "amigoAceptado";

	private String tipo;
	private String titulo;
	private String id;
	private String nombre;
	private String url;
	private String horaDesde;
	private String horaHasta;
	private String nombreLocal;
	private String idFriend;
	private boolean allows;
	private String hora;
	private String dia;
	private boolean read;
	
	/**
	 * Fields other than tipo, dia, hora and read stay null until a setData method runs.
	 */
	public LiveClubsNotification(String tipo, String day, String hora){
		super();
		this.tipo = tipo;
		this.dia = day;
		this.hora = hora;
		this.read = false;
	}
	
	public void setDataPromo(String titulo, String nombre, String url, String horaDesde, String horaHasta, String id){
		this.titulo = titulo;
		this.nombre = nombre;
		this.url = url;
		this.horaDesde = horaDesde;
		this.horaHasta = horaHasta;
		this.id = id;
	}
	
	/**
	 * The image address goes into url, the same field that promo and personal data use for their
	 * own link.
	 */
	public void setDataFriend(String nombre, String urlImagen, String id){
		this.nombre = nombre;
		this.url = urlImagen;
		this.id = id;
	}
	
	public void setDataPersonal(String mensaje, String url, String idFriend, String id, String nombre, String nombreLocal, boolean allows){
		// El titulo es el mensaje sin su primera parte (separadas por "|||")
		String[] mens = mensaje.split("\\|\\|\\|");
		String aux = "";
		// Pieces after the first are joined with no separator, so "a|||b|||c" gives titulo "bc". A
		// mensaje with no "|||" gives an empty titulo, and a null mensaje throws
		// NullPointerException.
		for (int i=1; i<mens.length; i++)
			aux = aux.concat(mens[i]);
		this.titulo = aux;
		this.url = url;
		this.idFriend = idFriend;
		this.id = id;
		this.nombre = nombre;
		this.nombreLocal = nombreLocal;
		this.allows = allows;
	}
	
	public String getTitle() {
		return titulo;
	}
	
	public void setTitle(String title) {
		this.titulo = title;
	}
	
	public String getTipo() {
		return tipo;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHoraDesde() {
		return horaDesde;
	}

	public void setHoraDesde(String horaDesde) {
		this.horaDesde = horaDesde;
	}

	public String getHoraHasta() {
		return horaHasta;
	}

	public void setHoraHasta(String horaHasta) {
		this.horaHasta = horaHasta;
	}
	
	public String getNombreLocal() {
		return nombreLocal;
	}

	public void setNombreLocal(String nombreLocal) {
		this.nombreLocal = nombreLocal;
	}
	
	public String getIdFriend() {
		return idFriend;
	}

	public void setIdFriend(String idFriend) {
		this.idFriend = idFriend;
	}
	
	public boolean isAllows() {
		return allows;
	}

	public void setAllows(boolean allows) {
		this.allows = allows;
	}
	
	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}
	
	public String getDia() {
		return dia;
	}

	public void setDia(String dia) {
		this.dia = dia;
	}
	
	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
	
	// Deja en el nombre solo sus dos primeras palabras
	public void setNombreFrom(){
		// Splits on single spaces only, so "Ana  Lopez" gives ["Ana", "", "Lopez"] and becomes
		// "Ana ". A null nombre throws NullPointerException.
		String[] mens = nombre.split(" ");
		if (mens.length > 1) {
			nombre = mens[0] + " " + mens[1];
		}
	}

}
