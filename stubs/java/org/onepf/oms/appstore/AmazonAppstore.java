package org.onepf.oms.appstore;

import android.content.Context;

import org.onepf.oms.Appstore;

/**
 * Stand-in for OpenIAB's Amazon store (org.onepf:openiab, not served): the store named
 * "com.amazon.apps".
 */
public class AmazonAppstore extends Appstore
{
	public AmazonAppstore(Context context)
	{
		super(context, "com.amazon.apps");
	}
}
