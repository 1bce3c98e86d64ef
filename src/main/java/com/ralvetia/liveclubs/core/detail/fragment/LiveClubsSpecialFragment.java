/*
 * Lists a club's cached events and fetches the club's current promotion. onCreateView builds the
 * event list and a flipper showing its loading child, and onActivityCreated fills the list from
 * the events cache and starts getPromotionsTask. That task asks the server on a worker thread and
 * posts the result back to the UI thread, moving the flipper to the promotion or the no-promotion
 * child. ClubEventsAdapter draws each row in Spanish or English by device language, and tapping a
 * row opens EventsDetailedActivity for that event.
 */
package com.ralvetia.liveclubs.core.detail.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.EventsDetailedActivity;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsEvent;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsPromo;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveClubsSpecialFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Null when the host is not a LiveClubsDetailedActivity; then neither events nor a promotion
	 * are loaded.
	 */
	private LiveClub club;
	private ListView evList;
	
	/**
	 * Opened in onActivityCreated; its "tokenLC" value goes into the promotion request.
	 */
	private SharedPreferences mPrefs;
	
	private ViewFlipper promoFlipper;
	
	/**
	 * Indexes of the flipper's children: loading, a promotion, no promotion.
	 */
	private static final int CHILD_LOAD = 0;
	private static final int CHILD_PROMO = 1;
	private static final int CHILD_NO_PROMO = 2;
	
	/**
	 * Written by the worker thread before it posts the UI runnable that reads it.
	 */
	private LiveClubsPromo promotion;
	
	private RalveTiaImageDownloader dw;
	
	/**
	 * The same list backs the adapter and onItemClick, so a row position indexes it directly.
	 */
	private List<LiveClubsEvent> events;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Image loader used by getView for each row's icon.
		dw = SCImageLoaderFactory.getLoader();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			club = ((LiveClubsDetailedActivity)activity).getClub();
		} catch (ClassCastException e) {}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPrefs = getActivity().getSharedPreferences("SESSION", 0);
		
		if (club != null) {
			// Read from the events cache only; no network call is made for events.
			events = EventsCacheFactory.getCache().getEventsFor(club.getId());
			
			ClubEventsAdapter adapter = new ClubEventsAdapter(getActivity(), events);
			// evList is ready because onCreateView runs before onActivityCreated.
			evList.setAdapter(adapter);
			
			getPromotionsTask();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.club_promos, container, false);
		
		evList = (ListView)view.findViewById(R.id.clubEventsList);
		evList.setOnItemClickListener(this);
		
		// Shown in place of the list when the adapter has no events.
		TextView vacio = new TextView(view.getContext());
		vacio.setText(R.string.no_events_found);
		evList.setEmptyView(vacio);
		
		promoFlipper = (ViewFlipper)view.findViewById(R.id.clubPromoLayout);
		// The loading child stays visible until getPromotionsTask posts an outcome.
		promoFlipper.setDisplayedChild(CHILD_LOAD);
		
		return view;
	}

    /**
     * Holds a row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    static class ViewHolder {
    	public TextView assist;
        public ImageView iv;
        public TextView fecha;
        public TextView club;
        public TextView titulo;
        public TextView desc;
        public ViewGroup data;
    }
    
    public class ClubEventsAdapter extends ArrayAdapter<LiveClubsEvent> {
        
        private LayoutInflater mInflater;

		public ClubEventsAdapter(Context context, List<LiveClubsEvent> events) {
            super(context, R.layout.club_events_item, events);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.club_events_item, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.clubEventTypeIcon);
                holder.fecha = (TextView) convertView.findViewById(R.id.clubEventTime);
                holder.titulo = (TextView) convertView.findViewById(R.id.clubEventName);
                holder.desc = (TextView) convertView.findViewById(R.id.clubEventDescription);
                holder.assist = (TextView) convertView.findViewById(R.id.clubEventAssist);
                holder.data = (ViewGroup) convertView.findViewById(R.id.clubEventLinearData);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            LiveClubsEvent ev = getItem(position);

            if (ev != null) {
            	
            	// Requests the event image under its name with "_sm" appended, showing transparent
            	// until it loads.
            	dw.download(ev.getImagen() + "_sm", holder.iv, android.R.color.transparent, false);
            	
            	holder.fecha.setText(ev.getFecha());
            	holder.assist.setText(Integer.toString(ev.getAsistentes()));
            	
            	// Only the last row gets the rounded background; with three events that is
            	// position 2.
            	if (position ==  getCount() - 1) {
            		holder.data.setBackgroundResource(R.drawable.event_data_bg_round);
            	} else {
            		holder.data.setBackgroundResource(R.color.event_data_bg);
            	}
            	
            	// Spanish-language devices get the Spanish fields; any other language gets the
            	// English ones.
            	if (Locale.getDefault().getLanguage().equals("es")) {
            		holder.desc.setText(ev.getDescription());
                	holder.titulo.setText(ev.getTitular());
            	} else {
            		holder.desc.setText(ev.getDescripcionEN());
                	holder.titulo.setText(ev.getTituloEN());
            	}
            }

            return convertView;
        }
    }

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// With no events there are no rows to tap, so position is always inside the list.
		LiveClubsEvent ev = events.get(position);
		
		Intent i = new Intent(getActivity(), EventsDetailedActivity.class);
		// The detail screen receives the event id under "evento" and its date under "fecha".
		i.putExtra("evento", ev.getIdEvento());
		i.putExtra("fecha", ev.getFecha());
		startActivity(i);
		
		EasyTracker.getTracker().trackEvent("Click", "Evento en local", ev.getIdEvento(), 0);
	}
	
    private void getPromotionsTask() {
    	
        // Runs the network call off the UI thread. Every outcome moves the flipper off CHILD_LOAD,
        // and each move is posted to the UI thread. The activity is taken here, as the fragment
        // may be detached before the reply.
        final Activity activity = getActivity();
        Thread t = new Thread() {
            public void run() {
            	try {
	            	// The URL is the base address from resources, a slash, then idLocal, i and t
	            	// parameters.
	            	String ipPromos = activity.getString(R.string.ip_prom_local) + "/";
					// URLEncoder turns spaces into "+", which is then rewritten as "%20": "Sala
					// Uno" becomes "Sala+Uno" and then "Sala%20Uno".
					ipPromos += "idLocal=" + URLEncoder.encode(club.getId(), "UTF-8").replaceAll("\\+", "%20");
					ipPromos += "&i=" + URLEncoder.encode(Installation.id(activity), "UTF-8").replaceAll("\\+", "%20");
					// If no token is stored, getString returns null and encode throws; the catch
					// below then shows the no-promotion child.
					ipPromos += "&t=" + URLEncoder.encode(mPrefs.getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20");
					
					// A blocking GET, which is why this runs on a worker thread.
					String promocionFiltrada = RestClient.getHttpConnection(ipPromos , RestClient.RequestMethod.GET, null);
					
					JSONObject obj = new JSONObject(promocionFiltrada);
					
					LiveClubsJSONParser parser = new LiveClubsJSONParser();
					
					// optJSONObject returns null when the key is absent or not an object, so the
					// reply may hold one promotion, an array of them, or none.
					if (obj.optJSONObject("promocionLC") != null) {
						
						promotion = parser.parsePromoAttributes(
								obj.getString("promocionLC"));
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ImageView img = (ImageView)promoFlipper.findViewById(R.id.clubPromoImg);
								
								img.setImageResource(promotion.getResIcon());
						        
								TextView text = (TextView)promoFlipper.findViewById(R.id.clubPromoText);
								
								// With hours 22 and 2 the English text ends "From 22h to 2h", and
								// the Spanish one "De 22h a 2h".
								if (Locale.getDefault().getLanguage().equals("es"))
									text.setText(promotion.getDescription() + "\nDe " + promotion.getHourFrom() + "h a " + promotion.getHourTo() + "h");
								else text.setText(promotion.getDescripcionEN() + "\nFrom " + promotion.getHourFrom() + "h to " + promotion.getHourTo() + "h");
								
								promoFlipper.setDisplayedChild(CHILD_PROMO);
							}
						});
						
					} else if (obj.optJSONArray("promocionLC") != null) {
						
						// Only the first element is used; an empty array makes getString throw,
						// which ends in the no-promotion child.
						JSONArray proArr = obj.getJSONArray("promocionLC");
						
						promotion = parser.parsePromoAttributes(
								proArr.getString(0));
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ImageView img = (ImageView)promoFlipper.findViewById(R.id.clubPromoImg);
								
								img.setImageResource(promotion.getResIcon());
						        
								TextView text = (TextView)promoFlipper.findViewById(R.id.clubPromoText);
								
								if (Locale.getDefault().getLanguage().equals("es"))
									text.setText(promotion.getDescription() + "\nDe " + promotion.getHourFrom() + "h a " + promotion.getHourTo() + "h");
								else text.setText(promotion.getDescripcionEN() + "\nFrom " + promotion.getHourFrom() + "h to " + promotion.getHourTo() + "h");
										
								promoFlipper.setDisplayedChild(CHILD_PROMO);
							}
						});
						
						
					} else {
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								promoFlipper.setDisplayedChild(CHILD_NO_PROMO);
							}
						});
					}
            	} catch (Exception e) {
            		activity.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						promoFlipper.setDisplayedChild(CHILD_NO_PROMO);
    					}
    				});
            	}
            }
        };

        // The thread is not tied to the fragment's lifecycle; its posted runnables act on the
        // flipper from this fragment's view.
        t.start();
    }
}
