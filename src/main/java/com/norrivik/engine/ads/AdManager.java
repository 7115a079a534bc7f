package com.norrivik.engine.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A rewarded-video ad network as the engine sees it. EngineApp forwards EngineActivity's
 * lifecycle to it; the engine calls the rest.
 */
public interface AdManager
{
	void onCreate(Context context);
	void onStart(Activity activity);
	void onResume(Context context);
	void onPause(Context context);
	void onDestroy(Context context);
	void onActivityResult(int requestCode, int resultCode, Intent data);

	void loadAd();
	void showAd();
	void showAdWithPreload();
	boolean isAvailable();
	boolean isLoading();
	void updateUserInformation(String userInformation);
}
