package com.ralvetia.liveclubs.model.api;

import android.content.Context;

import com.ralvetia.liveclubs.model.EventsCache;

/**
 * 
 * Factory class that allows to handle the configuration of the events cache.
 * 
 */
public class EventsCacheFactory {
	
	/**
	 * Single shared cache, created lazily by getCache() and dropped by clearCache().
	 */
	private static EventsCache cache;
	
	public static synchronized EventsCache getCache()
	{
		if (cache!=null)
		{
			return cache;
		}
		else
		{
			cache = new EventsCache();
			return cache;
		}
	}
	
	/**
	 * Destroy the current cache in order to create
	 * a new one next time it is required.
	 */
	public static synchronized void clearCache()
	{
		cache = null;
	}
	
	/**
	 * Saves the contents of the current cache
	 * 
	 * @param context the context used to store the cache
	 */
	public static void save(Context context)
	{
		getCache().saveEventsCache(context);
	}
	
	/**
	 * Loads the contents of the cache to memory
	 * 
	 * @param context the context used to read the cache
	 */
	public static void load(Context context)
	{
		// Replaces the shared instance with whatever the loader returns, and references taken
		// earlier keep the old object. A null result makes the next getCache() build a new cache.
		cache = getCache().loadEventsCache(context);
	}

}
