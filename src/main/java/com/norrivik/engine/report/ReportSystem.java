package com.norrivik.engine.report;

import android.app.Activity;

import com.norrivik.engine.EngineApp;

/**
 * The report module's place in EngineApp's lifecycle. No report service is part of this build,
 * so the calls do nothing.
 */
public class ReportSystem
{
	public ReportSystem(EngineApp app)
	{
	}

	public void onCreate(Activity activity)	{ }
	public void onStart(Activity activity)	{ }
	public void onResume(Activity activity)	{ }
	public void onPause(Activity activity)	{ }
	public void onStop(Activity activity)	{ }
}
