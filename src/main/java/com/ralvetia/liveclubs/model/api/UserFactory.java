package com.ralvetia.liveclubs.model.api;

import android.content.Context;

import com.ralvetia.liveclubs.model.LiveClubsUser;

/**
 * Factory class that allows to handle the configuration
 * of the current user.
 * 
 */
public class UserFactory {
	
	/**
	 * Single shared user, created lazily by getUser() and dropped by clearUser().
	 */
	private static LiveClubsUser user;
	
	public static synchronized LiveClubsUser getUser()
	{
		if (user!=null)
		{
			return user;
		}
		else
		{
			user = new LiveClubsUser(false);
			return user;
		}
	}
	
	/**
	 * Destroy the current user in order to create
	 * a new one next time it is required.
	 */
	public static synchronized void clearUser()
	{
		user = null;
	}
	
	/**
	 * Saves the user metadata
	 * 
	 * @param context the context used to store the user
	 */
	public static void save(Context context)
	{
		getUser().saveUser(context);
	}
	
	/**
	 * Loads the user metadata to memory
	 * 
	 * @param context the context used to read the user
	 */
	public static void load(Context context)
	{
		// Replaces the shared user with whatever the loader returns, and references taken earlier
		// keep the old object. A null result makes the next getUser() build a new one.
		user = getUser().loadUser(context);
	}

}
