/*
 * Shows the selected city's events from the events cache in a pull-to-refresh list, with a search
 * box that filters them by title. Resuming the fragment loads the cache through GetEventsTask, a
 * pull runs ReloadEventsTask and its listener reloads from the cache, and typing rebuilds
 * searchQuery and refilters on a background thread. Each path ends on the UI thread by replacing
 * the contents of the shared list, which the adapter was built over, and notifying the adapter.
 * Tapping a row opens the event's detail screen and records an analytics event.
 */
package com.ralvetia.liveclubs.model.lists.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.EventsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsEvent;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class EventsListFragment extends ListFragment implements RefreshableListView.OnRefreshListener{

	/**
	 * Filled in place with clear and addAll and never reassigned after onCreate, so the adapter
	 * keeps showing this same list.
	 */
	protected List<LiveClubsEvent> list;
	protected EventsListAdapter mAdapter;
	/**
	 * Null means no filter. It is written on the UI thread and read by the filter thread in
	 * processQuery.
	 */
	private String searchQuery = null;
	private RalveTiaImageDownloader downloader;
	/**
	 * Set only by onRefresh, so only a reload started by a pull stops the spinner and reloads the
	 * list.
	 */
	private boolean mRefreshOnPull = false;

	@Override
	public void onCreate (Bundle inst) {
		super.onCreate(inst);
		downloader = SCImageLoaderFactory.getLoader();
		list = new ArrayList<LiveClubsEvent>();
	}

	@Override
	public void onActivityCreated (Bundle inst) {
		super.onActivityCreated(inst);
		// Needs the list built in onCreate; the adapter renders straight from it.
		mAdapter = new EventsListAdapter(getActivity(),list);
		setListAdapter(mAdapter);
		getListView().setFastScrollEnabled(true);
		((PullToRefreshListView) getListView()).setOnRefreshListener(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		new GetEventsTask().execute();
	}

	@Override
	public void onRefresh() {
		mRefreshOnPull = true;
		new ReloadEventsTask(getActivity(),listener).execute();
	}

	/**
	 * Runs when a reload ends, after a failure as well. The getView check leaves a fragment
	 * without a view untouched.
	 */
	private ReloadEventsTask.OnReloadEventsFinishListener listener = new ReloadEventsTask.OnReloadEventsFinishListener() {
		
		@Override
		public void onReloadEventsFinished() {
			if(mRefreshOnPull && getView() != null){
				((PullToRefreshListView) getListView()).setRefreshing(false);
				mRefreshOnPull = false;
				new GetEventsTask().execute();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.events_list, container,false);
		EditText search = (EditText)v.findViewById(R.id.eventsSearch);

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text sets a filter, and clearing the box sets null, which shows
				// every cached event again.
				if(s.toString().length() >= 1){
					// Typed text is matched literally as a title prefix, both without accents
					searchQuery = Pattern.quote(AccentUtils.removeAccents(s.toString()))+".*";
				}else{
					searchQuery = null;
				}
				processQuery();
			}
		});

		return v;
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		// The adapter index is one less than the clicked position.
		LiveClubsEvent ev = list.get(position-1);
		Intent i = new Intent(getActivity(), EventsDetailedActivity.class);
		// The detail screen receives the event id under "evento" and its date under "fecha".
		i.putExtra("evento", ev.getIdEvento());
		i.putExtra("fecha", ev.getFecha());
		startActivity(i);
		EasyTracker.getTracker().trackEvent("Click", "Evento en lista", ev.getIdEvento(), 0); 
	}

	private void processQuery(){
		new Thread(){
			@Override
			public void run(){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The city is stored as a string preference that defaults to "1" and is parsed
				// here; a non-numeric value throws NumberFormatException.
				int citySelected = Integer.valueOf(prefs.getString(getString(R.string.preference_city_key), "1"));
				final List<LiveClubsEvent> lista = EventsCacheFactory.getCache().getEventsPerDate(citySelected);
				if(searchQuery !=null){
					List<LiveClubsEvent> queryEvents = new ArrayList<LiveClubsEvent>();
					// Example: if the accent-stripped text is "Ro", the pattern is \QRo\E.*, which
					// is case-insensitive and so matches a title such as "rock night".
					Pattern p = Pattern.compile(searchQuery,Pattern.CASE_INSENSITIVE);
					for(LiveClubsEvent event : lista){
						// matches() must cover the whole title, so the trailing ".*" turns the
						// quoted text into a prefix test.
						if(p.matcher(AccentUtils.removeAccents(event.getTitular())).matches()){
							queryEvents.add(event);
						}
					}
					lista.clear();
					lista.addAll(queryEvents);
				}
				// The shared list and the adapter are only changed on the UI thread, so the result
				// is posted there.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						list.clear();
						list.addAll(lista);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/**
	 * getView reads the outer list directly by position rather than going through the
	 * ArrayAdapter's own accessors.
	 */
	public class EventsListAdapter extends ArrayAdapter<LiveClubsEvent> {

		private LayoutInflater mInflater;
		private Context context;

		public EventsListAdapter(Context c, List<LiveClubsEvent> list) {
			super(c, R.layout.events_list_item, list);
			context = c;
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LiveClubsEvent event;

			// A new row inflates its views once and keeps them in a ViewHolder tag, and a recycled
			// row reuses that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.events_list_item, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.eventTypeIcon);
				holder.fecha = (TextView) convertView.findViewById(R.id.eventDate);
				holder.hora = (TextView) convertView.findViewById(R.id.eventTime);
				holder.titulo = (TextView) convertView.findViewById(R.id.eventName);
				holder.asistencia = (TextView) convertView.findViewById(R.id.eventAssist);
				holder.club = (TextView) convertView.findViewById(R.id.eventClub);
				holder.desc = (TextView) convertView.findViewById(R.id.eventDescription);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			event = list.get(position);

			if (event != null) {
				// The small image is requested by adding "_sm" to the event's image name, with a
				// transparent placeholder.
				downloader.download(event.getImagen()+"_sm", 
						holder.iv,
						android.R.color.transparent,
						false);
				holder.fecha.setText(event.getFecha());
				holder.asistencia.setText(Integer.toString(event.getAsistentes()));
				// The time range shows only when both start and end are non-empty; for example, an
				// empty end time hides the row's time view.
				if(event.getHoraDesde() != null && !event.getHoraDesde().equals("") && 
						event.getHoraHasta() != null && !event.getHoraHasta().equals("")){
					holder.hora.setVisibility(View.VISIBLE);
					holder.hora.setText(event.getHoraDsdFix()+"h - "+event.getHoraHstFix()+"h");
				}else{
					holder.hora.setVisibility(View.GONE);
				}
				// The club name comes from the club cache by the event's club id, and the view is
				// hidden when no club is found.
				LiveClub club = LiveClubsCacheFactory.getCache().getClub(event.getIdLocal());
				if(club != null){
					holder.club.setVisibility(View.VISIBLE);
					holder.club.setText(club.getName());
				}else{
					holder.club.setVisibility(View.GONE);
				}
				// A device language of "es" shows the Spanish title and description; any other
				// language shows the English fields.
				if(Locale.getDefault().getLanguage().equals("es")){
					holder.desc.setText(event.getDescription());	
					holder.titulo.setText(event.getTitular());
				}else{
					holder.desc.setText(event.getDescripcionEN());	
					holder.titulo.setText(event.getTituloEN());
				}
			}
			return convertView;
		}
	}

	static class ViewHolder {
		public ImageView iv;
		public TextView fecha;
		public TextView titulo;
		public TextView asistencia;
		public TextView club;
		public TextView desc;
		public TextView hora;
	}

	/**
	 * Reads the city preference and the cache off the UI thread, then replaces the list contents
	 * in onPostExecute.
	 */
	private class GetEventsTask extends RalveTiaAsyncTask<Void, Void, List<LiveClubsEvent>>{

		@Override
		protected List<LiveClubsEvent> doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int citySelected = Integer.valueOf(prefs.getString(getString(R.string.preference_city_key), "1"));			
			return EventsCacheFactory.getCache().getEventsPerDate(citySelected);
		}

		@Override
		protected void onPostExecute(final List<LiveClubsEvent> result){
			list.clear();
			list.addAll(result);
			mAdapter.notifyDataSetChanged();
		}

	}
}
