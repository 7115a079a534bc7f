/*
 * Connects the engine's in-app purchases to OpenIAB. onCreate reads store keys and item-to-SKU
 * mappings from the raw stores XML into an options builder and SkuManager. onStart builds the
 * helper and starts setup, and on success a timer runs an inventory query 15 seconds later. tryBuy
 * launches a purchase whose listener saves a PaymentDescription and posts a native engine callback
 * to the GL thread. The inventory query sends prices for every SKU, then matches store purchases
 * against stored records to re-send them for verification or to consume them. onCreate must run
 * before onStart, because the helper is built from what it registers.
 */
package com.norrivik.payment.openiab;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.norrivik.engine.DatabaseHelper;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;
import com.norrivik.engine.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.onepf.oms.Appstore;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpenIABPaymentSystem 
{
	/**
	 * Request code passed to launchPurchaseFlow; the helper matches it against the requestCode
	 * later given to onActivityResult.
	 */
	final static int RC_REQUEST = 10001;
	
	/**
	 * Character set for the 16-character random developer payload built in tryBuy.
	 */
	private final String ALPHABET = "!#$&()*+-=.0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM?";
	private final String CLASS_TAG = "[OpenIAB]";
	/**
	 * Child tag names used under both <keys> and <purchases>; mHelperMapping turns each into the
	 * OpenIAB store name.
	 */
	private final String GOOGLE_XML_NAME = "google";
	private final String AMAZON_XML_NAME = "amazon";
	private final String SAMSUNG_APP_XML_NAME = "samsungapp";
	
	/**
	 * Created in onStart and null until then, so onActivityResult, tryBuy and purchaseProcessed
	 * expect onStart to have run.
	 */
	private OpenIabHelper mHelper;
	/**
	 * Filled with store keys by onCreate, then completed with search options and built into the
	 * helper by onStart.
	 */
	private OpenIabHelper.Options.Builder mOptionBuilder = new OpenIabHelper.Options.Builder();
	private Map<String, String> mHelperMapping = new HashMap<String, String>();
	/**
	 * Keyed by OpenIAB store name; holds the engine item names flagged isEntitled="1", which
	 * purchaseProcessed records instead of consuming.
	 */
	private Map<String, List<String> > mEntitledSku = new HashMap<String, List<String> >();
	/**
	 * Holds the delayed inventory query scheduled after a successful setup; onDestroy cancels it.
	 */
	private Timer mOpenIABTimer = null;

	
	/**
	 * Only these three XML store tags are recognised; both parsers log any other tag and do not
	 * register it.
	 */
	public OpenIABPaymentSystem()
	{
		
		mHelperMapping.put(GOOGLE_XML_NAME, "com.google.play");
		mHelperMapping.put(AMAZON_XML_NAME, "com.amazon.apps");
		mHelperMapping.put(SAMSUNG_APP_XML_NAME, "com.samsung.apps");
	}
	
	/**
	 * Expects the parser to be positioned on <keys> and reads events up to the matching </keys>.
	 * Each child start tag names a store, and its key attribute is registered under the mapped
	 * name, so <google key="K"/> becomes addStoreKey("com.google.play", "K"). A missing or empty
	 * key, or an unknown store tag, is logged and skipped.
	 */
	private void parseStoresKey(XmlPullParser xmlData) throws XmlPullParserException, java.io.IOException
	{
		int eventType;
        //---go over tags in <keys>---
		while ( ! ((eventType=xmlData.next()) == XmlPullParser.END_TAG && xmlData.getName().equals("keys")) )
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String storeName = xmlData.getName();
				String keyData = xmlData.getAttributeValue(null, "key");
				if(keyData == null || keyData.isEmpty())
					Log.e(CLASS_TAG, String.format("RSA for store %s key is null or empty", storeName));
				else
				{	
					String helperKey = mHelperMapping.get(storeName);
					if(helperKey == null)
						Log.e(CLASS_TAG, String.format("No constant name for store id %s", storeName));
					else
					{	
						mOptionBuilder.addStoreKey(helperKey, keyData);
						Log.d(CLASS_TAG, String.format("Key for store %s successfully added", storeName));
					}
				}
			}
		}
	}
	
	/**
	 * Expects the parser to be positioned on <purchases>. Each child is a store tag. Every child
	 * element of a store tag maps its name attribute to its billingCode for that store in
	 * SkuManager. With isEntitled="1", the name is also added to that store's entitled list. For
	 * an unknown store tag, the continue skips its inner loop, so its children reach this outer
	 * loop and are looked up as store tags themselves.
	 */
	private void parsePurchases(XmlPullParser xmlData) throws XmlPullParserException, java.io.IOException
	{
		int eventType;
        //---go over tags in <purchases>---
		SkuManager mgr = SkuManager.getInstance();
		while ( ! ((eventType=xmlData.next()) == XmlPullParser.END_TAG && xmlData.getName().equals("purchases")) )
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String storeName = xmlData.getName();
				String storeKey = mHelperMapping.get(storeName);
				// The list is put into the map before its children are read, so items added below
				// are visible through mEntitledSku; an unknown store puts its empty list under a
				// null key.
				List<String> entitledSku = new ArrayList<String>();
				mEntitledSku.put(storeKey, entitledSku);
				if(storeKey == null)
				{	
					Log.e(CLASS_TAG, String.format("No constant name for store id %s", storeName));
					continue;
				}
				// The inner loop runs until the end tag of this store. getName returns null for
				// text events, hence the null check before the comparison.
				eventType = xmlData.next();
				String tagName = xmlData.getName();
				while ( ! (eventType == XmlPullParser.END_TAG && tagName != null && tagName.equals(storeName)) )
				{	
					if(eventType == XmlPullParser.START_TAG)
					{	
						String itemName = xmlData.getAttributeValue(null, "name");
						String billingCode = xmlData.getAttributeValue(null, "billingCode");
						mgr.mapSku(itemName, storeKey, billingCode);
						Log.d(CLASS_TAG, String.format("Payment %s successfully registered for store %s", itemName, storeName));
						String isEntitledStr = xmlData.getAttributeValue(null,"isEntitled");
						// Only the exact string "1" marks an item as entitled; any other value or
						// a missing attribute leaves it consumable.
						if(isEntitledStr!= null && isEntitledStr.equals("1"))
							entitledSku.add(itemName);
					}
					eventType = xmlData.next();
					tagName = xmlData.getName();
				}
			}
		}
	}
	
	/**
	 * Reads the stores resource and hands each <keys> or <purchases> start tag to its parser,
	 * which returns on that element's end tag. Any XML or IO error is logged and stops reading,
	 * keeping whatever was registered before the failure.
	 */
	public void onCreate(Context context)
	{
		InputStream is = context.getResources().openRawResource(R.raw.stores);
		XmlPullParser xml = Xml.newPullParser();
		
		try {
			xml.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xml.setInput(is, null);
			int eventType = xml.next();
			String tagName;

	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            if(eventType == XmlPullParser.START_TAG) 
	            {
	            	tagName = xml.getName();
		            if(tagName.equals("keys"))
		            	parseStoresKey(xml);
		            else if(tagName.equals("purchases"))
		            	parsePurchases(xml);
	            }
	            eventType = xml.next();
	        }
		} catch (XmlPullParserException | IOException e) 
		{
			Log.e(CLASS_TAG, e.toString());
		}
	}

	
	public void onDestroy(Context context)
	{
		// mHelper exists only once onStart has run. Cancelling the timer stops the delayed
		// inventory query from running against a disposed helper.
		if(mHelper != null)
			mHelper.dispose();
		if(mOpenIABTimer != null)
		{
			mOpenIABTimer.cancel();
			mOpenIABTimer = null;
		}
	}
	
	public void onStart(Context context)
	{
		// A new helper is built only when none exists or the current one's setup state is not 0,
		// the state isAvailable treats as ready.
		if(mHelper == null || mHelper.getSetupState() != 0)
		{
			Logger.setLoggable(false);
			mOptionBuilder.setCheckInventory(true);
			// Search strategy 2 is the default; the Amazon branch below replaces it with 1.
			mOptionBuilder.setStoreSearchStrategy(2);
			try{
				// When this resource string is "1", Amazon becomes the preferred and only
				// available store, through an AmazonAppstore whose billing check always returns
				// true. Any exception here, such as a missing resource, is reported, and setup
				// continues with the options set so far.
				if(context.getResources().getString(R.string.amazon_game_circle_enabled).equals("1"))
				{
					mOptionBuilder.setStoreSearchStrategy(1);
					ArrayList<Appstore> list = new ArrayList<Appstore>();
					list.add(new AmazonAppstore(context){
						@Override
						public boolean isBillingAvailable(String packageName) {
							return true;
						}
					});
					mOptionBuilder.addPreferredStoreName("com.amazon.apps");
					mOptionBuilder.addAvailableStoreNames("com.amazon.apps");
					mOptionBuilder.addAvailableStores(list);
				}
			}
			catch(Exception e){
				com.norrivik.engine.Error.processException("enableGameCircle", e);
			}
			mHelper = new OpenIabHelper(context, mOptionBuilder.build());

			// The setup result arrives through this listener. Only on success is the delayed
			// inventory query scheduled and the connected store logged.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.e(CLASS_TAG, "Error during in-app system startup");
						Log.e(CLASS_TAG, result.toString());
					} else {
						// Query item prices and owned purchases after a 15 second delay.
						mOpenIABTimer = new Timer("OpenIAB");
						mOpenIABTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Asks for details of every SKU that parsePurchases mapped for the
								// connected store, with purchases included.
								mHelper.queryInventoryAsync(true, SkuManager.getInstance().getAllStoreSkus(mHelper.getConnectedAppstoreName()),
										new IabHelper.QueryInventoryFinishedListener() {

											@Override
											public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
												if (result.isFailure()) {
													Log.e("", "Failed to load inventory" + result);
													return;
												}

												// The SKUs are copied into a list and the per-SKU
												// work is posted to the GL thread, where the other
												// native callbacks are also run.
												Map<String, SkuDetails> skuMap = inventory.getSkuMap();
												final List<String> allSkus = new ArrayList<String>(skuMap.keySet());

												EngineGlobals.runInGLThread(new Runnable() {
													@Override
													public void run() {
														for (String sku : allSkus) {
															SkuDetails skuDetails = inventory.getSkuDetails(sku);
															double price_amount = 0;
															String price_currency = "USD";
															// Turns the store SKU back into the engine item name
															// passed to updateSkuDetails.
															String skuName = SkuManager.getInstance().getSku(mHelper.getConnectedAppstoreName(), sku);
															try {
																JSONObject jsonObject = new JSONObject(skuDetails.getJson());
																price_currency = jsonObject.optString("price_currency_code");
																// The amount is given in micros, so "1990000"
																// becomes 1.99. If anything throws, the amount stays
																// 0. The currency stays "USD" only when the JSON
																// itself failed to parse; a missing currency code
																// has already become "".
																price_amount = Double.parseDouble(jsonObject.optString("price_amount_micros")) / 1000000.0;

																Log.d(CLASS_TAG, String.format("price and currency for item %s : %f %s", skuName, price_amount, price_currency));
															} catch (Exception e) {
																Log.e(CLASS_TAG, "error when retreaving price and currency from SkuDetails");
															}
															updateSkuDetails(skuName, skuDetails.getPrice(), skuDetails.getTitle(), price_currency, price_amount);
														}
													}
												});


												Log.d(CLASS_TAG, "Query inventory was successful.");
												List<Purchase> purchases = inventory.getAllPurchases();
												checkForVerify(purchases);
												checkForConsume(purchases);
											}
										});
							}
						}, 15 * 1000);

						Log.d(CLASS_TAG, "In-app system successfully started");
						Log.d(CLASS_TAG, String.format("Connected store: %s", mHelper.getConnectedAppstoreName()));
					}
				}
				});
			}
	}

	
	public void onStop(Context context)
	{

	}
	
	public void onPause(Context context)
	{
		
	}
	
	public void onResume( Context context )
	{
		
	}
	
	/**
	 * Forwards the activity result so the helper can finish a flow launched with RC_REQUEST; this
	 * needs the helper from onStart.
	 */
	public void onActivityResult (Context context, int requestCode, int resultCode, Intent data)
	{
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * Launches the purchase flow for name with a fresh random payload, or returns without any
	 * callback when setup is not in state 0. The listener saves a record for success and
	 * already-owned results and posts one native callback per result to the GL thread. mult is
	 * truncated to an int for onPurchase.
	 */
	public void tryBuy (final String name, final float mult )
	{	
		String payload = "";
		int max = ALPHABET.length() - 1;
		Random random = new SecureRandom();
		for(int i = 0; i < 16; ++i)
		{
			int iSymbolId = random.nextInt(max);
			payload += ALPHABET.substring(iSymbolId, iSymbolId + 1);
		}
		if(mHelper.getSetupState() != 0)
		{
			return;
		}
		
		mHelper.launchPurchaseFlow(EngineGlobals.getMainActivity(), name, RC_REQUEST, 
				new IabHelper.OnIabPurchaseFinishedListener() {

			public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
				try {
					Runnable performer = null;
					int response = result.getResponse();
					// 0: ok, 7: item already owned
					if(response == 0 || response == 7)
					{
						final String purchaseName = purchase.getSku();
						final String json = purchase.getOriginalJson();
						// The signature is handed to the engine as a JSON-quoted string.
						final String signature = JSONObject.quote(purchase.getSignature());
						final String orderId = purchase.getOrderId();
						
						// The record is saved before the engine is notified so that its database
						// id can be sent with onPurchase and later given to purchaseProcessed.
						final PaymentDescription description = new PaymentDescription(purchase);
						description.setPurchaseTime(System.currentTimeMillis());
						final long id = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).savePaymentDescription(description);
						description.setInternalId(id);
						
						performer = new Runnable() {
							public void run() {
								onPurchase(purchaseName, (int) mult, id, signature, json, orderId);
							}
						};
					}
					// 1: user canceled, -1005: cancelled by helper
					else if(response == 1 || response == -1005)
					{
						performer = new Runnable() {
							public void run() {
								onCancel(name);
							}
						};
					}
					else
					{
						final int errorCode = result.getResponse();
						final String errorMsg = result.toString();
						performer = new Runnable() {
							public void run() {
								onError(name, errorCode, errorMsg);
							}
						};
					}
					// If building the callback throws, the catch below is empty, so no callback
					// reaches the engine for that result.
					EngineGlobals.runInGLThread(performer);
				} catch (Exception e) {
					
				}
		}
		},payload);
	}
	
	/**
	 * Loads the stored record by id and looks up its engine item name for the connected store.
	 * Entitled items, or every item when that store has no entitled list, get consume time 0 and
	 * are saved without consuming. Other items are consumed asynchronously, with
	 * ConsumeFinishListener given the id and helper. A missing record or purchase is logged and
	 * ignored, and exceptions are reported.
	 */
	public void purchaseProcessed(long internalId) {
		try {
			Log.d("engine", "purchaseProcessed");
			DatabaseHelper helper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
			PaymentDescription description = helper.getPaymentDescription(internalId);
			if (description == null)
			{
				Log.d(CLASS_TAG, "error 1209");
				return;
			}

			Purchase purchase = description.getPurchaseObject();
			if(purchase == null)
			{
				Log.d(CLASS_TAG, "Payment description with null purchase object");
				return;
			}
			
			String store = mHelper.getConnectedAppstoreName();
			List<String> entitledSku = mEntitledSku.get(store);
			String sku = SkuManager.getInstance().getSku(store, purchase.getSku());

			if(	entitledSku == null || entitledSku.contains(sku))	
			{
				description.setConsumeTime(0);
				helper.savePaymentDescription(description);
			}
			else
				mHelper.consumeAsync(purchase, new ConsumeFinishListener(internalId, helper));
		} catch (Exception e) {
			com.norrivik.engine.Error.processException(e);
		} 
	}
	
	/**
	 * Stores the verification code, the current time and the status on the record with this id,
	 * then saves it under the same id; an unknown id is logged and ignored.
	 */
	private void verificationCallback(long paymentDescription, int verifyCode, String verifyStatus)
	{
		DatabaseHelper helper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		PaymentDescription d = helper.getPaymentDescription(paymentDescription);
		if (d == null)
		{
			Log.d(CLASS_TAG, "error 1209");
			return;
		}
		d.setVerifyData(verifyCode, System.currentTimeMillis(), verifyStatus);
		helper.savePaymentDescription(paymentDescription, d);
	}

	/**
	 * True only after onStart built a helper whose setup state is 0.
	 */
	public boolean isAvailable()
	{
		if(mHelper!= null && mHelper.getSetupState() == 0)
			return true;
		return false;
	}
	
	/**
	 * Loads stored records for the connected store that have consume time -1. For each inventory
	 * purchase it takes the first record whose store, mapped SKU and payload match and which is
	 * verified and unconsumed. Only if that record's purchase time is still -1 does it stamp the
	 * time, save the record and start consuming. Unmatched purchases are left alone.
	 */
	private void checkForConsume(List<Purchase> purchaseCollection)
	{
		final DatabaseHelper helper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		
		final String appStoreName = mHelper.getConnectedAppstoreName();
		List<PaymentDescription> descriptions = helper.getPaymentDescriptions(new DatabaseHelper.IObjectFilter() {
			@Override
			public boolean filter(Object inputObject) {
				PaymentDescription description = (PaymentDescription) inputObject;
				Purchase purchase = description.getPurchaseObject();
				// The filter tests the store name with endsWith, while the inner match compares it
				// with equals.
				return purchase != null && purchase.getAppstoreName().endsWith(appStoreName) && description.getConsumeTime() == -1L;
			}
		});
		
		for(Purchase purchase : purchaseCollection)
		{
			PaymentDescription description = null;
			for(PaymentDescription it : descriptions)
			{
				Purchase check = it.getPurchaseObject();
				if(check == null)
					continue;
				// A null payload is compared as "", so a null payload and an empty payload match
				// each other.
				String checkDevPayload = check.getDeveloperPayload() != null ? check.getDeveloperPayload() : "";
				String devPayLoad = purchase.getDeveloperPayload() != null ? purchase.getDeveloperPayload() : "";
				if(appStoreName.equals(check.getAppstoreName()) && 
						SkuManager.getInstance().getSku(appStoreName, check.getSku()).equals(purchase.getSku()) && 
						devPayLoad.equals(checkDevPayload) &&
						it.getVerifyTime() != -1L &&
						it.getConsumeTime() == -1L)
				{
					description = it;
					break;
				}
			}
			
			if(description == null || description.getPurchaseTime() != -1L)
				continue;

			description.setPurchaseTime(System.currentTimeMillis());
			description.setInternalId(helper.savePaymentDescription(description.getInternalId(), description));
			mHelper.consumeAsync(purchase, new ConsumeFinishListener(description.getInternalId(), helper));
		}
	}
	
	/**
	 * For each inventory purchase, looks for a stored unverified record of the connected store
	 * with matching store, mapped SKU and payload. Unlike checkForConsume, it keeps the last match
	 * rather than the first. With no match it creates and saves a new record; a match without a
	 * purchase time gets one. Either way onVerify is posted to the GL thread with that record's
	 * id.
	 */
	private void checkForVerify(List<Purchase> purchaseCollection)
	{
		final DatabaseHelper helper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		
		final String appStoreName = mHelper.getConnectedAppstoreName();
		List<PaymentDescription> descriptions = helper.getPaymentDescriptions(new DatabaseHelper.IObjectFilter() {
			@Override
			public boolean filter(Object inputObject) {
				PaymentDescription description = (PaymentDescription) inputObject;
				Purchase purchase = description.getPurchaseObject();
				return purchase != null && purchase.getAppstoreName().endsWith(appStoreName) && description.getVerifyTime() == -1L;
			}
		});
		
		for(Purchase purchase : purchaseCollection)
		{
			PaymentDescription description = null;
			for(PaymentDescription it : descriptions)
			{
				Purchase check = it.getPurchaseObject();
				if(check == null)
					continue;
				String checkDevPayload = check.getDeveloperPayload() != null ? check.getDeveloperPayload() : "";
				String devPayLoad = purchase.getDeveloperPayload() != null ? purchase.getDeveloperPayload() : "";
				if(appStoreName.equals(check.getAppstoreName()) && 
						SkuManager.getInstance().getSku(appStoreName, check.getSku()).equals(purchase.getSku()) && 
						checkDevPayload.equals(devPayLoad) &&
						it.getVerifyTime() == -1L)
				{
					description = it;
				}
			}
			
			if(description == null) //no stored description, save a new one
			{
				description = new PaymentDescription(purchase);
				description.setPurchaseTime(System.currentTimeMillis());
				description.setInternalId(helper.savePaymentDescription(description));
			}
			else if (description.getPurchaseTime() == -1L) // purchase time not set yet
			{
				description.setPurchaseTime(System.currentTimeMillis());	
				description.setInternalId(helper.savePaymentDescription(description.getInternalId(), description));
			}
			
			Purchase purchaseObject = description.getPurchaseObject();
			// The values sent to the engine come from the record's stored purchase, not from the
			// inventory one.
			final String sku = SkuManager.getInstance().getSku(appStoreName, purchaseObject.getSku());
			final String signature = JSONObject.quote(purchaseObject.getSignature());
			final String json = purchaseObject.getOriginalJson();
			final long id = description.getInternalId();
			final String orderId = purchaseObject.getOrderId();  
			
			EngineGlobals.runInGLThread(new Runnable() {
				public void run() {
					onVerify(sku, id, signature, json, orderId);
				}
			});
		}
	}
	
	//native methods to communicate with engine
	private native void onCancel(String name);
	private native void onError(String name, int errorCode, String errorMessage);
	private native void onPurchase(String innerName, int multiplier, long internalId, String signature, String json, String orderId);
	private native void onVerify(String innerName, long internalId, String signature, String json, String orderId);
	private native void updateSkuDetails(String innerName, String localizedPrice, String description, String priceCurrency, double price);
}
