/*
 * Handles the store's consume callback for one payment record. On success it reloads the record by
 * its internal id through DatabaseHelper, stamps the current time as the consume time and writes
 * the record back under that same id.
 */
package com.norrivik.payment.openiab;

import com.norrivik.engine.DatabaseHelper;
import com.norrivik.engine.Log;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Records the consume time on the payment record once the store reports the consume done.
 */
public class ConsumeFinishListener implements IabHelper.OnConsumeFinishedListener
{
	private final String CLASS_TAG = "[OpenIAB]";
	private final long mInternalId;
	private final DatabaseHelper mHelper;

	public ConsumeFinishListener(long internalId, DatabaseHelper helper)
	{
		mInternalId = internalId;
		mHelper = helper;
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
		if(result.isFailure())
		{
			Log.e(CLASS_TAG, "consume failed: " + result);
			return;
		}
		// When no record has this id, the consume time is stored nowhere and only a debug line is
		// logged.
		PaymentDescription description = mHelper.getPaymentDescription(mInternalId);
		if(description == null)
		{
			Log.d(CLASS_TAG, "error 1209");
			return;
		}
		description.setConsumeTime(System.currentTimeMillis());
		mHelper.savePaymentDescription(mInternalId, description);
	}
}
