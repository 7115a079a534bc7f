package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games (not served; a sign-in service): a sign-in that succeeds, the
 * achievements screen's Intent, and the achievements' state (steps and unlocks) kept here, where
 * a test can read it back.
 */
public final class Games
{
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	private static boolean sSignedIn = false;
	private static final Map<String, Integer> sSteps = new HashMap<String, Integer>();
	private static final Set<String> sUnlocked = new HashSet<String>();

	public static synchronized void signIn(Activity activity)
	{
		sSignedIn = true;
	}

	public static synchronized boolean isSignedIn()
	{
		return sSignedIn;
	}

	public static Intent getAchievementsIntent()
	{
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	/**
	 * Steps only grow: a lower count than the one held leaves it.
	 */
	public static synchronized void setSteps(String achievementId, int steps)
	{
		sSteps.put(achievementId, Math.max(steps, getSteps(achievementId)));
	}

	public static synchronized int getSteps(String achievementId)
	{
		Integer steps = sSteps.get(achievementId);
		return steps != null ? steps : 0;
	}

	public static synchronized void unlock(String achievementId)
	{
		sUnlocked.add(achievementId);
	}

	public static synchronized boolean isUnlocked(String achievementId)
	{
		return sUnlocked.contains(achievementId);
	}
}
