/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network.
 */
package com.facebook;

import android.content.Context;

public final class Settings {

	/**
	 * Publishes nothing: the stand-in has no network.
	 */
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
