/*
 * Lists the promotions for the city stored in the preferences, read from the promotions cache on
 * each resume and again after a pull-to-refresh. A pull starts ReloadPromsTask, which reloads the
 * cache from the server. Its listener then stops the refresh indicator and runs GetPromosTask,
 * which reads the cache into list. PromotionsListAdapter reads list directly and fills each row
 * with data from the cached club: its name, its address and its distance from the user. Tapping a
 * row opens the club's detail screen and records a tracking event.
 */
package com.ralvetia.liveclubs.model.lists.proms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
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
import com.ralvetia.liveclubs.model.LiveClubsPromo;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PromotionsListFragment extends ListFragment implements
		RefreshableListView.OnRefreshListener {

	protected PromotionsListAdapter mAdapter;
	protected List<LiveClubsPromo> list;
	/**
	 * True only between onRefresh and the reload callback, so the callback resets the indicator
	 * and reloads once for each pull.
	 */
	private boolean mRefreshOnPull = false;
	
	/**
	 * Runs on the UI thread when ReloadPromsTask finishes, whether it succeeded or failed.
	 */
	private ReloadPromsTask.OnReloadPromsFinishListener listener = new ReloadPromsTask.OnReloadPromsFinishListener() {
		@Override
		public void onReloadPromsFinished() {
			// Nothing is left to stop or read again once the screen is gone.
			if (mRefreshOnPull && getView() != null) {
				((PullToRefreshListView) getListView()).setRefreshing(false);
				mRefreshOnPull = false;
				// After a failed reload the cache holds the promotions already shown.
				new GetPromosTask().execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.list = new ArrayList<LiveClubsPromo>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.mAdapter = new PromotionsListAdapter(getActivity());
		setListAdapter(mAdapter);
		
		// Fast scrolling lets the user drag quickly through a long list of promotions.
		getListView().setFastScrollEnabled(true);
		
		//Listen to the drag and pull to refresh
        ((PullToRefreshListView) getListView()).setOnRefreshListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.proms_list, container, false);
	}

	@Override
	public void onResume() {
		
		// The load starts only while the fragment is attached, because GetPromosTask reads the
		// preferences through getActivity().
		if(getActivity() != null){
			super.onResume();
			new GetPromosTask().execute();
		}
	}
	
	@Override
	public void onRefresh() {
		mRefreshOnPull = true;
		new ReloadPromsTask(getActivity(), listener).execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position is one ahead of the list index, so the row at position 1 maps to
		// list.get(0).
		String idClub = list.get(position - 1).getIdLocal();
		Intent i = new Intent(getActivity(), LiveClubsDetailedActivity.class);
		i.putExtra("club", idClub);
		startActivity(i);
		
        // Records a click event labelled with the club's id.
        EasyTracker.getTracker().trackEvent("Click", "Promocion en lista", idClub, 0);
	}

	private class GetPromosTask extends
			RalveTiaAsyncTask<Void, Void, List<LiveClubsPromo>> {

		@Override
		protected List<LiveClubsPromo> doInBackground(Void... params) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The city is stored as a string, with "1" as the default, and is parsed to the int
			// key the promotions cache expects.
			int citySelected = Integer.valueOf(prefs.getString(getString(R.string.preference_city_key), "1"));

			return PromosCacheFactory.getCache().getPromoList(citySelected);
		}

		@Override
		protected void onPostExecute(List<LiveClubsPromo> lista) {

			// Refilled in place because getCount, getItem and getView all read this list.
			list.clear();
			list.addAll(lista);
			// The adapter exists only once onActivityCreated has run.
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}

		}

	}

	private static class ViewHolder {
		public ImageView iv;
		public TextView desc;
		public TextView club;
		public TextView hora;
		public TextView distance;
		public TextView dir;
	}

	public class PromotionsListAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public PromotionsListAdapter(Context c) {
			this.context = c;
			this.inflater = (LayoutInflater) context
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		};

		@Override
		public int getCount() {
			// The count follows list, so the adapter's size changes only after list is refilled
			// and notifyDataSetChanged is called.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			
			// Tracker to avoid slow list
			ViewHolder holder;
			
			if (row == null) {

	            // Passing the parent with attachToRoot set to false keeps the layout parameters
	            // from the item layout without adding the row to the list twice.
	            row = inflater.inflate(R.layout.proms_list_item, parent, false);

				holder = new ViewHolder();
				holder.iv = (ImageView) row.findViewById(R.id.clubImageIcon);
				holder.desc = (TextView) row.findViewById(R.id.promoDescText);
				holder.club = (TextView) row.findViewById(R.id.promoClubText);
				holder.hora = (TextView) row.findViewById(R.id.clubPromoHours);
				holder.distance = (TextView) row.findViewById(R.id.clubDist);
				holder.dir = (TextView) row.findViewById(R.id.clubDir);

				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}

			LiveClubsPromo promo = list.get(position);

			if (promo != null) {

				holder.iv.setImageResource(promo.getResIcon());

				// A Spanish locale gets the Spanish description and hour text, and every other
				// locale gets the English ones. For example, hours 22 and 3 give "From 22h to 3h".
				if (Locale.getDefault().getLanguage()
						.equals("es")) {
					holder.desc.setText(promo.getDescription());
					holder.hora.setText("De " + promo.getHourFrom() + "h a "
							+ promo.getHourTo() + "h");
				} else {
					holder.desc.setText(promo.getDescripcionEN());
					holder.hora.setText("From " + promo.getHourFrom() + "h to "
							+ promo.getHourTo() + "h");
				}

				// Promotions store only the club id; the name, address and coordinates come from
				// the clubs cache.
				LiveClub club = LiveClubsCacheFactory.getCache().getClub(promo.getIdLocal());

				// A club that is not cached leaves the club fields empty, not those of a recycled row.
				holder.club.setText(club != null ? club.getName() : "");
				holder.dir.setText(club != null ? club.getDireccion() : "");
				holder.distance.setText(club != null ? processDistance(club.getLatitude(),
						club.getLongitude()) : "");
			}
			return row;
		}

		/**
		 * Measures from the club to the user's stored position and truncates the result at each
		 * step. For example, 1850 m is shown as "1km", and 640.7 m is shown as "640m".
		 */
		private String processDistance(double lat, double longi) {

			Location loc = new Location("");
			loc.setLatitude(lat);
			loc.setLongitude(longi);

			Location userLocation = new Location("");
			userLocation.setLatitude(UserFactory.getUser().getLatitude());
			userLocation.setLongitude(UserFactory.getUser().getLongitude());

			// distanceTo returns meters as a float, and the cast drops the fraction.
			int distance = (int) loc.distanceTo(userLocation);
			String dist;

			if (distance >= 1000) {
                int km = distance / 1000;
				dist = new StringBuilder(Integer.toString(km)).append("km")
						.toString();
			} else {
				dist = new StringBuilder(Integer.toString(distance)).append("m")
						.toString();
			}

			return dist;
		}

	}

}
