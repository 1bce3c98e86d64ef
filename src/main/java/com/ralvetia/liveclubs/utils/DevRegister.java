/*
 * Sends the device's push registration details to the server on a background thread.
 * registerWithServer builds a JSON body from the device type, an optional registration id, the
 * session token stored in the "SESSION" preferences, the installation id and the locale language.
 * It posts that body to the URL in the ip_reg_c2dm resource and logs the status or the parsed
 * reply. Failures are only logged, and nothing is reported back to the caller.
 */
package com.ralvetia.liveclubs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvetia.liveclubs.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Registra el dispositivo (GCM) en el servidor
 *
 */
public class DevRegister {
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * The same preferences file name is used by LaunchUtils to store pending notifications.
	 */
	public static final String USER_SESSION = "SESSION";
	public static final String DEVICE_TYPE = "Android_GCM";
	private static final String TAG = "DevRegister";
	
    public static void registerWithServer(final Context context, final String deviceRegistrationID) {
    	// Network work runs on its own thread so the caller returns at once; the caller cannot
    	// learn when or whether it finished.
    	Thread thread = new Thread() {
    		@Override
    		public void run() {
    			SharedPreferences mSP = context.getSharedPreferences(USER_SESSION, 0);
    			HttpClient client = new DefaultHttpClient();
		    	HttpPost postRequest = new HttpPost(context.getString(R.string.ip_reg_c2dm));
		    	JSONObject holder = new JSONObject();
		    	try {
		    		holder.put("device", DEVICE_TYPE);
		    		// With a null id the key is left out instead of being sent as null.
		    		if (deviceRegistrationID != null) holder.put("registrationId", deviceRegistrationID);
		            // If no token is stored, getString yields null and JSONObject.put with null
		            // omits the key.
		            holder.put("tokenLC", mSP.getString("tokenLC", null));
		            holder.put("installation", Installation.id(context));
		            holder.put("language", Locale.getDefault().getLanguage());
		    		postRequest.setEntity(new StringEntity(holder.toString()));
		    		postRequest.setHeader("Accept", "application/json");
		    		postRequest.setHeader("Content-type", "application/json");
		        	HttpResponse response = client.execute(postRequest);
		        	int statusCode = response.getStatusLine().getStatusCode();
		        	// Any status other than 200, even another 2xx, is only logged, and the body is
		        	// ignored.
		        	if (statusCode != HttpStatus.SC_OK) {
		        		Log.w(TAG, "Error " + statusCode);
		        	} else {
		        		HttpEntity entity = response.getEntity();
		        		if (entity != null) {
		        			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
		        			StringBuilder builder = new StringBuilder();
		        			for (String line = null; (line = reader.readLine()) != null;) {
		        				builder.append(line).append("\n");
		        			}
		        			//Aqui imprime la respuesta del servidor
		        			String res = builder.toString();
		        			// A reply that is not a JSON object throws JSONException, which the
		        			// catch below handles.
		        			JSONObject json = new JSONObject(res);
		        			Log.d(TAG, json.toString());
		        		}
		        	}
		    	} catch (Exception e) {
		    		// The single catch covers encoding, I/O and JSON failures alike, and aborting
		    		// frees the pending request.
		    		postRequest.abort();
		    		Log.w(TAG, "Error", e);
		    	}
		    	// The client's connections are released in every case.
		    	client.getConnectionManager().shutdown();
    		}
    	};
    	thread.start();
    }

}
