package com.norrivik.facebook;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.norrivik.engine.EngineGlobals;

/**
 * The Facebook module: it starts the Facebook SDK with the app, so that the push token reaches
 * Facebook's app events (EngineInstanceIDListenerService). The lifecycle calls have nothing to do.
 */
public class FacebookBridge
{
	@SuppressWarnings("deprecation")
	public FacebookBridge()
	{
		FacebookSdk.sdkInitialize(EngineGlobals.ApplicationInstance);
	}

	public void onCreate(Activity activity)	{ }
	public void onStart(Activity activity)	{ }
	public void onResume(Activity activity)	{ }
	public void onPause(Activity activity)	{ }
	public void onStop(Activity activity)	{ }
}
