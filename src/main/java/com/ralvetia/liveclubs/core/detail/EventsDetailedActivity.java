/*
 * Looks the event up in the events cache by the "evento" id and works on a copy that carries the
 * occurrence date. It then fills the detail layout: title and description chosen by locale, the
 * image through the shared loader, date, hours and attendees. A button to the club screen appears
 * when the club is cached. Without a cached event the screen shows a toast and finishes before any
 * layout is set.
 */
package com.ralvetia.liveclubs.core.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsEvent;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;

import java.util.Locale;

/**
 * Event screen. Started with the event id in the "evento" extra and, from the lists, the date of
 * the occurrence tapped (dd/MM/yyyy) in "fecha"; without it the event's own date is shown.
 */
public class EventsDetailedActivity extends TrackedActivity {

	/**
	 * Non-null only between onResume and onPause, pointing at this screen while it is in front.
	 */
	public static EventsDetailedActivity activity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The null check below covers an id the cache does not resolve to an event.
		LiveClubsEvent event = EventsCacheFactory.getCache().getEvent(getIntent().getStringExtra("evento"));
		if (event == null) {
			Toast.makeText(this, R.string.s1_event_not_found, Toast.LENGTH_SHORT).show();
			finish();
			// finish only schedules the close, so this return keeps the rest of onCreate from
			// using the null event.
			return;
		}
		// A copy, so the occurrence's date does not change the cached event.
		event = new LiveClubsEvent(event);
		// With the extra, a repeating event tapped on one of its later days shows that day instead
		// of its stored date.
		if (getIntent().getStringExtra("fecha") != null) {
			event.setFecha(getIntent().getStringExtra("fecha"));
		}

		setContentView(R.layout.event_detail);

		Button back = (Button) findViewById(R.id.backTopBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Spanish locales get the Spanish fields, every other language the English ones.
		if (Locale.getDefault().getLanguage().equals("es")) {
			((TextView) findViewById(R.id.backTopBarTitle)).setText(event.getTitular());
			((TextView) findViewById(R.id.eventDetailDescription)).setText(event.getDescription());
		} else {
			((TextView) findViewById(R.id.backTopBarTitle)).setText(event.getTituloEN());
			((TextView) findViewById(R.id.eventDetailDescription)).setText(event.getDescripcionEN());
		}

		// The full image is the stem itself; the lists add "_sm" for the small one.
		SCImageLoaderFactory.getLoader().download(event.getImagen(),
				(ImageView) findViewById(R.id.eventDetailImage), android.R.color.transparent, false);

		((TextView) findViewById(R.id.eventDetailDate)).setText(event.getFechaLista());
		// Same rule as the lists: the hours show only when both are given.
		TextView hora = (TextView) findViewById(R.id.eventDetailTime);
		// Example: a start time with an empty end time hides the row; the row is filled only when
		// both values are non-empty.
		if (event.getHoraDesde() != null && !event.getHoraDesde().equals("")
				&& event.getHoraHasta() != null && !event.getHoraHasta().equals("")) {
			// The text comes from the Fix getters, not from the raw strings tested above. It reads
			// as the start, "h - ", the end and "h".
			hora.setText(event.getHoraDsdFix() + "h - " + event.getHoraHstFix() + "h");
		} else {
			hora.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.eventDetailAssist)).setText(event.getAsistentes() + " " + getString(R.string.lb_attending));

		// A club missing from the cache hides the club's row.
		final LiveClub club = LiveClubsCacheFactory.getCache().getClub(event.getIdLocal());
		Button clubBtn = (Button) findViewById(R.id.eventDetailClub);
		// The club is held in a final local so the click listener can read its id after onCreate
		// returns.
		if (club != null) {
			clubBtn.setText(club.getName());
			clubBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(EventsDetailedActivity.this, LiveClubsDetailedActivity.class);
					i.putExtra("club", club.getId());
					startActivity(i);
					// The click is tracked after startActivity, with the club id as the label and
					// a value of 0.
					EasyTracker.getTracker().trackEvent("Click", "Local en evento", club.getId(), 0);
				}
			});
		} else {
			((View) clubBtn.getParent()).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
	}

	@Override
	public void onPause() {
		activity = null;
		super.onPause();
	}
}
