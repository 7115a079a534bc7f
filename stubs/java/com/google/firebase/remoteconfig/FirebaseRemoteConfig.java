package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (not served; its SDK needs Firebase's own start-up). It
 * holds the values set through setDefaultsAsync, and gives the SDK's static values for a key
 * it holds no value for.
 */
public class FirebaseRemoteConfig
{
	public static final String DEFAULT_VALUE_FOR_STRING = "";
	public static final long DEFAULT_VALUE_FOR_LONG = 0L;
	public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
	public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

	private static FirebaseRemoteConfig sInstance = null;
	private final Map<String, String> mValues = new HashMap<String, String>();

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if(sInstance == null)
			sInstance = new FirebaseRemoteConfig();
		return sInstance;
	}

	/**
	 * Replaces the values held with these.
	 */
	public synchronized void setDefaultsAsync(Map<String, Object> defaults)
	{
		mValues.clear();
		for(Map.Entry<String, Object> entry : defaults.entrySet())
			mValues.put(entry.getKey(), String.valueOf(entry.getValue()));
	}

	public synchronized String getString(String key)
	{
		String value = mValues.get(key);
		return value != null ? value : DEFAULT_VALUE_FOR_STRING;
	}

	public synchronized long getLong(String key)
	{
		try
		{
			return Long.parseLong(getString(key));
		}
		catch(NumberFormatException e)
		{
			return DEFAULT_VALUE_FOR_LONG;
		}
	}

	public synchronized double getDouble(String key)
	{
		try
		{
			return Double.parseDouble(getString(key));
		}
		catch(NumberFormatException e)
		{
			return DEFAULT_VALUE_FOR_DOUBLE;
		}
	}

	public synchronized boolean getBoolean(String key)
	{
		String value = mValues.get(key);
		return value != null ? Boolean.parseBoolean(value) || value.equals("1") : DEFAULT_VALUE_FOR_BOOLEAN;
	}
}
