package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for OpenIAB's OpenIabHelper (org.onepf:openiab, not served). Setup connects to the
 * store that the options name: the first preferred store, else the first store with a key, whose
 * billing is available. Answers reach the listeners on the main thread. A purchase opens the
 * store's buy screen for a result; when it returns, handleActivityResult takes the store's
 * answer.
 */
public class OpenIabHelper
{
	public static final String ACTION_BUY = "org.onepf.oms.BUY";
	public static final String EXTRA_SKU = "sku";

	private final Context mContext;
	private final Options mOptions;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mSetupState = -1;
	private Appstore mAppstore = null;

	private int mPurchaseRequestCode;
	private String mPurchaseSku;
	private String mPurchasePayload;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener = null;

	public OpenIabHelper(Context context, Options options)
	{
		mContext = context.getApplicationContext();
		mOptions = options;
	}

	/**
	 * -1 before setup, 0 once connected, 1 when no store could be, 2 once disposed.
	 */
	public int getSetupState()
	{
		return mSetupState;
	}

	public String getConnectedAppstoreName()
	{
		return mAppstore != null ? mAppstore.getAppstoreName() : null;
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener)
	{
		List<String> names = new ArrayList<String>(mOptions.preferredStoreNames);
		names.addAll(mOptions.storeKeys.keySet());
		for(String name : names)
		{
			if(!mOptions.availableStoreNames.isEmpty() && !mOptions.availableStoreNames.contains(name))
				continue;
			Appstore store = mOptions.storeOf(mContext, name);
			if(store.isBillingAvailable(mContext.getPackageName()))
			{
				mAppstore = store;
				break;
			}
		}
		mSetupState = mAppstore != null ? 0 : 1;
		Logger.d("setup: " + getConnectedAppstoreName());
		answer(new Runnable()
		{
			public void run()
			{
				if(mAppstore != null)
					listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful, store " + mAppstore.getAppstoreName()));
				else
					listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store with billing available"));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final IabHelper.QueryInventoryFinishedListener listener)
	{
		try
		{
			Inventory storeInventory = mAppstore.queryInventory(querySkuDetails, moreSkus);
			final Inventory inventory = new Inventory();
			for(SkuDetails details : storeInventory.getSkuMap().values())
			{
				details.setSku(SkuManager.getInstance().getSku(getConnectedAppstoreName(), details.getSku()));
				inventory.addSkuDetails(details);
			}
			for(Purchase purchase : storeInventory.getAllPurchases())
				inventory.addPurchase(forApp(purchase));
			answer(new Runnable()
			{
				public void run()
				{
					listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inventory);
				}
			});
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData)
	{
		mPurchaseSku = SkuManager.getInstance().getStoreSku(getConnectedAppstoreName(), sku);
		mPurchasePayload = extraData;
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		activity.startActivityForResult(new Intent(ACTION_BUY).putExtra(EXTRA_SKU, mPurchaseSku), requestCode);
	}

	/**
	 * Takes the result of the store's buy screen. The user's cancel there ends the purchase; else
	 * the store answers it. Returns false for a result that is no purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mPurchaseListener == null || requestCode != mPurchaseRequestCode)
			return false;
		IabHelper.OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		int response = resultCode == Activity.RESULT_OK ? mAppstore.purchaseResponse() : IabHelper.IABHELPER_USER_CANCELLED;
		Purchase owned = mAppstore.owned(mPurchaseSku);
		Purchase purchase = null;
		try
		{
			if(owned != null && (response == IabHelper.BILLING_RESPONSE_RESULT_OK || response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED))
			{
				response = IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
				purchase = forApp(owned);
			}
			else if(response == IabHelper.BILLING_RESPONSE_RESULT_OK)
				purchase = forApp(mAppstore.own(mPurchaseSku, mPurchasePayload));
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + mPurchaseSku), purchase);
		return true;
	}

	/**
	 * The store's purchase as the app is handed it: a copy under the app's SKU. Calls to the
	 * store map the other way, and a consume goes by the purchase's token.
	 */
	private Purchase forApp(Purchase storePurchase) throws JSONException
	{
		Purchase purchase = new Purchase("inapp", storePurchase.getOriginalJson(), storePurchase.getSignature(), storePurchase.getAppstoreName());
		purchase.setSku(SkuManager.getInstance().getSku(getConnectedAppstoreName(), purchase.getSku()));
		return purchase;
	}

	public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener)
	{
		final boolean consumed;
		try
		{
			consumed = mAppstore.consume(purchase);
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
		answer(new Runnable()
		{
			public void run()
			{
				if(consumed)
					listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
				else
					listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku()));
			}
		});
	}

	public void dispose()
	{
		mSetupState = 2;
		mAppstore = null;
		mPurchaseListener = null;
	}

	private void answer(Runnable runnable)
	{
		mHandler.post(runnable);
	}

	/**
	 * What the app asks of the helper: store keys and the stores it may connect to.
	 */
	public static class Options
	{
		final Map<String, String> storeKeys = new LinkedHashMap<String, String>();
		final Set<String> preferredStoreNames = new LinkedHashSet<String>();
		final Set<String> availableStoreNames = new LinkedHashSet<String>();
		final List<Appstore> availableStores = new ArrayList<Appstore>();

		Appstore storeOf(Context context, String name)
		{
			for(Appstore store : availableStores)
				if(store.getAppstoreName().equals(name))
					return store;
			return new Appstore(context, name);
		}

		public static class Builder
		{
			private final Options mOptions = new Options();

			public Builder addStoreKey(String storeName, String publicKey)
			{
				mOptions.storeKeys.put(storeName, publicKey);
				return this;
			}

			/**
			 * The real helper can check each store's inventory while it searches; this one
			 * chooses by name alone, so the flag changes nothing.
			 */
			public Builder setCheckInventory(boolean checkInventory)
			{
				return this;
			}

			/**
			 * Likewise: the order here is always preferred stores, then stores with keys.
			 */
			public Builder setStoreSearchStrategy(int storeSearchStrategy)
			{
				return this;
			}

			public Builder addPreferredStoreName(String... storeNames)
			{
				for(String name : storeNames)
					mOptions.preferredStoreNames.add(name);
				return this;
			}

			public Builder addAvailableStoreNames(String... storeNames)
			{
				for(String name : storeNames)
					mOptions.availableStoreNames.add(name);
				return this;
			}

			public Builder addAvailableStores(List<Appstore> stores)
			{
				mOptions.availableStores.addAll(stores);
				return this;
			}

			public Options build()
			{
				return mOptions;
			}
		}
	}
}
