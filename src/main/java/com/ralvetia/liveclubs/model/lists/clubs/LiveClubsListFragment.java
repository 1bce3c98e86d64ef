package com.ralvetia.liveclubs.model.lists.clubs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment que crea el TabView principal donde se muestran las pestañas, el buscador y la lista
 * de locales seleccionados por el usuario.
 */
public class LiveClubsListFragment extends ListFragment implements TabHost.OnTabChangeListener, RefreshableListView.OnRefreshListener {
	
	/** Lista de locales. Se usa para facilitar el Dataset del adaptador */
	protected List<LiveClub> list;
	
	/**
	 * Index i matches LiveClub.clubTypes[i] and the dialog's items. If no entry is true, no type
	 * filter is applied.
	 */
	private boolean[] checked;	// Se guardan los tipos de locales seleccionados
	/**
	 * Index 0 sorts by name, 1 by distance, 2 by score. This order must match the values
	 * onTabChanged gives currentComp.
	 */
	private final List<Comparator<LiveClub>> comps = new ArrayList<Comparator<LiveClub>>(3);
	private int currentComp;
	/**
	 * Null means no text filter.
	 */
	private String searchQuery = null;
	private RalveTiaImageDownloader downloader;
	
	protected ClubsListAdapter mAdapter;
	/**
	 * Set only by a pull gesture, so other reloads neither stop the indicator nor query again.
	 */
	private boolean mRefreshOnPull = false;
	private ReloadClubsTask.OnReloadClubsFinishListener listener = new ReloadClubsTask.OnReloadClubsFinishListener() {						
						
		@Override
		public void onReloadClubsFinished() {
			// Nothing is left to stop or read again once the screen is gone.
			if (mRefreshOnPull && getView() != null) {
				((PullToRefreshListView) getListView()).setRefreshing(false);
				mRefreshOnPull = false;
				// The reload passes no data back, so the clubs are read again from the cache.
				new GetClubsTask().execute();
			}
		}
		
	};
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentComp = 0;
		this.downloader = SCImageLoaderFactory.getLoader();
		
		// Inicialmente no hay ningun tipo marcado
		this.checked = new boolean[LiveClub.clubTypes.length];
		for (int i = 0; i < LiveClub.clubTypes.length; i++) {
			this.checked[i] = false;
		}
		
