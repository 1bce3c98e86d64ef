package com.ralvetia.liveclubs.core.services.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class to store C2DM registration ID in the shared preferences.
 */
public final class C2DMPrefs {
	 /**
	  * Mode 0 is Context.MODE_PRIVATE, so only this app can read these preferences.
	  */
	 public static SharedPreferences get (Context ctx) { 
	        return ctx.getSharedPreferences ("C2DM_PREFS", 0);
	 }
	 
}
