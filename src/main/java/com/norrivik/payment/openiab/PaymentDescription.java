/*
 * Keeps one store purchase together with its processing stages: purchase, verify and consume
 * times, where -1 means not yet set, plus the verify code and status and a database id. toString
 * serialises it as the purchase's original JSON with the tag fields added. The String constructor
 * reverses this by removing those fields and rebuilding a Purchase from what is left.
 */
package com.norrivik.payment.openiab;

import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class PaymentDescription
{
	public final static int RESULT_SERVER_ERROR = 1001;
	public final static int RESULT_FAILED = 1000;
	public final static int RESULT_OK = 0;
	
	public final static String APPSTORE_TAG = "appStore";
	public final static String SIGNATURE_TAG = "signature";
	public final static String PURCHASETIME_TAG = "purchaseTime";
	public final static String VERIFYTIME_TAG = "verifyTime";
	public final static String VERIFYSTATUS_TAG = "verifyStatus";
	public final static String VERIFYCODE_TAG = "verifyCode";
	public final static String CONSUMETIME_TAG = "consumeTime";
	
	private Purchase mPurchase = null;
	private long mPurchaseTime = -1L;
	private long mVerifyTime = -1L;
	private int mVerifyCode = -1;
	private String mVerifyStatus = "";
	private long mConsumeTime = -1L;
	/**
	 * Database id, set by the caller after saving; -1 until then.
	 */
	private long mInternalId = -1L;
	
	public PaymentDescription()
	{
	}
	
	/**
	 * Parses a string written by toString; missing tags fall back to -1 or "". Removing the tag
	 * fields leaves only the purchase's own JSON, which is rebuilt as an "inapp" Purchase. A
	 * payload or order id stored as the string "null" becomes null again. On any exception the
	 * error is reported, the fields read so far remain, and the purchase stays null if it was not
	 * yet built.
	 */
	public PaymentDescription(String paymentDescrString)
	{
		try{	
			JSONObject parsed = new JSONObject(paymentDescrString);
			String appStore = parsed.optString(APPSTORE_TAG);
			String signature = parsed.optString(SIGNATURE_TAG);
			mPurchaseTime = parsed.optLong(PURCHASETIME_TAG, -1);
			mVerifyTime = parsed.optLong(VERIFYTIME_TAG, -1);
			mVerifyCode = parsed.optInt(VERIFYCODE_TAG, -1);
			mVerifyStatus = parsed.optString(VERIFYSTATUS_TAG, "");
			mConsumeTime = parsed.optLong(CONSUMETIME_TAG, -1);
			
			parsed.remove(APPSTORE_TAG);
			parsed.remove(SIGNATURE_TAG);
			parsed.remove(PURCHASETIME_TAG);
			parsed.remove(VERIFYCODE_TAG);
			parsed.remove(VERIFYSTATUS_TAG);
			parsed.remove(VERIFYTIME_TAG);
			parsed.remove(CONSUMETIME_TAG);
			
			mPurchase = new Purchase("inapp", parsed.toString(), signature, appStore);
			if(mPurchase.getDeveloperPayload() != null && mPurchase.getDeveloperPayload().equals("null"))
				mPurchase.setDeveloperPayload(null);
			if(mPurchase.getOrderId() != null && mPurchase.getOrderId().equals("null"))
				mPurchase.setOrderId(null);
		} catch (Exception e) { com.norrivik.engine.Error.processException(e); }
		
	}
	
	public PaymentDescription(Purchase purchase)
	{
		mPurchase = purchase;
	}
	
	public PaymentDescription(Purchase purchase, long purchaseTime)
	{
		mPurchase = purchase;
		mPurchaseTime = purchaseTime;
	}

	
	public PaymentDescription(Purchase purchase, long purchaseTime, long verifyTime)
	{
		mPurchase = purchase;
		mPurchaseTime = purchaseTime;
		mVerifyTime = verifyTime;
	}
	
	public PaymentDescription(Purchase purchase, long purchaseTime, long verifyTime, long consumeTime)
	{
		mPurchase = purchase;
		mPurchaseTime = purchaseTime;
		mVerifyTime = verifyTime;
		mConsumeTime = consumeTime;
	}
	
	public void setPurchaseTime(long purchaseTime)
	{
		mPurchaseTime = purchaseTime;
	}
	
	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}
	
	/**
	 * Sets all three verification fields together; verificationCallback passes the current time as
	 * verifyTime.
	 */
	public void setVerifyData(int verifyCode, long verifyTime, String message)
	{
		mVerifyCode = verifyCode;
		mVerifyTime = verifyTime;
		mVerifyStatus = message;
	}
	
	public long getVerifyTime()
	{
		return mVerifyTime;	
	}
	
	public int getVerifyCode()
	{
		return mVerifyCode;	
	}
	
	public String getVerifyStatus()
	{
		return mVerifyStatus;	
	}
	
	/**
	 * purchaseProcessed writes 0 here for entitled items that are kept instead of consumed.
	 */
	public void setConsumeTime(long consumeTime)
	{
		mConsumeTime = consumeTime;
	}
	
	public long getConsumeTime()
	{
		return mConsumeTime;
	}
	
	/**
	 * Starts from the original JSON. If that is null or empty, it takes Purchase.toString from its
	 * first '{', or "{}" when there is none. Returns "" after reporting any exception, for example
	 * when the purchase is null.
	 */
	public String toString()
	{
		try
		{
			String original = mPurchase.getOriginalJson();
			if(original == null || original.isEmpty())
			{
				original = mPurchase.toString();
				int pos = original.indexOf('{');
				if(pos == -1)
					original = "{}";
				else 
					original = original.substring(pos);
			}
			
			JSONObject payDescrJson = new JSONObject(original);
			payDescrJson.put(APPSTORE_TAG, mPurchase.getAppstoreName());
			payDescrJson.put(SIGNATURE_TAG, mPurchase.getSignature());
			payDescrJson.put(PURCHASETIME_TAG, mPurchaseTime);
			payDescrJson.put(VERIFYTIME_TAG, mVerifyTime);
			payDescrJson.put(VERIFYSTATUS_TAG, mVerifyStatus);
			payDescrJson.put(VERIFYCODE_TAG, mVerifyCode);
			payDescrJson.put(CONSUMETIME_TAG, mConsumeTime);
			return payDescrJson.toString();
		}catch (Exception e) { 
			com.norrivik.engine.Error.processException("PaymentDescription", e); 
		}
		
		return "";
	}
	
	public Purchase getPurchaseObject()
	{
		return mPurchase;
	}
	
	public void setInternalId(long  id)
	{
		mInternalId = id;
	}
	
	public long getInternalId()
	{
		return mInternalId;
	}
}
