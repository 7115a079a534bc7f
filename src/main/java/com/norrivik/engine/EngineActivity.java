/*
 * Hosts the native engine's render thread. onCreate builds a GLSurfaceView with an EngineRenderer
 * and publishes this activity through a static reference, which EngineGlobals.runInGLThread reads
 * to queue work onto that thread. Activity results go to the payment system first, then to the ad
 * manager, both held by EngineApp.
 */
package com.norrivik.engine;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The game's screen: a GL surface whose thread the native engine runs on. Started by
 * ObbDownloaderActivity once the expansion file is in place.
 */
public class EngineActivity extends Activity
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
	 * newer activity created before an older one is destroyed keeps its reference.
	 */
	private static EngineActivity sInstance = null;
	private GLSurfaceView mView = null;

	public static EngineActivity getInstance()
	{
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sInstance = this;
		mView = new GLSurfaceView(this);
		mView.setRenderer(new EngineRenderer());
		setContentView(mView);
	}

	@Override
	protected void onDestroy()
	{
		if(sInstance == this)
			sInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		EngineApp app = EngineGlobals.ApplicationInstance;
		app.mPaymentSystem.onActivityResult(this, requestCode, resultCode, data);
		app.mAdManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs onCreate to have run, since mView is null until then.
	 */
	public void runOnGLThread(Runnable runnable)
	{
		mView.queueEvent(runnable);
	}
}
