package org.onepf.oms.util;

/**
 * Stand-in for OpenIAB's Logger (org.onepf:openiab, not served): whether OpenIAB writes its own
 * log lines.
 */
public class Logger
{
	private static boolean sLoggable = false;

	public static void setLoggable(boolean loggable)
	{
		sLoggable = loggable;
	}

	public static void d(String message)
	{
		if(sLoggable)
			android.util.Log.d("OpenIAB", message);
	}
}
