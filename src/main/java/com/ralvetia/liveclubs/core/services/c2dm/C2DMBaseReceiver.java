/*
 * Dispatches C2DM broadcasts by action to four abstract callbacks that a subclass implements; any
 * other action is ignored.
 */
package com.ralvetia.liveclubs.core.services.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the C2DM broadcasts. A REGISTRATION answer goes to onError, onUnregistered or, once its
 * id is stored in C2DMPrefs, onRegistered; a RECEIVE (a push) goes to onMessage.
 */
public abstract class C2DMBaseReceiver extends BroadcastReceiver {

	/**
	 * The sender id is only needed to register (C2DMessaging.register); receiving needs none.
	 */
	public C2DMBaseReceiver(String senderId) {
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	public abstract void onMessage(Context context, Intent intent);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// An error takes precedence over the other extras, and an unregistration over a new
			// id. An answer carrying none of the three calls nothing.
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context);
			} else if (registrationId != null) {
				// The id is stored before onRegistered, so the callback can already read it from
				// the prefs; commit writes it synchronously.
				C2DMPrefs.get(context).edit().putString(C2DMessaging.REGISTRATION_ID, registrationId).commit();
				onRegistered(context, registrationId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		}
	}
}
