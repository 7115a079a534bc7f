package com.norrivik.engine;

/**
 * Logs a caught exception with its stack trace; the caller goes on.
 */
public class Error
{
	private static final String CLASS_TAG = "[Error]";

	public static void processException(Exception e)
	{
		processException("", e);
	}

	public static void processException(String where, Exception e)
	{
		android.util.Log.e(CLASS_TAG, where, e);
	}
}
