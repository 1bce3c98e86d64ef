package com.ralvetia.liveclubs.model.lists.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsEvent;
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
 * Requests the event list for the selected city from the server and puts it into the events cache.
 * The listener is called when the reload ends, also after a failure.
 */
public class ReloadEventsTask extends RalveTiaAsyncTask<Void, Void, Boolean>{

	private Context context;
	private OnReloadEventsFinishListener listener;
	
	public interface OnReloadEventsFinishListener{
		public void onReloadEventsFinished();
	}
	
	public ReloadEventsTask(Context c, OnReloadEventsFinishListener _listener) {
		context = c;
		listener = _listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String idCiudad = prefs.getString(context.getString(R.string.preference_city_key), "1");
			String url = context.getString(R.string.ip_ev)+"/";
			// URLEncoder turns spaces into '+', which is then rewritten to %20. For example, "a b"
			// becomes "a+b" and then "a%20b".
			url += "idCiudad="+URLEncoder.encode(idCiudad, "UTF-8").replaceAll("\\+","%20");
			url += "&i="+URLEncoder.encode(Installation.id(context), "UTF-8").replaceAll("\\+","%20");
			SharedPreferences mPrefs = context.getSharedPreferences("SESSION",0);
			// With no stored token, getString returns null and encoding it throws. The catch below
			// then makes the task return false.
			url += "&t="+URLEncoder.encode(mPrefs.getString("tokenLC", null),"UTF-8").replaceAll("\\+","%20");
			String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
			JSONObject res = new JSONObject(output);
			LiveClubsJSONParser parser = new LiveClubsJSONParser();
			List<LiveClubsEvent> list = parser.parseEventsList(res);
			// A non-empty reply replaces the events cache and marks their clubs, as the data load does.
			// A null or empty parsed list counts as failure, just like an exception.
			if(list != null && !list.isEmpty()){
				EventsCacheFactory.clearCache();
				parser.parseEventsCache(res);
				EventsCacheFactory.save(context);
				LiveClubsCacheFactory.save(context);
				return true;
			}
		}catch(Exception e){
			Log.e("RELOADING FRIENDS","Error al obtener los amigos",e);
		}

		return false;
	}
	
	@Override
	public void onPostExecute(Boolean success){
		// A failed reload is reported too, so that a pull ends.
		if(listener!= null){
			listener.onReloadEventsFinished();
		}
	}

}
