/*
 * Parses SKU, order id and payload from the store's purchase JSON once, keeping the raw JSON and
 * signature unchanged; setters change only the parsed fields.
 */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OpenIAB's Purchase (org.onepf:openiab, not served): a store's purchase, its
 * fields read from the store's purchase JSON.
 */
public class Purchase
{
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mAppstoreName;
	private String mSku;
	private String mOrderId;
	private String mDeveloperPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature, String appstoreName) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mAppstoreName = appstoreName;
		mSku = json.optString("productId");
		mOrderId = json.optString("orderId");
		mDeveloperPayload = json.optString("developerPayload");
	}

	public String getSku()							{ return mSku; }
	public void setSku(String sku)					{ mSku = sku; }
	public String getOrderId()						{ return mOrderId; }
	public void setOrderId(String orderId)			{ mOrderId = orderId; }
	public String getDeveloperPayload()				{ return mDeveloperPayload; }
	public void setDeveloperPayload(String payload)	{ mDeveloperPayload = payload; }
	public String getOriginalJson()					{ return mOriginalJson; }
	public String getSignature()					{ return mSignature; }
	public String getAppstoreName()					{ return mAppstoreName; }

	@Override
	public String toString()
	{
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