		// Must run before any sort. GetClubsTask, started from onResume, already uses comps.
		this.initComparators(); 
		list = new ArrayList<LiveClub>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mAdapter = new ClubsListAdapter(this.getActivity(), list);
		this.setListAdapter(mAdapter);
		this.getListView().setFastScrollEnabled(true);
		((PullToRefreshListView) getListView()).setOnRefreshListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new GetClubsTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.clubs_list, container, false);
		
		// El EditText con la busqueda
		EditText search = (EditText) view.findViewById(R.id.clubsSearch);
		
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
							
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int
			after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Accents are stripped from the typed text and from the names, and quoting keeps
				// characters such as . or ( literal. With ".*" and matches(), "bar" keeps "Bar
				// Central" but not "El Bar". Case is ignored through the compile flag.
				if (s.toString().length() >= 1) {
					// El texto se busca literalmente como prefijo del nombre
					searchQuery = new StringBuilder().append(Pattern.quote(AccentUtils.removeAccents(s.toString()))).append(".*").toString();
				} else {
					searchQuery = null;
				}
				// Every edit reads the cache again and reapplies both filters.
				processQueryAndFilters();
			}
			});
		
		Button filter = (Button) view.findViewById(R.id.clubListFilterButton);
		filter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createFilterDialog();
				EasyTracker.getTracker().trackEvent("Click", "Filtrar locales", "", 0);
			}
		});
		
		// Se crea el TabHost con cada pestaña
		TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		// A value of 0 hides the dividers between tabs. The call is made only above API level 11.
		if (Build.VERSION.SDK_INT > 11) {
			tabHost.getTabWidget().setShowDividers(0);
		}
		
		// These tab ids must match the strings compared in onTabChanged.
		tabHost.addTab(tabHost.newTabSpec("Nombre")
				.setIndicator(createTabView(this.getActivity(), getString(R.string.sort_by_name)))
				.setContent(android.R.id.tabcontent));	
		tabHost.addTab(tabHost.newTabSpec("Proximidad")
				.setIndicator(createTabView(this.getActivity(), getString(R.string.sort_by_proximity)))
				.setContent(android.R.id.tabcontent));
		tabHost.addTab(tabHost.newTabSpec("Puntuacion")
				.setIndicator(createTabView(this.getActivity(), getString(R.string.sort_by_score)))
				.setContent(android.R.id.tabcontent));	
		
		tabHost.setOnTabChangedListener(this);
		
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Click positions are one ahead of indices in list, so the first club is reported at
		// position 1.
		String idClub = list.get(position-1).getId();
		Intent i = new Intent(this.getActivity(), LiveClubsDetailedActivity.class);
		i.putExtra("club", idClub);
        startActivity(i);		
        EasyTracker.getTracker().trackEvent("Click", "Local en lista", idClub, 0);
	}
	
	/**
	 * Crea la vista de cada una de las pestañas del menu principal.
	 * @param context contexto donde se crea la pestaña
	 * @param text texto de la pestaña
	 * @return vista creada
	 */
	private static View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		// Converts dp to pixels with rounding. At density 1.5: 5*1.5+0.5 = 8 px and 6*1.5+0.5 =
		// 9.5, truncated to 9 px.
		float scale = context.getResources().getDisplayMetrics().density;
		int paddingWidth = (int) (5 * scale + 0.5f); 
		int paddingHeight = (int) (6 * scale + 0.5f);
		// The tab is identified by comparing its text with the localized labels. The first tab
		// gets only left padding and the last gets only right padding.
		if (text.equals(context.getString(R.string.sort_by_name))) {
			view.setPadding(paddingWidth, paddingHeight, 0, paddingHeight);
			tv.setBackgroundResource(R.drawable.map_tab_text_selector);
		} else if (text.equals(context.getString(R.string.sort_by_proximity))) {
			view.setPadding(0, paddingHeight, 0, paddingHeight);
			tv.setBackgroundResource(R.drawable.center_tab_text_selector);
		} else {
			view.setPadding(0, paddingHeight, paddingWidth, paddingHeight);
			tv.setBackgroundResource(R.drawable.live_tab_text_selector);
		}
		return view;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// Any id other than "Nombre" or "Proximidad" sorts by score.
		if (tabId.equals("Nombre")) {
			// ordena por nombre
			currentComp = 0;
		} else if (tabId.equals("Proximidad")) {
			// ordena por proximidad
			currentComp = 1;
		} else {
			// ordena por puntuacion
			currentComp = 2;
		}
		// Sorts the current list in place, so filters stay applied.
		Collections.sort(list, comps.get(currentComp));
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onRefresh() {
		mRefreshOnPull = true;
		new ReloadClubsTask(this.getActivity(), listener).execute();		
	}
	
	/**
	 * Inicializa los tres comparadores usados en la lista.
	 */
	private void initComparators() {
		// Comparador por nombre
		comps.add(new Comparator<LiveClub>() {
			@Override
			public int compare(LiveClub lhs, LiveClub rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		
		// Comparador por distancia
		comps.add(new Comparator<LiveClub>() {			

			@Override
			public int compare(LiveClub lhs, LiveClub rhs) {
				// Distances are truncated to whole metres, and equal distances fall back to name
				// order.
				int distanceL = (int) lhs.distanceTo(UserFactory.getUser());
				int distanceR = (int) rhs.distanceTo(UserFactory.getUser());
				int comp = distanceL - distanceR;
				if (comp == 0) {
					comp = lhs.getName().compareToIgnoreCase(rhs.getName());
				}
				return comp;
			}
		});
		
		// Comparador por puntuacion
		comps.add(new Comparator<LiveClub>() {
			@Override
			public int compare(LiveClub lhs, LiveClub rhs) {
				// Equal scores fall back to name order, so the order stays the same between
				// refreshes.
				int comp = rhs.getScore() - lhs.getScore(); // mayor score primero
				if (comp == 0) {
					comp = lhs.getName().compareToIgnoreCase(rhs.getName());
				}
				return comp;
			}
		});
	}
	
	/**
	 * Crea el menu de los tipos de local a mostrar en la lista.
	 */
	public void createFilterDialog() {
	    new AlertDialog.Builder(this.getActivity())
	    .setTitle(R.string.filter_choice)
	    .setMultiChoiceItems(LiveClub.clubTypes, checked,
	             new DialogInterface.OnMultiChoiceClickListener() {
	                 @Override
	                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                     // Choices are stored at once but only take effect when OK runs
	                     // processQueryAndFilters or the search text next changes.
	                     if (isChecked) {
	                         checked[which] = true;
	                     } else {
	                     	checked[which] = false;
	                     }
	                 }
	             })
	    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				processQueryAndFilters();
			}
		})
	    .setIcon(R.drawable.lc_app_icon)
	    .create()
	    .show();
	}
	
	/**
	 * Procesa la query de busqueda y el filtrado por tipo de local.
	 */
	private void processQueryAndFilters() {		
		// Runs on the main thread. It rebuilds from the cache each time, applying the text filter,
		// then the type filter, then the current tab's sort.
		String cityId = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(getString(R.string.preference_city_key), "1");
		int citySelected = Integer.valueOf(cityId);
		list = LiveClubsCacheFactory.getCache().clubsPerCity(citySelected);
		
		// Si no es null se aplica query
		if (searchQuery != null) {
			List<LiveClub> queryClubs = new ArrayList<LiveClub>();
	    	Pattern p = Pattern.compile(this.searchQuery, Pattern.CASE_INSENSITIVE);
	    	for (LiveClub lc : list) {
	    		if (p.matcher(AccentUtils.removeAccents(lc.getName())).matches()) {
	    			queryClubs.add(lc);
	    		}
	    	}
	    	list.clear();
	    	list.addAll(queryClubs);
		}
    	
		// Se aplican los filtros de tipo de local
    	boolean anyChecked = false;
    	for (int i = 0; i < checked.length; i++) {
    		if (checked[i]) {
    			anyChecked = true;
    			break;
    		} 
    	}
    	
    	// Si hay alguno seleccionado se filtra        	
    	if (anyChecked) {
	    	List<LiveClub> filter = new ArrayList<LiveClub>();
	    	for (LiveClub lc : list) {
	    		// A club is kept when its type equals any checked type.
	    		for (int i = 0; i < checked.length; i++) {
	    			if (checked[i]) {
	        			if (lc.getTipoLocal().equals(LiveClub.clubTypes[i])) {
	        				filter.add(lc);
	        			}
	    			}
	    		}
	    	}
	    	list.clear();
	    	list.addAll(filter);
    	}
    	Collections.sort(list, comps.get(currentComp));
    	// The adapter is refilled so it reflects the new contents of list.
    	mAdapter.clear();
    	for (LiveClub lc : list) {
    		mAdapter.add(lc);
    	}
	}
	
	/**
	 * Adaptador del ListView que muestra la lista de locales. 
	 */
	public class ClubsListAdapter extends ArrayAdapter<LiveClub> {
        
        private LayoutInflater mInflater;
        private Context context;
        
        public ClubsListAdapter(Context c, List<LiveClub> list) {
        	super(c, R.layout.clubs_list_item, list);
        	this.context = c;            
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	ViewHolder holder;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                convertView = mInflater.inflate(R.layout.clubs_list_item, parent, false);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.clubImageIcon); 
                holder.name = (TextView) convertView.findViewById(R.id.clubNameText); 
                holder.type = (TextView) convertView.findViewById(R.id.dirClubText);
                holder.dir = (TextView) convertView.findViewById(R.id.clubDir);
                holder.score = (TextView) convertView.findViewById(R.id.clubScore);
                holder.dist = (TextView) convertView.findViewById(R.id.clubDist);
                
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            
            LiveClub club = this.getItem(position);

            if (club != null) {               
               downloader.download(club.getClubIcon(), holder.iv, android.R.color.transparent, true); 
               holder.name.setText(club.getName());
               holder.type.setText(club.getTipoLocal());
               holder.dir.setText(club.getDireccion());
               holder.dist.setText(processDistance(club.getLatitude(), club.getLongitude()));
               // Scores from 1000 up are shown in thousands: 1500 gives "+1.5k" and 999 gives
               // "+999".
               if (club.getScore() >= 1000) {
            	   float f = club.getScore()/1000f;
            	   holder.score.setText("+" + Float.toString(f) + "k");
               } else {
            	   holder.score.setText("+" + Integer.toString(club.getScore()));
               }
            }
            
            return convertView;
        }
        
        /**
		 * Crea un string con la distancia entre la ubicacion del usuario y la del local.
		 * @param lat latitud del local
		 * @param longi longitud del local
		 * @return string con la distancia lista para ser enseñada
		 */
		private String processDistance(double lat, double longi) {
			// These Location objects only carry coordinates for distanceTo, so the provider name
			// is empty.
			Location loc = new Location("");
			loc.setLatitude(lat);
			loc.setLongitude(longi);
			Location userLocation = new Location("");
			userLocation.setLatitude(UserFactory.getUser().getLatitude());
			userLocation.setLongitude(UserFactory.getUser().getLongitude());
			// The distance is in metres. From 1000 up it is shown in whole kilometres by integer
			// division: 1999 gives "1km" and 999 gives "999m".
			int distance = (int) loc.distanceTo(userLocation);
			String dist;
			if (distance >= 1000) {
				distance /= 1000;
				dist = new StringBuilder().append(Integer.toString(distance)).append("km").toString();
			} else {
				dist = new StringBuilder().append(Integer.toString(distance)).append("m").toString();
			}
			return dist;
		}
        
        /**
         * Reads the fragment's current list field at call time, not the list given to super.
         * Reassigning list changes what is shown.
         */
        @Override
        public int getCount() {
            return LiveClubsListFragment.this.list.size();
        }

        @Override
        public LiveClub getItem(int position) {	        	
            return LiveClubsListFragment.this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }  	            
        
    }
	
	/**
	 * Class that contains the list item's properties.
	 */
	private static class ViewHolder {
        public ImageView iv;
        public TextView name;
        public TextView type;
        public TextView dir;
        public TextView dist;
        public TextView score;
    }
	
	/**
	 * Obtiene la lista de los locales asincronamente.
	 */
	 private class GetClubsTask extends RalveTiaAsyncTask<Void, Void, List<LiveClub>> {

			@Override
			protected List<LiveClub> doInBackground(Void... params) {
				String cityId = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString(getString(R.string.preference_city_key), "1");
				int citySelected = Integer.valueOf(cityId);
				List<LiveClub> lista = LiveClubsCacheFactory.getCache().clubsPerCity(citySelected);
				// Sorted with the comparator of the tab selected when the task runs.
				Collections.sort(lista, comps.get(currentComp));
				return lista;
			}
			
			@Override 
			protected void onPostExecute(List<LiveClub> lista) {
				// The list is refilled in place so the adapter, which reads list, sees the new
				// rows.
				list.clear();
				list.addAll(lista);
				mAdapter.notifyDataSetChanged();
				// A search or type filter that is still set is applied to the new rows.
				if (getActivity() != null) {
					processQueryAndFilters();
				}
			}
			
			
		}
}
