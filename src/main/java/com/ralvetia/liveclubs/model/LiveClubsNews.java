/*
 * Plain data holder for one news feed entry. LiveClubsJSONParser.parseNewsAttributes fills it with
 * Gson, which matches JSON keys to these field names, so renaming a field breaks parsing of that
 * key. Nothing else in this class changes state: the accessors only read and write the fields.
 */
package com.ralvetia.liveclubs.model;

public class LiveClubsNews {
	
	
	/**
	 * Named codes for the tipo field. Nothing in this class checks that tipo holds one of them, so
	 * any int the JSON carries is kept as is.
	 */
	public static final int NOTICIA_CAMARAS_ACTIVAS = 1;
	public static final int NOTICIA_SON_AMIGOS = 2;
	public static final int NOTICIA_CHECKIN_LOCAL = 3;
	public static final int NOTICIA_ASISTENCIA_EVENTO = 4;
	public static final int NOTICIA_ACTIVACION_OFERTA = 5;
	public static final int NOTICIA_AMIGO_FB = 6;
	public static final int NOTICIA_PERSONALIZADA_LC = 7;
	public static final int NOTICIA_ACTIVACION_EVENTO = 8;
	
	private int idNoticia;
	private String urlImagen;
	private String texto;
	private int tipo;
	private String idPrincipal;
	private String idAsociado;
	private long fechaMilis;
	private String textoAsociado;
	
	
	/**
	 * Gson builds instances through this no-argument constructor, so any key missing from the JSON
	 * leaves its field at 0 or null.
	 */
	public LiveClubsNews() {
		super();
	}

	/**
	 * The argument order does not follow the field order: textoAsociado comes before idPrincipal
	 * and idAsociado, and tipo comes after them. With four String parameters in a row, a swapped
	 * argument still compiles.
	 */
	public LiveClubsNews(int idNoticia, String urlImagen,
			String texto, String textoAsociado, String idPrincipal, String idAsociado,
			int tipo, long fechaMilis) {
		super();
		this.idNoticia = idNoticia;
		this.urlImagen = urlImagen;
		this.texto = texto;
		this.textoAsociado = textoAsociado;
		this.idPrincipal = idPrincipal;
		this.idAsociado = idAsociado;
		this.tipo = tipo;
		this.fechaMilis = fechaMilis;
	}

	public int getIdNoticia() {
		return idNoticia;
	}

	public void setIdNoticia(int idNoticia) {
		this.idNoticia = idNoticia;
	}

	public String getUrlImagen() {
		return urlImagen;
	}

	public void setUrlImagen(String urlImagen) {
		this.urlImagen = urlImagen;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getIdPrincipal() {
		return idPrincipal;
	}

	public void setIdPrincipal(String idPrincipal) {
		this.idPrincipal = idPrincipal;
	}

	public String getIdAsociado() {
		return idAsociado;
	}

	public void setIdAsociado(String idAsociado) {
		this.idAsociado = idAsociado;
	}

	public long getFechaMilis() {
		return fechaMilis;
	}

	public void setFechaMilis(long fechaMilis) {
		this.fechaMilis = fechaMilis;
	}

	public String getTextoAsociado() {
		return textoAsociado;
	}

	public void setTextoAsociado(String textoAsociado) {
		this.textoAsociado = textoAsociado;
	}

}
