/*
 * Runs a chain of background HTTP requests that refresh the clubs, events and promotions for the
 * chosen city and the user's friend list, then rebuilds and saves the local caches. Each request
 * runs in its own AsyncTask, and its onPostExecute stores the parsed JSON in a holder field and
 * starts the next step. The order is clubs, events, promotions, friends, then clearSaveAndParse.
 * That last step, on a plain thread, clears the caches, parses whichever holders are set, saves
 * everything and broadcasts BROADCAST_ACTION with an "error" extra before stopping the service. A
 * request that returns no response calls loadFailed instead, which ends the chain.
 */
package com.ralvetia.liveclubs.core.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveClubsDataLoadService extends Service {

	/**
	 * Action of the broadcast sent when the chain ends; its "error" extra tells listeners whether
	 * it completed.
	 */
	public static final String BROADCAST_ACTION = "com.ralvetia.liveclubs.core.services.loaddata";

	/**
	 * One broadcast intent, created in onCreate, is reused for both the success and the failure
	 * broadcast.
	 */
	private Intent intent;
	private Handler handler;
	/**
	 * Parsed replies from each step; a step whose reply is not valid JSON leaves its field as it
	 * was.
	 */
	private JSONObject clubsHolder, eventsHolder, promosHolder, friendsHolder;
	private LiveClubsJSONParser parser;
	/**
	 * The "SESSION" preferences supply the "tokenLC" session token sent with every request.
	 */
	private SharedPreferences mPrefs;
	static final String TAG = "LiveClubsDataLoadService";

	public LiveClubsDataLoadService() {
		 this.parser = new LiveClubsJSONParser();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		intent = new Intent(BROADCAST_ACTION);
		handler = new Handler();
		mPrefs = getSharedPreferences("SESSION", MODE_PRIVATE);
	}

	/**
	 * Posted to the main-thread handler; it only starts the first step, and each later step is
	 * started by the one before it.
	 */
	private Runnable loadData = new Runnable() {
		@Override
		public void run() {
			loadClubs();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing any pending post first means several start commands that arrive before it runs
		// start the chain only once.
		handler.removeCallbacks(loadData);
		handler.post(loadData);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(loadData);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void clearSaveAndParse() {
		// Parsing and saving run on a separate thread rather than in the callback that called this
		// method.
		Thread load = new Thread(){
    		public void run(){
    			// All three caches are emptied first, so a holder that stays null leaves that
    			// cache empty before saving.
    			LiveClubsCacheFactory.clearCache();
    			EventsCacheFactory.clearCache();
    			PromosCacheFactory.clearCache();
    			// Without a valid clubs reply (clubsHolder stays null on a first load) no clubs
    			// are parsed.
    			if (clubsHolder != null)
    				parser.parseClubsCache(clubsHolder);
    			if (eventsHolder != null)
    				parser.parseEventsCache(eventsHolder);
    			if(promosHolder != null)
    				parser.parsePromsCache(promosHolder);
    			if(friendsHolder != null)
        			processFriendsList(parser.parseFriendsList(friendsHolder));
    			// The user is saved along with the three caches, which keeps the friend lists just
    			// rebuilt.
    			UserFactory.save(LiveClubsDataLoadService.this);
    			LiveClubsCacheFactory.save(LiveClubsDataLoadService.this);
                EventsCacheFactory.save(LiveClubsDataLoadService.this);
                PromosCacheFactory.save(LiveClubsDataLoadService.this);
                // A completed chain broadcasts "error" false, a failed step (loadFailed) true.
                intent.putExtra("error", false);
                sendBroadcast(intent);
                // The service stops itself once the data is saved and the broadcast is sent.
                stopSelf();
    		}
    	};
    	load.start();
	}
	
	/**
	 * A step whose request failed ends the chain: nothing is cleared or saved, the listeners get
	 * "error" true, and the service stops.
	 */
	private void loadFailed() {
		intent.putExtra("error", true);
		sendBroadcast(intent);
		stopSelf();
	}

	/**
	 * First step of the chain; the request carries the city id from the default preferences
	 * (default "1"), the installation id and the session token.
	 */
	private final void loadClubs() {
		AsyncTask<Void, Void, String> loadClubsTask = new AsyncTask<Void, Void, String>(){
			
			@Override
			protected String doInBackground(Void... params){
				String response = null;
				try {
					String loadClubsUrl = getString(R.string.ip_clubs);
					loadClubsUrl += "/";			
					loadClubsUrl += "idCiudad=" + PreferenceManager.getDefaultSharedPreferences(LiveClubsDataLoadService.this).getString(getString(R.string.preference_city_key), "1");
					loadClubsUrl += "&";
					loadClubsUrl += "i=" + Installation.id(LiveClubsDataLoadService.this);
					loadClubsUrl += "&";
					loadClubsUrl += "t=" + mPrefs.getString("tokenLC", null);
					// the session token is left out of the log
					Log.w(TAG, loadClubsUrl.substring(0, loadClubsUrl.lastIndexOf("t=") + 2));
					response = RestClient.getHttpConnection(loadClubsUrl, RestClient.RequestMethod.GET, null);
				} catch(IOException e){
					e.printStackTrace();
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(String result){
				// A null response, from an IOException or a reply other than 200, ends the chain
				// here (loadFailed).
				if(result != null){
                    Log.w(TAG, result);
					try {
						clubsHolder = new JSONObject(result);
						// A valid clubs reply moves on to events; a reply that is not valid JSON
						// skips events and promotions and goes straight to friends.
						loadEvents();
					} catch (JSONException e) {
						e.printStackTrace();
						loadFriends();
					}
				} else {
					loadFailed();
				}
			}
		};
		loadClubsTask.execute();
	}
	
	/**
	 * Second step: same query as clubs, sent to the events endpoint.
	 */
	private final void loadEvents() {
		AsyncTask<Void, Void, String> loadEventsTask = new AsyncTask<Void, Void, String>(){
			
			@Override
			protected String doInBackground(Void... params){
				String response = null;
				try {
					String loadEventsUrl = getString(R.string.ip_ev);
					loadEventsUrl += "/";
					loadEventsUrl += "idCiudad=" + PreferenceManager.getDefaultSharedPreferences(LiveClubsDataLoadService.this).getString(getString(R.string.preference_city_key), "1");
					loadEventsUrl += "&";
					loadEventsUrl += "i=" + Installation.id(LiveClubsDataLoadService.this);
					loadEventsUrl += "&";
					loadEventsUrl += "t=" + mPrefs.getString("tokenLC", null);
					// the session token is left out of the log
					Log.w(TAG, loadEventsUrl.substring(0, loadEventsUrl.lastIndexOf("t=") + 2));
					response = RestClient.getHttpConnection(loadEventsUrl, RestClient.RequestMethod.GET, null);
				} catch(IOException e){
					e.printStackTrace();
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(String result){
				if(result != null){
                    Log.w(TAG, result);
					try {
						eventsHolder = new JSONObject(result);
						// Valid JSON or not, a non-null reply always moves on to promotions.
						loadPromotions();
					} catch (JSONException e) {
						e.printStackTrace();
						loadPromotions();
					}
				} else {
					loadFailed();
				}
			}
		};
		loadEventsTask.execute();
	}

	/**
	 * Third step: same query, sent to the promotions endpoint; any non-null reply moves on to
	 * friends.
	 */
	private final void loadPromotions(){
		AsyncTask<Void, Void, String> loadPromosTask = new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params){
				String response = null;
				try {
					String loadPromosUrl = getString(R.string.ip_proms);
					loadPromosUrl += "/";
					loadPromosUrl += "idCiudad=" + PreferenceManager.getDefaultSharedPreferences(LiveClubsDataLoadService.this).getString(getString(R.string.preference_city_key), "1");
					loadPromosUrl += "&";
					loadPromosUrl += "i=" + Installation.id(LiveClubsDataLoadService.this);
					loadPromosUrl += "&";
					loadPromosUrl += "t=" + mPrefs.getString("tokenLC", null);
					// the session token is left out of the log
					Log.w(TAG, loadPromosUrl.substring(0, loadPromosUrl.lastIndexOf("t=") + 2));
					response = RestClient.getHttpConnection(loadPromosUrl, RestClient.RequestMethod.GET, null);
				} catch(IOException e){
					e.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result){
				if(result != null){
                    Log.w(TAG, result);
					try {
						promosHolder = new JSONObject(result);
						loadFriends();
					} catch (JSONException e) {
						e.printStackTrace();
						loadFriends();
					}
				} else {
					loadFailed();
				}
			}
		};
		loadPromosTask.execute();
	}
	
    /**
     * Final request: the query uses the current user's id instead of the city, and any non-null
     * reply leads to clearSaveAndParse.
     */
    private final void loadFriends(){
        
        AsyncTask<Void, Void, String> loadFriendsTask = new AsyncTask<Void, Void, String>(){
            
            @Override
            protected String doInBackground(Void... params){
                String response = null;
                try {
                    String loadFriendsUrl = getString(R.string.ip_friends);
                    loadFriendsUrl += "/";
                    loadFriendsUrl += "idUsuario=" + UserFactory.getUser().getIdLC();
                    loadFriendsUrl += "&";
                    loadFriendsUrl += "i=" + Installation.id(LiveClubsDataLoadService.this);
                    loadFriendsUrl += "&";
                    loadFriendsUrl += "t=" + mPrefs.getString("tokenLC", null);
                    // the session token is left out of the log
                    Log.w(TAG, loadFriendsUrl.substring(0, loadFriendsUrl.lastIndexOf("t=") + 2));
                    response = RestClient.getHttpConnection(loadFriendsUrl, RestClient.RequestMethod.GET, null);
                } catch(IOException e){
                    e.printStackTrace();
                }
                return response;
            }
            
            @Override
            protected void onPostExecute(String result){
                if(result != null){
                    Log.w(TAG, result);
                    try {
                        friendsHolder = new JSONObject(result);
                        clearSaveAndParse();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clearSaveAndParse();
                    }
                } else {
                    loadFailed();
                }
            }
        };
        loadFriendsTask.execute();
    }

    /**
     * Sorts the parsed users into the current user's lists by friendship state. A null or empty
     * list returns at once, so the existing lists are kept rather than cleared.
     */
    private void processFriendsList(List<LiveClubsUser> friendsList){
        if(friendsList == null || friendsList.isEmpty()) return;
        UserFactory.getUser().clearFriends();
        for(LiveClubsUser friend : friendsList){
            // State 1 is an accepted friend, 2 to 4 are pending, and any other value is rejected;
            // for example, states 1, 3 and 0 give one friend, one pending and one rejected.
            if(friend.getFriendshipState() == 1){
                UserFactory.getUser().addToFriends(friend);
            } else if(friend.getFriendshipState() == 2 || friend.getFriendshipState() == 3 || friend.getFriendshipState() == 4){
                UserFactory.getUser().addToPending(friend);
            } else {
                UserFactory.getUser().addToRejected(friend);
            }
        }
        
        // Only the accepted friends are sorted, by username ignoring case, so "ana" comes before
        // "Bruno".
        Collections.sort(UserFactory.getUser().getAddedFriends(), new Comparator<LiveClubsUser>(){
            @Override
            public int compare(LiveClubsUser lhs, LiveClubsUser rhs) {
                return lhs.getUsername().compareToIgnoreCase(rhs.getUsername());
            }
        });
        
        // Empties the caller's list once its entries are copied into the user's lists.
        friendsList.clear();
    }
	
}
