package com.norrivik.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide state that the modules share, and the two threads the engine works with.
 */
public class EngineGlobals
{
	private static final String CLASS_TAG = "[EngineGlobals]";

	public static EngineApp ApplicationInstance = null;
	public static String PackageName = null;

	/**
	 * Runs on the engine's GL thread, which exists while an EngineActivity does; without one the
	 * call is dropped.
	 */
	public static void runInGLThread(Runnable runnable)
	{
		EngineActivity activity = EngineActivity.getInstance();
		if(activity == null)
			Log.w(CLASS_TAG, "no GL thread, call dropped");
		else
			activity.runOnGLThread(runnable);
	}

	/**
	 * Runs at once when called on the UI thread, else posts to it.
	 */
	public static void runInUIThread(Runnable runnable)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static Activity getCurrentTopActivity()
	{
		return ApplicationInstance != null ? ApplicationInstance.getCurrentTopActivity() : null;
	}

	public static EngineActivity getMainActivity()
	{
		return ApplicationInstance != null ? ApplicationInstance.getMainActivity() : null;
	}
}
