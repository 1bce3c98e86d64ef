/*
 * Lists the user's favourite clubs and lets each one be removed through a server request. The
 * adapter reads the user's favourites on every call, so any change to them appears once
 * notifyDataSetChanged runs. A delete tap posts a JSON body from a background thread and hands the
 * club id and the reply to FavListHandler. That handler was created on the main thread, removes
 * the club on an "OK" reply and refreshes the list. onResume reloads the user and the three caches
 * when they are missing, and onPause saves them unless the activity is finishing.
 */
package com.ralvetia.liveclubs.model.lists.favourites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveClubsFavouritesList extends TrackedListActivity{
	
	private RalveTiaImageDownloader iconDownloader;
	private RestClient rest;
	private String idToDel;
	private SharedPreferences mPrefs;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there.
	 */
	private FavListHandler han;
	protected FavouritesListAdapter adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favs_list);
		iconDownloader = SCImageLoaderFactory.getLoader();
		rest = RestClient.RestClientFactory.getClient(this);
		han = new FavListHandler (this);
		mPrefs = getSharedPreferences("SESSION",0);
		adapter = new FavouritesListAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		// Reads the club from the same favourites list the adapter shows and passes its id as the
		// "club" extra.
		String idClub = UserFactory.getUser().getClubsFavoritos(false).get(position).getId();
		Intent i = new Intent(this,LiveClubsDetailedActivity.class);
		i.putExtra("club", idClub);
		startActivity(i);
	}

	@Override
	public void onResume(){
		super.onResume();
		// When either the user or the club cache does not exist, the user and all three caches are
		// loaded again before the list is redrawn.
		if(!UserFactory.getUser().exists() || !LiveClubsCacheFactory.getCache().exists()){
			UserFactory.load(this);
			LiveClubsCacheFactory.load(this);
			EventsCacheFactory.load(this);
			PromosCacheFactory.load(this);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause(){
		// The data is saved only when the activity is paused without finishing.
		if(!isFinishing()){
			UserFactory.save(this);
			LiveClubsCacheFactory.save(this);
			EventsCacheFactory.save(this);
			PromosCacheFactory.save(this);
		}
		super.onPause();
	}

	/**
	 * Cache de elementos de vista para el listview
	 */
	private static class ViewHolder {
		public ImageView iv;
		public TextView name;
		public TextView type;
		public TextView score;
		public ImageView delete;
	}

	/**
	 * Clase para gestionar el comportamiento de la ListView
	 */
	private class FavouritesListAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private Context context;

		public FavouritesListAdapter(Context c){
			context = c;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return UserFactory.getUser().getClubsFavoritos(false).size();
		}

		@Override
		public Object getItem(int position) {
			return UserFactory.getUser().getClubsFavoritos(false).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.favs_listitem, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.favClubIcon);
				holder.name = (TextView) convertView.findViewById(R.id.favClubName);
				holder.type = (TextView) convertView.findViewById(R.id.clubmusic);
				holder.score = (TextView) convertView.findViewById(R.id.scoring);
				holder.delete = (ImageView) convertView.findViewById(R.id.deleteFavIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			List<LiveClub> favs = UserFactory.getUser().getClubsFavoritos(false);
			// Null entries keep whatever the reused row showed before.
			if(favs.get(position) != null){
				iconDownloader.download(favs.get(position).getClubIcon(), 
						holder.iv,
						R.drawable.loading_img,
						true);
				holder.name.setText(favs.get(position).getName());
				holder.type.setText(favs.get(position).getTipoLocal());
				// The score is divided as a float, so 1500 shows as "1.5k", while 999 stays "999".
				if(favs.get(position).getScore() >= 1000){
					float f = favs.get(position).getScore()/1000f;
					holder.score.setText(Float.toString(f)+"k");
				}else{
					holder.score.setText(Integer.toString(favs.get(position).getScore()));				
				}
				// The listener is set on each bind, so a reused row deletes the position it now
				// shows.
				holder.delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteFavourite(position);
					}
				});
			}
			return convertView;
		}

		private void deleteFavourite(final int pos){

			// The id is also kept in a field, but the request and the reply use the final copy
			// made next.
			idToDel = UserFactory.getUser().getClubsFavoritos(false).get(pos).getId();
			// Each tap keeps its own club id and client, so that deletes in flight together keep
			// their replies apart.
			final String id = idToDel;
			final RestClient rest = new RestClient(context);
			JSONObject holder = new JSONObject();
			try {
				// The body holds the user id, the session token, the installation id and the club
				// id.
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				holder.put("tokenLC", mPrefs.getString("tokenLC",null));
				holder.put("installation", Installation.id(context));
				holder.put("idLocal", id);
				// The JSON body is posted from a background thread. The club id and the reply go
				// to han with code 15.
				rest.setJSON(holder);
				new Thread() {
					public void run() {
						try {
							// DEL_FAV_OK must match the case in FavListHandler.
							rest.execute(com.ralvetia.liveclubs.utils.RestClient.RequestMethod.POST, 
									FavouritesListAdapter.this.context.getString(R.string.ip_del_fav));
							// The message carries the club id first and the raw server reply
							// second, matching the array the handler reads. A failed request only
							// logs the error, so nothing is sent to the handler.
							han.obtainMessage(HandlerMessages.DEL_FAV_OK, new String[] { id, rest.getResponse() }).sendToTarget();
						} catch (Exception e) {
							Log.e("","Excepcion al llamar al servidor para eliminar favorito",e);
						} 
					}
				}.start();
			} catch (JSONException e) {
				Log.e("","Excepcion al construir el JSON",e);
			}
		}

	}

	/**
	 * Clase para gestionar la respuesta del servidro sobre la eliminación de un favorito
	 *
	 */
	static class FavListHandler extends Handler{
		private WeakReference<LiveClubsFavouritesList> mActivity;

		FavListHandler(LiveClubsFavouritesList act){
			mActivity = new WeakReference<LiveClubsFavouritesList>(act);
		}

		public void handleMessage(Message msg){
			final LiveClubsFavouritesList activity = mActivity.get();
			// A reply after the screen was destroyed and collected has nowhere to go.
			if (activity == null) {
				return;
			}
			switch(msg.what){
			case HandlerMessages.DEL_FAV_OK: //Borrar fav
				// The club id and the server's reply
				String[] reply = (String[]) msg.obj;
				Log.d("",reply[1]);
				try {
					JSONObject res = new JSONObject(reply[1]);
					// Only a "mensaje" of "OK" removes the club. A missing field or invalid JSON
					// throws JSONException, which is logged, and the list is left unchanged.
					if(res.getString("mensaje").equals("OK")){
						// The favourite is removed by its club id string, and the adapter then
						// reads the changed list again.
						UserFactory.getUser().getFavoritos().remove(reply[0]);
						activity.adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.e("","Error al eliminar favorito",e);
				}
				break;
			}
		}
	}

}
