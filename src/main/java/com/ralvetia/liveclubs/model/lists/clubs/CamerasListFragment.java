/*
 * Shows the clubs that have a camera in the city saved in preferences, sorted by name without
 * regard to case. Each resume starts GetCamerasTask, which reads the clubs cache off the UI thread
 * and then replaces the contents of list on the UI thread. The adapter reads list directly. A pull
 * on the list starts ReloadClubsTask to refresh the cache from the server. Its listener then stops
 * the spinner and starts GetCamerasTask again, so the rows come from the refreshed cache.
 */
package com.ralvetia.liveclubs.model.lists.clubs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment que muestra la lista de locales con camara de la ciudad seleccionada.
 */
public class CamerasListFragment extends ListFragment implements RefreshableListView.OnRefreshListener {
	
	/** Lista de locales. Se usa para facilitar el Dataset del adaptador */
	protected List<LiveClub> list = new ArrayList<LiveClub>();
	
	/**
	 * Stays null until onActivityCreated, so GetCamerasTask checks it before notifying.
	 */
	protected ClubsListAdapter mAdapter;
	protected boolean mBusy = false;
		
	/**
	 * Set in onCreate, before onActivityCreated builds the adapter whose rows use it to load club
	 * icons.
	 */
	private RalveTiaImageDownloader downloader;
	/**
	 * Set only by onRefresh and cleared by listener, so a reload finishing with no pull pending
	 * does not touch the list.
	 */
	private boolean mRefreshOnPull = false;
	private ReloadClubsTask.OnReloadClubsFinishListener listener = new ReloadClubsTask.OnReloadClubsFinishListener() {						
						
		@Override
		public void onReloadClubsFinished() {
			// A reload that finishes without a pending pull, or after the screen is gone, does
			// nothing here.
			if (mRefreshOnPull && getView() != null) {
				((PullToRefreshListView) getListView()).setRefreshing(false);
				// Cleared before the read starts, so a later finish does not start a second read
				// for the same pull.
				mRefreshOnPull = false;
				new GetCamerasTask().execute();
			}
		}
		
	};	
					
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.downloader = SCImageLoaderFactory.getLoader();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// No list is passed in, because the adapter reads the fragment's list field.
		this.mAdapter = new ClubsListAdapter(this.getActivity());
		this.setListAdapter(mAdapter);
		this.getListView().setFastScrollEnabled(true);
		((PullToRefreshListView) getListView()).setOnRefreshListener(this);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's list must be a PullToRefreshListView, because onActivityCreated and
		// listener cast getListView to that type.
		return inflater.inflate(R.layout.cams_list, container, false);
	}
	
	@Override
	public void onRefresh() {
		// Set before the reload starts, so the finish callback knows a pull is waiting for its
		// spinner to stop.
		mRefreshOnPull = true;
		// Completion arrives through listener, which ReloadClubsTask calls whether the reload
		// succeeds or not.
		new ReloadClubsTask(this.getActivity(), listener).execute();		
	}
	
	/**
	 * Adaptador del ListView que muestra la lista de locales.
	 */
	public class ClubsListAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        private Context context;
        
        public ClubsListAdapter(Context c) {                
            this.context= c;                                    
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	ViewHolder holder;
            // A newly inflated row gets a holder stored as its tag. A recycled row gets the same
            // holder back, so findViewById runs once per row view.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                convertView = mInflater.inflate(R.layout.cams_list_item, parent, false);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.clubImageIcon); 
                holder.name = (TextView) convertView.findViewById(R.id.clubNameText);
                holder.type = (TextView) convertView.findViewById(R.id.dirClubText);
                holder.desc = (TextView) convertView.findViewById(R.id.isCameraActive);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            
            // For a null entry the row is returned unchanged, and a recycled row keeps the
            // previous club's contents.
            if (list.get(position) != null) {               
               downloader.download(list.get(position).getClubIcon(), holder.iv, android.R.color.transparent, true); 
               // The status line is chosen from isCamaraActiva, so a club in this list can still
               // show that its camera is off.
               if (list.get(position).isCamaraActiva()) {
            	   holder.desc.setText(R.string.club_with_act_cam);
               } else {
            	   holder.desc.setText(R.string.club_no_act_cam);
               }
               
               holder.name.setText(list.get(position).getName());
               holder.type.setText(list.get(position).getTipoLocal());
            }
            
            return convertView;
        }      
        
        @Override
        public int getCount() {
            // The count is read from list on every call, so rows change only after
            // notifyDataSetChanged follows a change to list.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not club ids, so they change whenever the list is reloaded or
            // re-sorted.
            return position;
        }                
        
    }
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// ListView click positions count header rows and the adapter's positions do not.
		// Subtracting one maps the click back onto list.
		String idClub = list.get(position-1).getId();
		Intent i = new Intent(this.getActivity(), LiveClubsDetailedActivity.class);
		// The detail screen receives the club id under the key "club".
		i.putExtra("club", idClub);
        startActivity(i);
        EasyTracker.getTracker().trackEvent("Click", "Local con camara en lista", idClub, 0);
	}
	
	private static class ViewHolder {
        public ImageView iv;
        public TextView desc;
        public TextView type;
        public TextView name;
    }
	
	private class GetCamerasTask extends RalveTiaAsyncTask<Void, Void, List<LiveClub>> {

		@Override
		protected List<LiveClub> doInBackground(Void... params) {
			// The city id is stored as a string, with "1" when unset. Integer.valueOf throws
			// NumberFormatException if the value is not numeric.
			String cityId = PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString(getString(R.string.preference_city_key), "1");
			int citySelected = Integer.valueOf(cityId);
			List<LiveClub> lista = LiveClubsCacheFactory.getCache().clubsWithCamera(citySelected);
			// compareToIgnoreCase treats "bar" and "Bar" as equal and puts "Alba" before "bar".
			Collections.sort(lista, new Comparator<LiveClub>(){
				
				@Override
				public int compare(LiveClub lhs, LiveClub rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
				
			});
			return lista;
		}
		
		@Override 
		protected void onPostExecute(List<LiveClub> lista) {
			// Runs on the UI thread. The same list object is refilled rather than replaced,
			// because the adapter reads it directly.
			list.clear();
			list.addAll(lista);
			// A task that finishes before onActivityCreated has filled list but has no adapter to
			// notify yet.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen rereads the cache, so changes made elsewhere show up without
		// a pull.
		if (this.getActivity() != null) {
			new GetCamerasTask().execute();
		}
	}

}
