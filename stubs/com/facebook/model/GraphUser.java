/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A user as the Graph API gives it: id, name, first_name, last_name, gender, birthday
 * (MM/dd/yyyy) and email.
 */
public class GraphUser {
	private final JSONObject json;

	/**
	 * In the SDK, GraphUser is an interface.
	 */
	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
