package com.ralvetia.liveclubs.model;

/**
 * City filled by Gson from the "ciudades" of the login reply and saved inside the user. Gson
 * matches JSON keys to field names.
 */
public class LiveClubsCity {

	private int idCiudad;
	private String nombre;
	/* 0 in either coordinate means the city has no position */
	private double latitud;
	private double longitud;

	public int getIdCiudad() {
		return idCiudad;
	}

	public String getNombre() {
		return nombre;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}
}
