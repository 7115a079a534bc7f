package com.norrivik.engine;

/**
 * The engine's log: every message goes to the Android log under the given tag.
 */
public class Log
{
	public static void d(String tag, String message)	{ android.util.Log.d(tag, message); }
	public static void e(String tag, String message)	{ android.util.Log.e(tag, message); }
	public static void w(String tag, String message)	{ android.util.Log.w(tag, message); }
	public static void v(String tag, String message)	{ android.util.Log.v(tag, message); }
}
