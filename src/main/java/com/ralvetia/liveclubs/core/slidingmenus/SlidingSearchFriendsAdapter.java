package com.ralvetia.liveclubs.core.slidingmenus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the search friends menu in the side menu.
 * This copes with getting the view for each user
 * in order to display the results.
 * 
 */
public class SlidingSearchFriendsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	private LayoutInflater inflater;
	private RalveTiaImageDownloader downloader;
	private List<LiveClubsUser> friends;
	private SlidingHomeFriendsAdapter.OnFriendMenuClickListener mListener;
	private SearchForFriendsTask searchTask;
	private SharedPreferences mPrefs;
	private Activity activity;
	
	/**
	 * Listener for add as friend button in each user listed
	 */
	private View.OnClickListener addListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView; it is unboxed to an int index into the
			// current result list.
			addAsFriend((Integer)v.getTag());							
		}
	};
	
	/**
	 * Builds this adapter
	 * 
	 * @param act The activity in which it will be used
	 * @param listener The listener that will listen for user clicks
	 */
	public SlidingSearchFriendsAdapter(final Activity act, final SlidingHomeFriendsAdapter.OnFriendMenuClickListener listener) {
		this.activity = act;
		this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.downloader = SCImageLoaderFactory.getLoader();
		this.mPrefs = this.activity.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		this.mListener = listener;
		this.friends = new ArrayList<LiveClubsUser>();
	}

	@Override
	public int getCount() {		
		return this.friends.size();
	}

	@Override
	public LiveClubsUser getItem(int position) {
		return this.friends.get(position);
	}

	@Override
	public long getItemId(int itemId) {
		return itemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SlidingFriendHolder holder;
		
		if (convertView == null) {
			holder = new SlidingFriendHolder();
			
			//Inflate layout
			convertView = this.inflater.inflate(
					R.layout.slide_friends_item, parent, false);
			
			//Get references
			holder.friendIcon = (ImageView)
					convertView.findViewById(R.id.slideFriendIcon);
			
			holder.friendName = (TextView)
					convertView.findViewById(R.id.slideFriendName);
			
			holder.friendAdd = (Button)
					convertView.findViewById(R.id.slideFriendAddBtn);
			
			//Set tag
			convertView.setTag(holder); 
									
		} else {
			holder = (SlidingFriendHolder) convertView.getTag();
		}
		
		LiveClubsUser friend = this.friends.get(position);
		
		// Rows are recycled, so the icon and name are reset first; a null user or one with an
		// empty id keeps the loading text and a hidden icon.
		holder.friendIcon.setVisibility(View.INVISIBLE);
		holder.friendName.setText(R.string.loading);
		
		if(friend != null && !friend.getIdLC().equals("")) {
			
			holder.friendIcon.setVisibility(View.VISIBLE);
			
			this.downloader.download(friend.getImage(), holder.friendIcon, android.R.color.transparent, false);
			
			holder.friendName.setText(friend.getUsername());
			
			// Only state 0 gets an enabled add button. Any other state shows the invited text with
			// the button disabled.
			if(friend.getFriendshipState() != 0)
			{
				holder.friendAdd.setEnabled(false);
				holder.friendAdd.setText(R.string.invited_friends_prof);
			} else {

				holder.friendAdd.setText(R.string.add_friends_prof);

				holder.friendAdd.setEnabled(true);
				// addListener reads this tag back as the index of the user to add.
				holder.friendAdd.setTag(position);
				holder.friendAdd.setOnClickListener(addListener);
			}
			
		}
		
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
		
		//Set the selected position as checked
		list.setSelection(pos);
		
		//Save the selected friend
		String idUser = this.friends.get(pos).getIdLC();
		
		//Call to the listeners
		this.mListener.onFriendMenuClicked(idUser);		
	}
	
	public void startSearching(String query) {
		
		// Any running search is cancelled before a new one starts, so each call leaves at most one
		// task referenced here.
		if(this.searchTask != null) {
			this.searchTask.cancel(true);			
		}
		
		this.searchTask = new SearchForFriendsTask();
		this.searchTask.execute(query);
	}
	
	public void clearList() {
		
		this.friends.clear();
		
		notifyDataSetChanged();
	}
	
	/**
	 * The request runs on a new thread, and every UI change is posted back through runOnUiThread.
	 * The user is taken from the list when the button is clicked.
	 */
	protected void addAsFriend(final int position) {
		final LiveClubsUser friend = friends.get(position);
		
		new Thread() {
			
			public void run() {
				try {
					JSONObject holder = new JSONObject();
					holder.put("idUsuario", UserFactory.getUser().getIdLC());
					holder.put("tokenLC", mPrefs.getString("tokenLC", null));
					holder.put("installation", Installation.id(activity));
					holder.put("idUsuarioAmigo", friend.getIdLC());

				
					String output = RestClient.getHttpConnection(activity.getString(R.string.ip_req_friendsh),
							RestClient.RequestMethod.POST, holder);
				
					JSONObject json = new JSONObject(output);
					String response = json.optString("mensaje");
				
					// Only the exact value "OK" counts as success. optString gives "" when
					// "mensaje" is absent, so a missing field ends in the error toast.
					if(response.equals("OK"))
					{
						UserFactory.getUser().requestFriend(friend);
						
						// The rows are redrawn after the request is recorded on the current user.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								notifyDataSetChanged();								
							}
						});						
					}
					else
						// Toasts must be shown from the UI thread
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(activity,R.string.error, Toast.LENGTH_SHORT).show();
							}
						});
				}
				catch(Exception e) {
					// Network and JSON failures show the same error toast.
					Log.e("", "Excepcion al construir el JSON", e);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
		}.start();
	}
	
	/**
	 * Runs the user search. doInBackground returns null on any failure, and onPostExecute then
	 * keeps the list already shown.
	 */
	private class SearchForFriendsTask extends RalveTiaAsyncTask<String, Void, List<LiveClubsUser>>{

		@Override
		protected List<LiveClubsUser> doInBackground(String... params) {
			
			String query = params[0];
			
			// This local list hides the adapter's friends field only inside doInBackground;
			// onPostExecute works on the field.
			List<LiveClubsUser> friends = null;
			
			try
			{
				String url = activity.getString(R.string.ip_search_friends)
						.concat("/");
				
				// URLEncoder writes spaces as "+", so they are rewritten as "%20". For example,
				// "ana maria" becomes "ana%20maria".
				url = url.concat("username=").concat(URLEncoder.encode(query,
						"UTF-8").replaceAll("\\+", "%20"));
				
				url = url.concat("&i=").concat(URLEncoder.encode(
						Installation.id(activity), "UTF-8").replaceAll("\\+", "%20"));
				
				url = url.concat("&t=").concat(
						URLEncoder.encode(mPrefs.getString("tokenLC", null), "UTF-8")
				.replaceAll("\\+", "%20"));
				
				String output = RestClient.getHttpConnection(url,
						RestClient.RequestMethod.GET, null);
				
				if (output != null) {
					Log.d(activity.getClass().getSimpleName(), output);
				}
				
				LiveClubsJSONParser parser = new LiveClubsJSONParser();
				
				// A null output fails here and is caught below, so the task returns null.
				JSONObject holder = new JSONObject(output);												
				
				//Parse the result
				friends = parser.parseGenUsersList(holder);
				
			}
			catch(Exception e) {
				Log.e(activity.getClass().getSimpleName(), "Error al buscar usuarios", e);
			}

			return friends;
		}
		
		@Override
		protected void onPostExecute(final List<LiveClubsUser> result) {
			
			// Make sure that the activity is still in place
			// A search that finds nobody empties the list.
			if (!activity.isFinishing() && result != null) {
				
				// Sort the list
				Collections.sort(result, new Comparator<LiveClubsUser>() {

					@Override
					public int compare(LiveClubsUser lhs, LiveClubsUser rhs) {
						
						// Results are ordered by username, ignoring case.
						return lhs.getUsername().compareToIgnoreCase(rhs.getUsername());
					}
				});
				
				//Assign the data to the list
				friends.clear();
				friends.addAll(result);
				notifyDataSetChanged();
			}
		}		
	}
	
	/**
	 * Class to hold the views inside each
	 * search friends element
	 * 
	 *
	 */
	static class SlidingFriendHolder {
		
		ImageView friendIcon;
		TextView friendName;
		Button friendAdd;
	}
	
}
