package org.onepf.oms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OpenIAB's Appstore (org.onepf:openiab, not served) and for the store's billing
 * service behind it (not here either). A store is known by its name, and every Appstore of one
 * name sees what the service holds for that store, under one lock. Its billing is available where the store's
 * app is installed on the device. The store answers unpaid: it lists no SKU
 * details, owns nothing and answers a purchase with the user's cancel, unless a test's own call
 * (sell, own, answerPurchases) sets otherwise.
 */
public class Appstore
{
	private static final Map<String, Shelf> sShelves = new HashMap<String, Shelf>();
	private static final Map<String, String> sStoreApps = new HashMap<String, String>();
	static
	{
		sStoreApps.put("com.google.play", "com.android.vending");
		sStoreApps.put("com.amazon.apps", "com.amazon.venezia");
		sStoreApps.put("com.samsung.apps", "com.sec.android.app.samsungapps");
	}

	private static class Shelf
	{
		final Map<String, String> sold = new LinkedHashMap<String, String>();
		final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
		int purchaseResponse = IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;
	}

	private final Context mContext;
	private final String mName;

	public Appstore(Context context, String name)
	{
		mContext = context;
		mName = name;
	}

	public String getAppstoreName()
	{
		return mName;
	}

	public boolean isBillingAvailable(String packageName)
	{
		String storeApp = sStoreApps.get(mName);
		try
		{
			return storeApp != null && mContext.getPackageManager().getPackageInfo(storeApp, 0) != null;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private Shelf shelf()
	{
		synchronized(sShelves)
		{
			Shelf shelf = sShelves.get(mName);
			if(shelf == null)
			{
				shelf = new Shelf();
				sShelves.put(mName, shelf);
			}
			return shelf;
		}
	}

	/**
	 * A test's call: the store lists this SKU with these details (the store's SKU details JSON).
	 */
	public void sell(String storeSku, String skuDetailsJson)
	{
		synchronized(sShelves)
		{
			shelf().sold.put(storeSku, skuDetailsJson);
		}
	}

	/**
	 * A test's call, and the store's own when it is paid: the user now owns the SKU.
	 */
	public Purchase own(String storeSku, String developerPayload) throws JSONException
	{
		synchronized(sShelves)
		{
			JSONObject json = new JSONObject();
			json.put("orderId", UUID.randomUUID().toString());
			json.put("productId", storeSku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", UUID.randomUUID().toString());
			String original = json.toString();
			Purchase purchase = new Purchase("inapp", original, sign(original), mName);
			shelf().owned.put(storeSku, purchase);
			return purchase;
		}
	}

	/**
	 * A test's call: the response that the store gives a purchase the user goes through with
	 * (0 pays; the user's cancel, 1, when no test has set it).
	 */
	public void answerPurchases(int response)
	{
		synchronized(sShelves)
		{
			shelf().purchaseResponse = response;
		}
	}

	/**
	 * A test's call: every store as in a new service.
	 */
	public static void reset()
	{
		synchronized(sShelves)
		{
			sShelves.clear();
		}
	}

	Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws JSONException
	{
		synchronized(sShelves)
		{
			Inventory inventory = new Inventory();
			for(String sku : skus)
			{
				String details = shelf().sold.get(sku);
				if(querySkuDetails && details != null)
					inventory.addSkuDetails(new SkuDetails(details));
			}
			for(Purchase purchase : shelf().owned.values())
				inventory.addPurchase(purchase);
			return inventory;
		}
	}

	int purchaseResponse()
	{
		synchronized(sShelves)
		{
			return shelf().purchaseResponse;
		}
	}

	Purchase owned(String storeSku)
	{
		synchronized(sShelves)
		{
			return shelf().owned.get(storeSku);
		}
	}

	/**
	 * Goes by the purchase's token, so a purchase under the app's SKU or read back from the
	 * app's own records is consumed too.
	 */
	boolean consume(Purchase purchase) throws JSONException
	{
		synchronized(sShelves)
		{
			String token = tokenOf(purchase);
			for(Iterator<Purchase> owned = shelf().owned.values().iterator(); owned.hasNext(); )
				if(tokenOf(owned.next()).equals(token))
				{
					owned.remove();
					return true;
				}
			return false;
		}
	}

	private static String tokenOf(Purchase purchase) throws JSONException
	{
		return new JSONObject(purchase.getOriginalJson()).optString("purchaseToken");
	}

	private static String sign(String json)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
