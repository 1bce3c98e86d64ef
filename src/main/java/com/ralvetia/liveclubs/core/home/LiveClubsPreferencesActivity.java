/*
 * Inflates the settings from XML, fills the city list from the logged user's cities, and listens
 * only to the messages check box. A change to that box starts UpdateMsgTask: the background call
 * posts the new value, and on failure the result step sets the box back and shows an error. notify
 * is called with a push type while this screen is in front, found through the static activity
 * field, and it toasts on the UI thread.
 */
package com.ralvetia.liveclubs.core.home;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.friends.ReloadFriendsTask;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. The values are kept in the default preferences under the keys the other
 * screens read: push notifications (read by the splash on its next start), messages from people
 * who are not friends (also kept by the server) and the city shown (read by the map and the data
 * load service).
 */
public class LiveClubsPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
	 * foreground.
	 */
	public static LiveClubsPreferencesActivity activity = null;
	private static final String TAG = "LiveClubsPreferences";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The user is loaded when the one in memory does not exist, so that the city list below
		// has the user's cities.
		if (!UserFactory.getUser().exists()) {
			UserFactory.load(getApplicationContext());
		}
		// The user's cities, in the order of the map's drop-down. Like the drop-down, a change only
		// stores the city shown; the user's own city (ip_update_city) is not changed here.
		ListPreference city = (ListPreference) findPreference(getString(R.string.preference_city_key));
		// Entries and values must have the same length and order, because ListPreference maps a
		// stored value to its label by index.
		city.setEntries(UserFactory.getUser().getCiudadesAsList());
		city.setEntryValues(UserFactory.getUser().getCiudadesAsValues());

		findPreference(getString(R.string.preference_msg_key)).setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
	}

	@Override
	public void onPause() {
		activity = null;
		super.onPause();
	}

	/**
	 * Only the messages setting has this listener. The new value is stored at once and sent to the
	 * server; UpdateMsgTask puts the old one back if the server does not take it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast holds because only the messages check box has this listener, and a check box's
		// new value is a Boolean.
		new UpdateMsgTask().execute((Boolean) newValue);
		return true;
	}

	/**
	 * This screen has no badges, so a push that arrives while it is in front is told with a toast
	 * of its kind: 0 promotion, 1 friend request, 2 message. As on the other screens, a friend
	 * request also reloads the friends. May be called from any thread.
	 */
	public void notify(int type) {
		// Declared final so the Runnable below can use it; each case that does not return assigns
		// it before its break.
		final int text;
		switch (type) {
		case LaunchUtils.TYPE_PROMO_NOTIFICATION:
			text = R.string.notif_toast_promo;
			break;
		case LaunchUtils.TYPE_FRIEND_NOTIFICATION:
			text = R.string.notif_toast_request;
			new ReloadFriendsTask(this, null, null).execute();
			break;
		case LaunchUtils.TYPE_MESSAGE:
			text = R.string.new_message;
			break;
		// Any other type returns with no toast and no friends reload.
		default:
			return;
		}
		// The toast must be shown on the UI thread, because notify may be called from another
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(LiveClubsPreferencesActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sends msgDesconocido with ip_update_properties. On a failure or a reply other than "OK" the
	 * check box goes back to the old value and an error toast is shown.
	 */
	private class UpdateMsgTask extends RalveTiaAsyncTask<Boolean, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes that write visible
		 * to the UI thread.
		 */
		private boolean value;

		@Override
		protected String doInBackground(Boolean... params) {
			// Exactly one Boolean is passed, from onPreferenceChange.
			value = params[0];
			String s = null;
			try {
				JSONObject holder = new JSONObject();
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				holder.put("tokenLC", getSharedPreferences("SESSION", 0).getString("tokenLC", null));
				holder.put("installation", Installation.id(LiveClubsPreferencesActivity.this));
				holder.put("msgDesconocido", value);
				RestClient rst = RestClient.RestClientFactory.getClient(LiveClubsPreferencesActivity.this);
				rst.setJSON(holder);
				// The response is read right after execute, on this same background thread.
				rst.execute(RestClient.RequestMethod.POST, getString(R.string.ip_update_properties));
				s = rst.getResponse();
			} catch (Exception e) {
				Log.e(TAG, "Error en la peticion al servidor con msgDesconocido", e);
			}
			// s stays null when anything above threw, and onPostExecute treats that as a failure.
			return s;
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				// Success needs a non-null reply whose "mensaje" is "OK". Anything else, including
				// bad JSON, falls through to the undo.
				if (s != null && new JSONObject(s).getString("mensaje").equals("OK")) {
					return;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Excepcion en el JSON de respuesta", e);
			}
			// setChecked stores the value without calling the listener again.
			CheckBoxPreference msg = (CheckBoxPreference) findPreference(getString(R.string.preference_msg_key));
			// !value is the setting from before the change, since a check box has only two states.
			msg.setChecked(!value);
			Toast.makeText(LiveClubsPreferencesActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}
}
