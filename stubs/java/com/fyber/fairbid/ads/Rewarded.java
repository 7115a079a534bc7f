package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for FairBid's rewarded ads (an ad service). A request fills from the ads that the
 * network has, none unless a test's call gives some, and its answer comes after the network's
 * load time. The listener hears the answers on the main thread in the SDK's order: onAvailable or onUnavailable after a request; onShow, onCompletion,
 * onHide after a show; onShowFailure when nothing is there to show.
 */
public final class Rewarded
{
	private static RewardedListener sListener = null;
	private static final Set<String> sReady = new HashSet<String>();
	private static int sAdsInNetwork = 0;
	private static boolean sWatchedToEnd = true;
	private static final long LOAD_TIME_MS = 500;

	public static synchronized void setRewardedListener(RewardedListener listener)
	{
		sListener = listener;
	}

	public static synchronized void request(final String placementId)
	{
		if(!sReady.contains(placementId) && sAdsInNetwork > 0)
		{
			sAdsInNetwork--;
			sReady.add(placementId);
		}
		final boolean available = sReady.contains(placementId);
		post(LOAD_TIME_MS, new Runnable()
		{
			public void run()
			{
				if(available)
					sListener.onAvailable(placementId);
				else
					sListener.onUnavailable(placementId);
			}
		});
	}

	public static synchronized boolean isAvailable(String placementId)
	{
		return sReady.contains(placementId);
	}

	public static synchronized void show(final String placementId, Activity activity)
	{
		final boolean shown = sReady.remove(placementId);
		final boolean completed = sWatchedToEnd;
		post(0, new Runnable()
		{
			public void run()
			{
				if(!shown)
				{
					sListener.onShowFailure(placementId, null);
					return;
				}
				sListener.onShow(placementId, new ImpressionData());
				sListener.onCompletion(placementId, completed);
				sListener.onHide(placementId);
			}
		});
	}

	private static void post(long delayMs, final Runnable answer)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				if(sListener != null)
					answer.run();
			}
		}, delayMs);
	}

	/**
	 * A test's call: the network has this many ads for the coming requests.
	 */
	public static synchronized void setAdsInNetwork(int ads)
	{
		sAdsInNetwork = ads;
	}

	/**
	 * A test's call: whether the viewer watches a shown video to its end.
	 */
	public static synchronized void setWatchedToEnd(boolean watchedToEnd)
	{
		sWatchedToEnd = watchedToEnd;
	}

	public static synchronized void reset()
	{
		sListener = null;
		sReady.clear();
		sAdsInNetwork = 0;
		sWatchedToEnd = true;
	}
}
