package com.ralvetia.liveclubs.model.lists.proms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsPromo;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * Class is the implementation to try to reload the promotions
 *
 */

public class ReloadPromsTask extends RalveTiaAsyncTask<Void, Void, Boolean>{

	/**
	 * Called when the reload ends, also after a failure.
	 */
	public static interface OnReloadPromsFinishListener {
		void onReloadPromsFinished();
	}

	private Context context;
	private OnReloadPromsFinishListener listener;

	public ReloadPromsTask(Context c, OnReloadPromsFinishListener _listener) {
		this.context = c;
		this.listener = _listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		boolean res = false;
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			String idCiudad = prefs.getString(context.getString(R.string.preference_city_key), "1");
			
			String url = this.context.getString(R.string.ip_proms) + "/";
			// URLEncoder encodes a space as '+'; it is rewritten to %20, so "a b" becomes "a%20b".
			url += "idCiudad=" + URLEncoder.encode(idCiudad, "UTF-8").replaceAll("\\+", "%20");
			url += "&i="+ URLEncoder.encode(Installation.id(this.context), "UTF-8").replaceAll("\\+", "%20");
			// With no stored token, encode throws on null; the catch below then reports failure.
			url += "&t="+ URLEncoder.encode(this.context.getSharedPreferences("SESSION", 0).getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20");

			String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);

			JSONObject reply = new JSONObject(output);

			LiveClubsJSONParser parser = new LiveClubsJSONParser();

			List<LiveClubsPromo> list = parser.parsePromsList(reply);

			// A non-empty reply replaces the promotions cache. An empty or null list counts as
			// failure, the same as an exception.
			if (list != null && !list.isEmpty()) {
				PromosCacheFactory.clearCache();
				parser.parsePromsCache(reply);
				PromosCacheFactory.save(context);
				res = true;
			}

		} catch (Exception e) {
			Log.e("RELOADING FRIENDS", "Error al obtener los amigos", e);
		}
		
		return res;
	}

	@Override
	public void onPostExecute(Boolean success) {
		// doInBackground always returns true or false, never null, so unboxing here does not
		// throw.
		// A failed reload is reported too, so that a pull ends.
		if (listener != null) {
			listener.onReloadPromsFinished();
		}
	}
}
