package com.fyber;

import android.app.Activity;

import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.user.UserInfo;

/**
 * Stand-in for the FairBid SDK's start (an ad service; the one served version, 3.59.0, doesn't
 * fit the code). The rewarded ads are Rewarded's.
 */
public final class FairBid
{
	private static String sAppId = null;

	public static synchronized void start(String appId, Activity activity)
	{
		sAppId = appId;
	}

	public static synchronized boolean hasStarted()
	{
		return sAppId != null;
	}

	/**
	 * As in a new process: not started, no ads, no user. A test's call.
	 */
	public static synchronized void reset()
	{
		sAppId = null;
		Rewarded.reset();
		UserInfo.setUserId(null);
	}
}
