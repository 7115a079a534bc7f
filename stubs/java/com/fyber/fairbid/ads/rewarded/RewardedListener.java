/*
 * Rewarded in these stubs never calls onClick, unlike FairBid on an ad tap.
 */
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Stand-in for FairBid's RewardedListener: what Rewarded tells about a placement.
 */
public interface RewardedListener
{
	void onShow(String placementId, ImpressionData impressionData);
	void onClick(String placementId);
	void onHide(String placementId);
	void onShowFailure(String placementId, ImpressionData impressionData);
	void onAvailable(String placementId);
	void onUnavailable(String placementId);
	void onCompletion(String placementId, boolean userRewarded);
}
