package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OpenIAB's Inventory (org.onepf:openiab, not served): the SKU details and owned
 * purchases that a store answered a query with.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public void addSkuDetails(SkuDetails details)	{ mSkuMap.put(details.getSku(), details); }
	public void addPurchase(Purchase purchase)		{ mPurchases.add(purchase); }

	public Map<String, SkuDetails> getSkuMap()		{ return mSkuMap; }
	public SkuDetails getSkuDetails(String sku)		{ return mSkuMap.get(sku); }
	public List<Purchase> getAllPurchases()			{ return mPurchases; }
}
