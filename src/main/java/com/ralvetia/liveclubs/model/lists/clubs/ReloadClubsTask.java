/*
 * Fetches the clubs of the city saved in preferences from the server, parses the JSON reply and
 * rebuilds the clubs cache from it, then saves the cache. The fetch and rebuild run off the UI
 * thread. Any exception is logged, returns false and leaves the cache as it was. On the UI thread
 * the listener is called whatever the outcome, so callers that reread the cache get new data only
 * after a true result.
 */
package com.ralvetia.liveclubs.model.lists.clubs;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsCache;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Asynctask encargado de recuperar la lista de locales de forma asincrona.
 */
public class ReloadClubsTask extends RalveTiaAsyncTask<Void, Void, Boolean> {
	
	private Context context;
	private OnReloadClubsFinishListener listener;
	
	public ReloadClubsTask(Context c, OnReloadClubsFinishListener _listener) {
		super();
		context = c;
		listener = _listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String idCiudad = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(context.getString(R.string.preference_city_key), "1");
			// The URL is the ip_clubs resource, then "/", then idCiudad=1&i=<installation
			// id>&t=<token> for city "1". URLEncoder writes a space as "+", and replaceAll turns
			// it into "%20", so "a b" becomes "a%20b".
			String url = new StringBuilder().append(context.getString(R.string.ip_clubs)).append("/").toString();
			url = new StringBuilder().append(url).append("idCiudad=").append(URLEncoder.encode(idCiudad, "UTF-8").replaceAll("\\+", "%20")).toString();
			url = new StringBuilder().append(url).append("&i=").append(URLEncoder.encode(Installation.id(context), "UTF-8").replaceAll("\\+", "%20")).toString();
			// The token comes from the SESSION preferences. When it is missing, encoding null
			// throws, and the catch below turns that into false.
			url = new StringBuilder().append(url).append("&t=").append(
					URLEncoder.encode(context.getSharedPreferences("SESSION", 0).getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20")).toString();
			String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
			JSONObject res = new JSONObject(output);
			LiveClubsJSONParser parser = new LiveClubsJSONParser();
			List<LiveClub> list = parser.parseClubsList(res);
			// A non-empty reply replaces the clubs cache; each club keeps its events mark and its friends
			// count. An empty or null result counts as failure.
			if (list != null && !list.isEmpty()) {
				// The old cache is kept before clearing, so the friend counts can be copied into
				// the new clubs.
				LiveClubsCache before = LiveClubsCacheFactory.getCache();
				LiveClubsCacheFactory.clearCache();
				for (LiveClub club : list) {
					// The events mark is true if the server sets it or the events cache holds this
					// club's id.
					club.setEvents(club.isEvents() || EventsCacheFactory.getCache().hasEvent(club.getId()));
					// Calls addAmigosEnClub once per friend counted in the old entry, so a count
					// of 3 gives three calls. A club absent before gets none.
					for (int i = 0; before.containsClub(club.getId()) && i < before.getClub(club.getId()).getAmigosEnClub(); i++) {
						club.addAmigosEnClub();
					}
					LiveClubsCacheFactory.getCache().addClub(club.getId(), club);
				}
				LiveClubsCacheFactory.save(context);
				return true;
			}
		} catch(Exception e) {
			// Network, JSON, encoding and missing-token errors all end here, and the method then
			// returns false.
			Log.e("RELOADING FRIENDS", "Error al obtener los amigos", e);
		}
		return false;
	}
	
	/**
	 * The success value is not read here.
	 */
	@Override
	public void onPostExecute(Boolean success) {
		// The listener may be null. It is called after a failed reload too, so that a pull ends.
		if (listener != null) {
			listener.onReloadClubsFinished();
		}
	}
	
	public interface OnReloadClubsFinishListener {
		public void onReloadClubsFinished();
	}
}
