/*
 * Sends the REGISTER intent to the Google services package with a pending intent for this app and
 * the sender id. On request it clears the stored id from C2DMPrefs; the id itself is written by
 * the receiver.
 */
package com.ralvetia.liveclubs.core.services.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Asks Google's C2DM service on the device for a registration id. The answer comes back as a
 * REGISTRATION broadcast to C2DMReceiver, which keeps the id in C2DMPrefs.
 */
public class C2DMessaging {

	/* key of the registration id in C2DMPrefs */
	static final String REGISTRATION_ID = "registration_id";
	private static final String TAG = "C2DMessaging";

	/**
	 * A device without the C2DM service only logs it; the app then gets no pushes.
	 */
	public static void register(Context context, String senderId) {
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// setPackage makes the intent go only to the services package.
			intent.setPackage("com.google.android.gsf");
			// The pending intent tells the service which app is asking.
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			intent.putExtra("sender", senderId);
			// startService returns null when no service matches the intent.
			if (context.startService(intent) == null) {
				Log.w(TAG, "No C2DM service on this device");
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "C2DM registration failed", e);
		}
	}

	/**
	 * After clearing, no id is stored until the receiver writes a new one.
	 */
	public static void clearRegistrationId(Context context) {
		C2DMPrefs.get(context).edit().remove(REGISTRATION_ID).commit();
	}
}
