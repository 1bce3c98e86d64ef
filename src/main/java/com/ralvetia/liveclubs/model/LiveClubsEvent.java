/*
 * Holds one event of a venue, linked by idLocal, with Spanish and English texts, a date range, an
 * hour range and an attendee count. Dates and hours stay as the strings they were set with, and
 * some getters reformat them only for display. getFechaLista parses fecha as dd/MM/yyyy and builds
 * a capitalised weekday, day and month label in the default locale, using toUpper. getHoraDsdFix
 * and getHoraHstFix return just the hour from the start of the hour strings.
 */
package com.ralvetia.liveclubs.model;

import android.util.Log;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LiveClubsEvent implements Serializable {	

	private static final long serialVersionUID = 1059580747573485018L;
	
	private String idEvento;
	private String idLocal;
	private String descripcion;
	private String titular;
	/**
	 * Expected in dd/MM/yyyy form, because getFechaLista parses it that way and reads the day from
	 * its first two characters.
	 */
	private String fecha;	
	private String fechaHasta;		
	private String imagen;
	private int asistentes;
	private String descripcionEN;
	private String tituloEN;
	/**
	 * The hour is read from the first two characters of this and horaHasta by the Fix getters.
	 */
	private String horaDesde;
	private String horaHasta;

	public LiveClubsEvent()
	    {
	    	
	    }
	
	public LiveClubsEvent(
			String idEvento, 
			String idLocal, 
			String descripcion, 
			String titular,
			String descripcionEN, 
			String tituloEN, 
			String fecha, 
			String fechaHasta, 
			String imagen, 
			int asistentes, 
			String horaDesde, 
			String horaHasta)
		{
		this.idEvento      = idEvento;
		this.idLocal      = idLocal;
		this.descripcion     = descripcion;
		this.titular         = titular;
		this.descripcionEN    = descripcionEN;
		this.tituloEN         = tituloEN;
		this.fecha           = fecha;
		this.fechaHasta      = fechaHasta;
		this.imagen          = imagen;
		this.asistentes      = asistentes;
		this.horaDesde       = horaDesde;
		this.horaHasta       = horaHasta;
		}

	/**
	 * Copies every field one by one, so the copy refers to the same String objects as ev.
	 */
	public LiveClubsEvent( final LiveClubsEvent ev )
		{
		this.idEvento      = ev.idEvento;
		this.idLocal      = ev.idLocal;
		this.descripcion     = ev.descripcion;
		this.titular         = ev.titular;
		this.descripcionEN    = ev.descripcionEN;
		this.tituloEN         = ev.tituloEN;
		this.fecha           = ev.fecha;
		this.fechaHasta      = ev.fechaHasta;
		this.imagen          = ev.imagen;
		this.asistentes      = ev.asistentes;
		this.horaDesde       = ev.horaDesde;
		this.horaHasta       = ev.horaHasta;
		}

	public String getIdEvento()
    {
    return idEvento;
    }

	public void setIdEvento( String idEvento )
    {
    this.idEvento = idEvento;
    }

	public String getIdLocal()
    {
    return idLocal;
    }

	public void setIdLocal( String idLocal )
    {
    this.idLocal = idLocal;
    }

	public String getDescription()
	    {
	    return descripcion;
	    }

	public void setDescription( String description )
	    {
	    this.descripcion = description;
	    }

	public String getTitular()
	    {
	    return titular;
	    }

	public void setTitular( String titular )
	    {
	    this.titular = titular;
	    }
	
	/**
	 * Builds weekday, day number and month name, each word capitalised, from the default locale's
	 * symbols.
	 */
	public String getFechaLista() {
		String res = null;
		SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		try {
			Date date = formater.parse( fecha );
			Calendar calendar = Calendar.getInstance();
			calendar.setTime( date );
			
			DateFormatSymbols symbols = new DateFormatSymbols( Locale.getDefault() );
			
			// getMonths is indexed from 0 like Calendar.MONTH, while getWeekdays is indexed by
			// DAY_OF_WEEK from 1, so both lookups line up without adjustment.
			String month = symbols.getMonths()[calendar.get( Calendar.MONTH )];
			String day = symbols.getWeekdays()[calendar.get( Calendar.DAY_OF_WEEK)];
			
			String dia;
			// The day number comes from the text itself, with a leading zero dropped: a day part
			// of 07 gives 7, while 12 stays 12.
			if ( fecha.startsWith( "0" ) ) { 
				dia = fecha.substring( 1, 2 );
			}
			else {
				dia = fecha.substring( 0, 2 );
			}
			
			res = toUpper(day) + " " + dia + " " + toUpper(month);
		} catch ( ParseException e ) {
			Log.e( "CACHE", "Error parsing event date", e );
			// On a parse failure the raw fecha is returned unchanged.
			res = fecha;
		}
		
		return res;
	}

	// pone la primera letra de cada palabra en mayusculas
	private String toUpper( String str ) {
		// Uppercases index 0 and the character after each space. When indexOf finds no further
		// space it returns -1, i becomes 0 and the loop stops, and a trailing space makes i equal
		// the length, which also stops it. str must be non-empty, since index 0 is replaced before
		// any check.
		StringBuilder b = new StringBuilder( str );
		int i = 0;
		do {
			b.replace( i, i + 1, b.substring( i, i + 1 ).toUpperCase() );
			i = b.indexOf( " ", i ) + 1;
		} while ( i > 0 && i < b.length() );
		return b.toString();
	}

	public String getFecha()
	    {
	    return fecha;
	    }

	public void setFecha( String fecha )
	    {
	    this.fecha = fecha;
	    }

	public String getFechaHasta()
	    {
	    return fechaHasta;
	    }

	public void setFechaHasta( String fecha )
	{
	this.fechaHasta = fecha;
	}
	
	public String getImagen()
	    {
	    return imagen;
	    }

	public void setImagen( String imagen )
	    {
	    this.imagen = imagen;
	    }

	public int getAsistentes()
	    {
	    return asistentes;
	    }

	public void setAsistentes( int asistentes )
	    {
	    this.asistentes = asistentes;
	    }

	@Override
	public String toString()
	    {
	    return titular;
	    }

	public String getDescripcionEN()
	    {
	    return descripcionEN;
	    }

	public void setDescripcionEN( String descripcionEN )
	    {
	    this.descripcionEN = descripcionEN;
	    }

	public String getTituloEN()
	    {
	    return tituloEN;
	    }

	public void setTituloEN( String tituloEN )
	    {
	    this.tituloEN = tituloEN;
	    }

	/**
	 * Returns only the first two characters of horaDesde, without a leading zero: 09:30 gives 9
	 * and 21:00 gives 21. horaDesde needs at least two characters.
	 */
	public String getHoraDsdFix(){
		
		String hora;
		if (horaDesde.startsWith("0")) { 
			hora = horaDesde.substring(1, 2); 
		} else { 
			hora = horaDesde.substring(0, 2);
		}
		
		return hora;		
	}
	
	public String getHoraDesde() {
		return horaDesde;
	}

	public void setHoraDesde( String horaDesde ) {
		this.horaDesde = horaDesde;
	}

	/**
	 * Applies the same two-character, leading-zero rule to horaHasta.
	 */
	public String getHoraHstFix(){
		
		String hora;
		if (horaHasta.startsWith("0")) { 
			hora = horaHasta.substring(1, 2); 
		} else { 
			hora = horaHasta.substring(0, 2);
		}

		return hora;		
	}
	public String getHoraHasta() {
		return horaHasta;
	}

	public void setHoraHasta( String horaHasta ) {
		this.horaHasta = horaHasta;
	}
	
	
}
