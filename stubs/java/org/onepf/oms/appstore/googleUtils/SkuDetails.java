package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OpenIAB's SkuDetails (org.onepf:openiab, not served): what a store lists for one
 * SKU, read from its JSON.
 */
public class SkuDetails
{
	private final String mJson;
	private String mSku;
	private final String mPrice;
	private final String mTitle;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mJson = json;
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	public String getSku()		{ return mSku; }
	public void setSku(String sku)	{ mSku = sku; }
	public String getPrice()	{ return mPrice; }
	public String getTitle()	{ return mTitle; }
	public String getJson()		{ return mJson; }
}
