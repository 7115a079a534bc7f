package com.norrivik.googleplay;

import android.app.Activity;

import com.google.android.gms.games.Games;
import com.norrivik.engine.Log;

/**
 * Google Play Games: signs the player in while EngineActivity is on screen, shows the
 * achievements screen and reports achievement progress.
 */
public class GooglePlayServicesClient
{
	private static final String CLASS_TAG = "[GooglePlayServicesClient]";
	private static final int RC_ACHIEVEMENTS = 9003;

	public void onStart(Activity activity)
	{
		signIn(activity);
	}

	public void onResume(Activity activity)
	{
		signIn(activity);
	}

	private void signIn(Activity activity)
	{
		if(!Games.isSignedIn())
			Games.signIn(activity);
	}

	public void showAchievementsUI(Activity activity)
	{
		if(!Games.isSignedIn())
		{
			Log.w(CLASS_TAG, "not signed in, no achievements screen");
			return;
		}
		activity.startActivityForResult(Games.getAchievementsIntent(), RC_ACHIEVEMENTS);
	}

	/**
	 * progress is a percentage: 100 or more unlocks the achievement, less sets its steps.
	 */
	public void updateAchievementProgress(Activity activity, String achievementId, float progress)
	{
		if(!Games.isSignedIn())
		{
			Log.w(CLASS_TAG, "not signed in, progress of " + achievementId + " not sent");
			return;
		}
		if(progress >= 100)
			Games.unlock(achievementId);
		else
			Games.setSteps(achievementId, (int) progress);
	}
}
