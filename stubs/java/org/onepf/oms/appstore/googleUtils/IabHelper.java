/*
 * Holds the response codes and listener interfaces through which OpenIabHelper delivers its
 * answers.
 */
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's IabHelper (org.onepf:openiab, not served): the response codes and the
 * listeners that OpenIabHelper answers.
 */
public interface IabHelper
{
	int BILLING_RESPONSE_RESULT_OK = 0;
	int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	int IABHELPER_USER_CANCELLED = -1005;

	interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
