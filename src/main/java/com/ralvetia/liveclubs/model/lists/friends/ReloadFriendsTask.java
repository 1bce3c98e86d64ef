/*
 * Fetches the user's friend list from the server and sorts each returned user into the shared
 * user's friends, pending or rejected set. The optional start listener runs before the background
 * work and the finish listener runs after it. doInBackground builds a GET URL from the user id,
 * installation id and session token, parses the JSON reply, and replaces the stored lists only
 * when it gets at least one entry.
 */
package com.ralvetia.liveclubs.model.lists.friends;

import android.content.Context;
import android.util.Log;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.LiveClubsUser.FriendshipState;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class ReloadFriendsTask extends RalveTiaAsyncTask<Void, Void, Boolean> {
	private Context context;
	private OnReloadFriendsStartListener stListener;
	private OnReloadFriendsFinishListener fnListener;
	
	public ReloadFriendsTask(Context c, 
			OnReloadFriendsStartListener _stListener, OnReloadFriendsFinishListener _fnListener) {
		context = c;
		stListener = _stListener;
		fnListener = _fnListener;
	}
	
	@Override
	protected void onPreExecute() {
		if (stListener != null) {
			stListener.onReloadFriendsStarted();
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Each value is URL-encoded as UTF-8 and then has "+" replaced by "%20", because
			// URLEncoder writes spaces as "+"; "a b" becomes "a+b" and then "a%20b". A missing
			// "tokenLC" makes encode throw, and the catch below turns that into false.
			String url = context.getString(R.string.ip_friends)+"/";

			url += "idUsuario="+URLEncoder.encode(UserFactory.getUser().getIdLC(), "UTF-8").replaceAll("\\+", "%20");
			url += "&i="+URLEncoder.encode(Installation.id(context), "UTF-8").replaceAll("\\+", "%20");
			url += "&t="+URLEncoder.encode(context
					.getSharedPreferences("SESSION", 0).getString("tokenLC", null), "UTF-8")
					.replaceAll("\\+", "%20");
			
			String output = RestClient.getHttpConnection(url,RestClient.RequestMethod.GET,null);
			JSONObject res = new JSONObject(output);
			LiveClubsJSONParser parser = new LiveClubsJSONParser();
			List<LiveClubsUser> list = parser.parseFriendsList(res);
			
			// A null or empty list leaves the stored friends untouched and returns false. Only a
			// non-empty reply clears the lists and refills them.
			if(list != null && !list.isEmpty()){
				LiveClubsUser friend;
				
				UserFactory.getUser().clearFriends();
				
				for(int i = 0, outOf = list.size(); i < outOf; ++i) {
					friend = list.get(i);

					// REJECT_BY_FRIEND is grouped with the two pending states, and any state not
					// listed goes to rejected.
					switch(friend.getFriendshipState()){
					case FriendshipState.ALREADY_FRIENDS:
						UserFactory.getUser().addToFriends(friend);
						break;
					case FriendshipState.PENDING_FRIEND_RESPONSE:
					case FriendshipState.PENDING_USER_RESPONSE:
					case FriendshipState.REJECT_BY_FRIEND:
						UserFactory.getUser().addToPending(friend);
						break;
					default:
						UserFactory.getUser().addToRejected(friend);
					}
				}
				
				return true;
			}
		} catch(Exception e) {
			Log.e("RELOADING FRIENDS", "Error al obtener los amigos", e);
		}
		
		return false;
	}

	@Override
	public void onPostExecute(Boolean success) {
		// The finish listener runs after a failure too, so that a pull ends and the tabs unlock.
		if (fnListener != null) {
			fnListener.onReloadFriendsFinished();
		}
	}
	
	public interface OnReloadFriendsStartListener {
		public void onReloadFriendsStarted();
	}
	
	public interface OnReloadFriendsFinishListener {
		public void onReloadFriendsFinished();
	}
}
