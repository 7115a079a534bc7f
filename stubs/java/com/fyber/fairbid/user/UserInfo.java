package com.fyber.fairbid.user;

/**
 * Stand-in for FairBid's UserInfo: the user id that the ads are shown to.
 */
public final class UserInfo
{
	private static String sUserId = null;

	public static synchronized void setUserId(String userId)
	{
		sUserId = userId;
	}

	public static synchronized String getUserId()
	{
		return sUserId;
	}
}
