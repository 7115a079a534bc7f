package com.fyber.fairbid.ads;

/**
 * Stand-in for FairBid's ImpressionData: what an ad's show was worth. The code reads none of it.
 */
public class ImpressionData
{
}
