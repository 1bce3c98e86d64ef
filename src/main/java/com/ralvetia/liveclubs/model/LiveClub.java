/*
 * Holds one venue's data for the map and lists, and turns some of it into derived values.
 * getResourceIcon finds the venue type's index in the static type table and picks a marker
 * drawable from the matching icon table, shifting it for events and friends. processZorder ranks
 * the club from esMarca, vipIcon and noAsociado into zOrder, which LiveClubsCache sorts on.
 * distanceTo gives the straight-line distance in metres to a user through
 * android.location.Location. The friend counter is filled by addAmigosEnClub and cleared by
 * resetAmigosEnClub.
 */
package com.ralvetia.liveclubs.model;

import android.location.Location;

import com.ralvetia.liveclubs.R;

public class LiveClub
	{
	
	/**
	 * Venue type names as the type field must hold them. The index of a name here is also the
	 * index of its marker in clubIcons and clubNoAsocIcons, and of its flag in
	 * LiveClubsCache.performClubFilter, so the three arrays must keep the same 20-entry order.
	 */
	public static final String[] clubTypes = new String[] {
		"After work", "Bar","Bar de copas","Bar flamenco","Cervecería","Chill Out",
		"Club","Coctelería","Discoteca","Evento/Fiesta","Gastrobar","Gay",
		"Irlandés","Música en directo","Pub","Restaurante-Copas","Sala de variedades",
		"Salsa - Música latina","Tapas & Cocktails","Terraza"} ;
	
	/**
	 * Base marker for associated clubs, one per clubTypes entry. Several types share a drawable:
	 * index 6 (Club) and index 8 (Discoteca) both use map_disco.
	 */
	public static final int[] clubIcons = new int[] { R.drawable.map_cocktail, 
	R.drawable.map_tapa, 
	R.drawable.map_copa, 
	R.drawable.map_copa,
	R.drawable.map_cerveza,
	R.drawable.map_cocktail, 
	R.drawable.map_disco, 
	R.drawable.map_cocktail, 
	R.drawable.map_disco, 
	R.drawable.map_music, 
	R.drawable.map_cocktail, 
	R.drawable.map_gay, 
	R.drawable.map_irlandes,
	R.drawable.map_music, 
	R.drawable.map_copa, 
	R.drawable.map_tapa, 
	R.drawable.map_cocktail, 
	R.drawable.map_music, 
	R.drawable.map_cocktail, 
	R.drawable.map_copa};
	
	/**
	 * Base marker for clubs with noAsociado set, in the same order as clubIcons.
	 */
	public static final int[] clubNoAsocIcons = new int[] { R.drawable.map_cocktail_noasociado, 
	R.drawable.map_tapa_noasociado, 
	R.drawable.map_copa_noasociado, 
	R.drawable.map_copa_noasociado,
	R.drawable.map_cerveza_noasociado,
	R.drawable.map_cocktail_noasociado, 
	R.drawable.map_disco_noasociado, 
	R.drawable.map_cocktail_noasociado, 
	R.drawable.map_disco_noasociado, 
	R.drawable.map_music_noasociado, 
	R.drawable.map_cocktail_noasociado, 
	R.drawable.map_gay_noasociado, 
	R.drawable.map_irlandes_noasociado,
	R.drawable.map_music_noasociado, 
	R.drawable.map_copa_noasociado, 
	R.drawable.map_tapa_noasociado, 
	R.drawable.map_cocktail_noasociado, 
	R.drawable.map_music_noasociado, 
	R.drawable.map_cocktail_noasociado, 
	R.drawable.map_copa_noasociado};	
		
	private String id;
	private String name;
	private String club_picture;
	private String club_icon;
	private boolean camaraActiva;
	private String URLCamara;
	
	private String direccion;
	private String tipoMusica;
	private String ofertaDef;
	private String ofertaDefEN;
	private int votos;
	private String horario1;
	private String horario2;
	/**
	 * Raised one at a time by addAmigosEnClub and set back to 0 by resetAmigosEnClub, which
	 * LiveClubsCache.resetFriendsInClub calls for every cached club.
	 */
	private int friends = 0;
	private String descTipoLocal;
	private String urlIconTipoLocal;
	private String idVenue;
	
	/**
	 * City id that LiveClubsCache compares with == to split clubs by city.
	 */
	private int ciudad;
	private double posLatitud;
	private double posLongitud;
	
	/**
	 * Any non-null, non-empty value makes the club VIP for isVip and processZorder.
	 */
	private String vipIcon;
	
	// EVENTOS ACTIVOS?	
	private boolean events;
	
	private boolean esMarca;
	
	private boolean noAsociado;	// true si no está asociado.
	
	/**
	 * Its setters do not keep it in step with esMarca, vipIcon or noAsociado. It changes only
	 * through processZorder or setzOrder, and LiveClubsCache.getClubsForMap sorts on it.
	 */
	private int zOrder; 		// 0 esmarca, 1 es vip, 3 no asociado, 2 asociado.
	public static final int Z_ORDER_LST = 0;
	public static final int Z_ORDER_THRD = 1;
	public static final int Z_ORDER_SND = 2;
	public static final int Z_ORDER_FST = 3;
	
	public String getId()
    {
    return id;
    }

	public String getName()
    {
    return name;
    }
	
	public String getClubPicture()
    {
    return club_picture;
    }
	
	public String getClubIcon()
    {
    return club_icon;
    }

	public void setId( String id )
    {
    this.id = id;
    }	

	
	public void setClubPicture( String club_pic )
    {
    this.club_picture = club_pic;
    }
	
	public void setClubIcon( String club_ic )
    {
    this.club_icon = club_ic;
    }
	
	public String getUrlCamara()
    {
    return URLCamara;
    }
	
	public void setUrlCamara( String urlCamara )
    {
    this.URLCamara = urlCamara;
    }

	public boolean isCamaraActiva()
    {
	    return camaraActiva;
    }
	
	public boolean isVip() {
		return vipIcon != null && !vipIcon.equals("");
	}

	public void setCamaraActiva( boolean camaraActiva )
    {
    this.camaraActiva = camaraActiva;
    }	

	public void setName( String name )
    {
    this.name = name;
    }	
	
	public int getScore()
    {
    return votos;
    }	

	public void setScore( int score )
    {
    this.votos = score;
    }
	
	public String getDireccion()
    {
    return direccion;
    }

	public void setDireccion( String direccion )
    {
    this.direccion = direccion;
    }

	public String getTipoMusica()
	    {
	    return tipoMusica;
	    }

	public void setTipoMusica( String tipoMusica )
	    {
	    this.tipoMusica = tipoMusica;
	    }

	public String getOfertaDef()
		    {
		    return ofertaDef;
		    }

	public void setOfertaDef( String ofertaDef )
	    {
	    this.ofertaDef = ofertaDef;
	    }
	
	public String getHorario1()
	    {
	    return horario1;
	    }

	public void setHorario1( String horario1 )
	    {
	    this.horario1 = horario1;
	    }
	
	public String getHorario2()
	    {
	    return horario2;
	    }

	public void setHorario2( String horario2 )
	    {
	    this.horario2 = horario2;
	    }
	
	public void resetAmigosEnClub(){
		friends = 0;
	}

	public int getAmigosEnClub()
	    {
	    return friends;
	    }

	public void addAmigosEnClub()
	    {
	    friends++;
	    }

	public String getTipoLocal()
	    {
	    return descTipoLocal;
	    }

	public void setTipoLocal( String tipoLocal )
	    {
	    this.descTipoLocal = tipoLocal;
	    }
	
	public String getUrlIconLocal()
    {
    return urlIconTipoLocal;
    }
	
	public void setUrlIconLocal( String urlIconLocal )
    {
    this.urlIconTipoLocal = urlIconLocal;
    }

	public String getVipIcon()
    {
    return vipIcon;
    }

	public void setVipIcon( String vipIcon )
    {
    this.vipIcon = vipIcon;
    }

	public boolean isEvents()
	    {
	    return events;
	    }

	public void setEvents( boolean events )
	    {
	    this.events = events;
	    }

	@Override
	public String toString()
	    {
	    return name;
	    }
	
	public double getLatitude(){
		return posLatitud;
	}
	
	public void setLatitude( double latitud ){
		this.posLatitud = latitud;
	}
	
	public double getLongitude(){
		return posLongitud;
	}
	
	public void setLongitude( double longitud ){
		this.posLongitud = longitud;
	}
	
	/**
	 * Returns -1 when the type matches no clubTypes entry. The type must be set, since equals is
	 * called on it. Because the type names are all different, at most one index matches, and
	 * noAsociado chooses which icon table is used.
	 */
	public int getResourceIcon(){
		int resourceIcon = -1;		
		for (int i=0 ; i < clubTypes.length ; i++) {
			if (this.getTipoLocal().equals(clubTypes[i])){
				if (this.noAsociado){
					// Both friends and events add 3 to the base resource id, events alone add 1
					// and friends alone add 2. For example, a Discoteca (index 8) with events and
					// no friends yields map_disco + 1.
					if (this.getAmigosEnClub() > 0 && this.isEvents()) {
						resourceIcon = clubNoAsocIcons[i] + 3 ;
					} else if (this.isEvents()) {
						resourceIcon = clubNoAsocIcons[i] + 1 ;
					} else if (this.getAmigosEnClub() > 0 ) {
						resourceIcon = clubNoAsocIcons[i] + 2 ;
					} else {
						resourceIcon = clubNoAsocIcons[i];
					}										
				} else {
					if (this.getAmigosEnClub() > 0 && this.isEvents()) {
						resourceIcon = clubIcons[i] + 3 ;
					} else if (this.isEvents()) {
						resourceIcon = clubIcons[i] + 1 ;
					} else if (this.getAmigosEnClub() > 0 ) {
						resourceIcon = clubIcons[i] + 2 ;
					} else {
						resourceIcon = clubIcons[i];
					}
				}				
			}			
		}
		
		return resourceIcon;		
	}
	
	/**
	 * Checks esMarca before VIP, and VIP before noAsociado, so a brand club that is also VIP or
	 * unassociated still gets Z_ORDER_LST. Call it after those fields are set.
	 */
	public void processZorder(){
		if (this.esMarca){
			zOrder = Z_ORDER_LST;
		} else if (this.isVip()) {
			zOrder = Z_ORDER_THRD;
		} else if (this.noAsociado){
			zOrder = Z_ORDER_FST;
		} else {
			zOrder = Z_ORDER_SND;
		}
	}

	public String getOfertaDefEN()
	    {
	    return ofertaDefEN;
	    }

	public void setOfertaDefEN( String ofertaDefEN )
	    {
	    this.ofertaDefEN = ofertaDefEN;
	    }

	public int getCiudad()
	    {
	    return ciudad;
	    }

	public void setCiudad( int ciudad )
	    {
	    this.ciudad = ciudad;
	    }	
	
	public String getIdVenue()
	    {
	    return idVenue;
	    }

	public void setIdVenue( String idVenue )
	    {
	    this.idVenue = idVenue;
	    }

	/**
	 * Both points get an empty provider name and only latitude and longitude. The result is in
	 * metres, and user must not be null.
	 */
	public float distanceTo( LiveClubsUser user )
	    {
		Location loc = new Location("");
		loc.setLatitude(this.posLatitud);
		loc.setLongitude(this.posLongitud);
		
		Location userLocation = new Location("");
		userLocation.setLatitude(user.getLatitude());
		userLocation.setLongitude(user.getLongitude());
	    return loc.distanceTo(userLocation);
	    }

	public boolean isEsMarca()
	    {
	    return esMarca;
	    }

	public void setEsMarca( boolean esMarca )
	    {
	    this.esMarca = esMarca;
	    }
	
	public boolean isNoAsociado() {
		return noAsociado;
	}

	public void setNoAsociado(boolean noAsociado) {
		this.noAsociado = noAsociado;
	}

	public int getzOrder() {
		return zOrder;
	}

	public void setzOrder(int zOrder) {
		this.zOrder = zOrder;
	}
}
