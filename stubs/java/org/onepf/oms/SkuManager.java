/*
 * Keeps process-wide maps per store name, filled by mapSku, from app SKU to store SKU and back;
 * either lookup returns a name with no mapping unchanged.
 */
package org.onepf.oms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OpenIAB's SkuManager (org.onepf:openiab, not served): maps the app's SKU names to
 * each store's own SKUs and back. A name with no mapping stands for itself.
 */
public class SkuManager
{
	private static final SkuManager sInstance = new SkuManager();
	private final Map<String, Map<String, String>> mStoreSkus = new HashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> mSkus = new HashMap<String, Map<String, String>>();

	public static SkuManager getInstance()
	{
		return sInstance;
	}

	public synchronized SkuManager mapSku(String sku, String storeName, String storeSku)
	{
		mapOf(mStoreSkus, storeName).put(sku, storeSku);
		mapOf(mSkus, storeName).put(storeSku, sku);
		return this;
	}

	public synchronized String getStoreSku(String storeName, String sku)
	{
		String storeSku = mapOf(mStoreSkus, storeName).get(sku);
		return storeSku != null ? storeSku : sku;
	}

	public synchronized String getSku(String storeName, String storeSku)
	{
		String sku = mapOf(mSkus, storeName).get(storeSku);
		return sku != null ? sku : storeSku;
	}

	public synchronized List<String> getAllStoreSkus(String storeName)
	{
		return new ArrayList<String>(mapOf(mStoreSkus, storeName).values());
	}

	private static Map<String, String> mapOf(Map<String, Map<String, String>> maps, String storeName)
	{
		Map<String, String> map = maps.get(storeName);
		if(map == null)
		{
			map = new HashMap<String, String>();
			maps.put(storeName, map);
		}
		return map;
	}
}
