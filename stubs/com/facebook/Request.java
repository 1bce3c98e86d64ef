/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network. The signed-in account and its friends are read from the JSON file
 * stubs/com/facebook/account.json (relative to the working directory; the system property
 * facebook.account may name another file).
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {
	private static final String TAG = "Request";

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/**
	 * Answers the account, without its friends, on the main thread; null if the file cannot be read.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		// Returns nothing, unlike the SDK, which returns the RequestAsyncTask it starts. The
		// answer is read from the file instead of the network.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				try {
					JSONObject me = readAccount();
					me.remove("friends");
					user = new GraphUser(me);
				} catch (Exception e) {
					Log.e(TAG, "Cannot read the account", e);
				}
				callback.onCompleted(user, new Response());
			}
		});
	}

	/**
	 * Answers the account's friends (id and name) on the main thread; null if the file cannot be read.
	 */
	public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<GraphUser> users = null;
				try {
					JSONArray friends = readAccount().getJSONArray("friends");
					users = new ArrayList<GraphUser>();
					for (int i = 0; i < friends.length(); i++) {
						users.add(new GraphUser(friends.getJSONObject(i)));
					}
				} catch (Exception e) {
					Log.e(TAG, "Cannot read the account's friends", e);
				}
				callback.onCompleted(users, new Response());
			}
		});
	}

	private static JSONObject readAccount() throws Exception {
		String path = System.getProperty("facebook.account", "stubs/com/facebook/account.json");
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}
}
