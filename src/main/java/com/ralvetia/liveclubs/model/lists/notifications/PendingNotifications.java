/*
 * Holds the app's stored notifications: a list of general notifications, newest first and capped
 * at 20, and a map from a friend's id to that friend's message thread. The string constructor
 * rebuilds only the "notifications" array, parsing each element with Gson, so messages start empty
 * there. Items whose tipo is "promocion" are promotions; getRequests and removeRequest treat every
 * other item as a request. The unread-request count and readRequests, however, look only at
 * "amigo" and "amigoAceptado". Each read* method marks items and then saves the whole object
 * through LaunchUtils.saveNotifications.
 */
package com.ralvetia.liveclubs.model.lists.notifications;

import android.content.Context;

import com.google.gson.Gson;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.utils.LaunchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingNotifications {

	private List<LiveClubsNotification> notifications;
	/**
	 * Maps a friend's id to that thread; lists are kept by reference, so the conversation screen
	 * stores and keeps editing its own list here.
	 */
	private ConcurrentHashMap<String, List<LiveClubsNotification>> messages;

	private static final int NOTIFICATIONS_LIMIT = 20;

	public PendingNotifications(){
		notifications = new ArrayList<LiveClubsNotification>();
		messages = new ConcurrentHashMap<String, List<LiveClubsNotification>>();
	}

	public PendingNotifications(String save){
		notifications = new ArrayList<LiveClubsNotification>();
		messages = new ConcurrentHashMap<String, List<LiveClubsNotification>>();

		try {
			JSONObject json = new JSONObject(save);
			JSONArray notifs = json.optJSONArray("notifications");

			if (notifs != null){
				for (int i=0; i<notifs.length(); i++){
					// Each array element is turned back into its JSON text and mapped onto
					// LiveClubsNotification by Gson.
					LiveClubsNotification n = new Gson().fromJson(notifs.get(i).toString(), LiveClubsNotification.class);
					notifications.add(n);
				}
			}

		} catch (JSONException e) {
			// A malformed string keeps whatever was parsed before the error and leaves the rest
			// out.
			e.printStackTrace();
		}
	}

	public List<LiveClubsNotification> getPromoNotifications(){
		List<LiveClubsNotification> notifs = new ArrayList<LiveClubsNotification>();
		for (LiveClubsNotification nt : notifications){
			if (nt.getTipo().equals("promocion")) notifs.add(nt);
		}
		return notifs;
	}

	public List<LiveClubsNotification> getRequests(){
		List<LiveClubsNotification> requests = new ArrayList<LiveClubsNotification>();
		for (LiveClubsNotification nt : notifications){
			if (!nt.getTipo().equals("promocion")) requests.add(nt);
		}
		return requests;
	}

	// position counts only the non-promotion notifications, as in getRequests()
	public void removeRequest(int position){
		// E.g. [promo, reqA, promo, reqB] with position 1 removes reqB; a position past the last
		// request removes nothing.
		int pos = 0;
		for (LiveClubsNotification nt : notifications){
			if (nt.getTipo().equals("promocion")) continue;
			else{
				if (pos == position){
					// Returning right after the removal keeps the for-each loop from stepping on
					// in the changed list.
					notifications.remove(nt);
					return;
				} else pos++;
			}
		}
	}

	public void addNotification(LiveClubsNotification notif){
		// When full, the last (oldest) item goes before the new one enters at index 0, so with 20
		// items index 19 is dropped and the size stays 20.
		if (notifications.size() == NOTIFICATIONS_LIMIT) notifications.remove(NOTIFICATIONS_LIMIT - 1);
		notifications.add(0, notif);
	}

	public ConcurrentHashMap<String, List<LiveClubsNotification>> getMessages(){
		return messages;
	}	

	public List<LiveClubsNotification> getConversAsList(){
		// Takes the last element, the newest message, of each thread; the order follows the map's
		// iteration, not arrival.
		List<List<LiveClubsNotification>> llist = new ArrayList<List<LiveClubsNotification>>(messages.values());
		List<LiveClubsNotification> list = new ArrayList<LiveClubsNotification>();
		for (List<LiveClubsNotification> notifs : llist){
			list.add(notifs.get(notifs.size()-1));
		}
		return list;
	}
	
	public List<LiveClubsNotification> getConversation(String id){
		// Null when no thread is stored for this id.
		return messages.get(id);
	}
	
	public void removeConversation(String id){
		messages.remove(id);
	}

	public void clear(){
		notifications.clear();
		messages.clear();
	}

	public int countNotReadPromos(){
		int c = 0;
		if (notifications.isEmpty()) return c;
		else {
			for (LiveClubsNotification notif : notifications){
				if (notif.getTipo().equals("promocion") && !notif.isRead()) c++;
			}
			return c;
		}
	}

	public int countNotReadRequests(){
		int c = 0;
		if (notifications.isEmpty()) return c;
		else {
			for (LiveClubsNotification notif : notifications){
				if ((notif.getTipo().equals("amigo") || notif.getTipo().equals("amigoAceptado")) && !notif.isRead()) c++;
			}
			return c;
		}
	}

	public int countNotReadMsg(){
		int c = 0;
		if (messages.isEmpty()) return c;
		else {
			// Counts threads whose newest message is unread, not unread messages.
			for (LiveClubsNotification notif : getConversAsList()){
				if (!notif.isRead()) c++;
			}
			return c;
		}
	}


	public void readPromos(Context c){
		for (LiveClubsNotification notif : notifications){
			if (notif.getTipo().equals("promocion")) notif.setRead(true);
		}
		LaunchUtils.saveNotifications(c, this);
	}


	public void readRequests(Context c){
		for (LiveClubsNotification notif : notifications){
			if (notif.getTipo().equals("amigo") || notif.getTipo().equals("amigoAceptado")) notif.setRead(true);
		}
		LaunchUtils.saveNotifications(c, this);
	}


	public void readMsgs(Context c){
		
		// Only the newest message of each thread is marked read, which is what countNotReadMsg
		// checks.
		for (LiveClubsNotification notification : getConversAsList()) {
			notification.setRead(true);
		}
		LaunchUtils.saveNotifications(c, this);
	}	
}
