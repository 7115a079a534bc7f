/*
 * Checks OpenIABPaymentSystem over the OpenIAB Appstore stub and the payments database. start can
 * install the Play Store and makes the stub store answer each buy with a given response code. Only
 * after that does it start the engine, so setup sees that store. A buy goes from tryBuy to the
 * store's buy screen, then the activity result, then an engine callback. A purchase is saved as a
 * PaymentDescription, whose purchase, verify and consume times the tests read back through
 * DatabaseHelper.
 */
package com.norrivik.payment.openiab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrivik.Host;
import com.norrivik.engine.DatabaseHelper;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.Appstore;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenIABPaymentSystemTest
{
	private static final String GOOGLE = "com.google.play";
	private EngineApp app;
	private Appstore store;
	private DatabaseHelper db;
	private EngineActivity engine;

	private void start(boolean playStore, int purchaseResponse) throws Exception
	{
		app = Host.app();
		if(playStore)
			Host.installPlayStore();
		store = new Appstore(app, GOOGLE);
		// Per the tests below, 0 ends in onPurchase, 1 in onCancel and 6 in onError with that
		// code.
		store.answerPurchases(purchaseResponse);
		db = DatabaseHelper.getHelper(app);
		engine = Host.startEngine();
	}

	/**
	 * The user goes through the store's buy screen that tryBuy opened.
	 */
	private void buy(String name, String storeSku)
	{
		app.mPaymentSystem.tryBuy(name, 2.7f);
		Intent buyScreen = shadowOf(engine).getNextStartedActivity();
		assertEquals(OpenIabHelper.ACTION_BUY, buyScreen.getAction());
		// The buy screen gets the store SKU, the package-prefixed form of the engine's name, e.g.
		// coins_small as com.norrivik.coins_small.
		assertEquals(storeSku, buyScreen.getStringExtra(OpenIabHelper.EXTRA_SKU));
		shadowOf(engine).receiveResult(buyScreen, Activity.RESULT_OK, null);
	}

	@Test
	public void aPaidPurchaseIsStoredVerifiedAndConsumed() throws Exception
	{
		start(true, 0);
		assertTrue(app.mPaymentSystem.isAvailable());
		buy("coins_small", "com.norrivik.coins_small");
		// The expected prefix shows the price 2.7 arriving as 2; the third field is the saved
		// record's id.
		String call = Host.awaitEngineCall("onPurchase(coins_small, 2, ", 5);
		long id = Long.parseLong(call.split(", ")[2]);
		PaymentDescription record = db.getPaymentDescription(id);
		assertTrue(record.getPurchaseTime() > 0);
		assertTrue(call.contains(record.getPurchaseObject().getOrderId()));

		// The verification answer is delivered by calling the private verificationCallback by
		// reflection; after it, purchaseProcessed consumes the purchase once the looper runs.
		Method verified = OpenIABPaymentSystem.class.getDeclaredMethod("verificationCallback", long.class, int.class, String.class);
		verified.setAccessible(true);
		verified.invoke(app.mPaymentSystem, id, PaymentDescription.RESULT_OK, "verified");
		app.mPaymentSystem.purchaseProcessed(id);
		Host.idle();
		record = db.getPaymentDescription(id);
		assertEquals("verified", record.getVerifyStatus());
		assertTrue(record.getVerifyTime() > 0);
		assertTrue(record.getConsumeTime() > 0);
	}

	@Test
	public void theStoresDefaultAnswerIsTheUsersCancel() throws Exception
	{
		start(true, 1);
		buy("coins_small", "com.norrivik.coins_small");
		Host.awaitEngineCall("onCancel(coins_small)", 5);
	}

	@Test
	public void anotherStoreErrorReachesTheEngine() throws Exception
	{
		start(true, 6);
		buy("coins_big", "com.norrivik.coins_big");
		Host.awaitEngineCall("onError(coins_big, 6, ", 5);
	}

	@Test
	public void withoutAStoreSetupFailsAndNothingIsBought() throws Exception
	{
		start(false, 0);
		assertFalse(app.mPaymentSystem.isAvailable());
		assertTrue(Host.log("[OpenIAB]").contains("Error during in-app system startup"));
		app.mPaymentSystem.tryBuy("coins_small", 1);
		assertNull(shadowOf(engine).getNextStartedActivity());
	}

	@Test
	public void entitledItemsAreKeptAndUnknownIdsRefused() throws Exception
	{
		start(true, 0);
		PaymentDescription entitled = new PaymentDescription(store.own("com.norrivik.no_ads", "p"));
		long id = db.savePaymentDescription(entitled);
		app.mPaymentSystem.purchaseProcessed(id);
		Host.idle();
		// no_ads is kept rather than consumed, so its consume time stays 0 after processing.
		assertEquals(0, db.getPaymentDescription(id).getConsumeTime());

		// An id with no saved record is only logged, and the call must not throw.
		app.mPaymentSystem.purchaseProcessed(id + 100);
		assertTrue(Host.log("[OpenIAB]").contains("error 1209"));
	}

	@Test
	public void aRecordReadBackKeepsItsFields() throws Exception
	{
		db = DatabaseHelper.getHelper(Host.app());
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"com.norrivik.coins_big\",\"developerPayload\":\"null\"}";
		// The three numbers are the purchase, verify and consume times, read back unchanged below.
		long id = db.savePaymentDescription(new PaymentDescription(new Purchase("inapp", json, "sig", GOOGLE), 11, 22, 33));
		PaymentDescription record = db.getPaymentDescription(id);
		Purchase purchase = record.getPurchaseObject();
		assertEquals("com.norrivik.coins_big", purchase.getSku());
		assertEquals("GPA.1", purchase.getOrderId());
		// The payload text "null" reads back as a null payload.
		assertNull(purchase.getDeveloperPayload());
		assertEquals("sig", purchase.getSignature());
		assertEquals(GOOGLE, purchase.getAppstoreName());
		assertEquals(11, record.getPurchaseTime());
		assertEquals(22, record.getVerifyTime());
		assertEquals(33, record.getConsumeTime());
	}

	/**
	 * 15 s after setup: prices reach the engine, owned purchases are verified (matched to their
	 * unverified record, else stored anew), and a verified record of an older version (no
	 * purchase time) is consumed.
	 */
	@Test
	public void theDelayedStoreQueryVerifiesAndConsumesOwnedPurchases() throws Exception
	{
		start(true, 0);
		store.sell("com.norrivik.coins_small", "{\"productId\":\"com.norrivik.coins_small\",\"price\":\"$0.99\",\"title\":\"Coins\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}");
		store.own("com.norrivik.coins_big", "a");
		// The stored payload "null" reads back as null, which matches the store's empty one.
		Purchase noAds = store.own("com.norrivik.no_ads", "");
		String storedJson = noAds.getOriginalJson().replace("\"developerPayload\":\"\"", "\"developerPayload\":\"null\"");
		long unverified = db.savePaymentDescription(new PaymentDescription(new Purchase("inapp", storedJson, noAds.getSignature(), GOOGLE)));
		PaymentDescription older = new PaymentDescription(store.own("com.norrivik.coins_small", "c"));
		older.setVerifyData(PaymentDescription.RESULT_OK, 1, "ok");
		long verified = db.savePaymentDescription(older);

		// The store query is delayed after setup, hence the wait of 25; price_amount_micros 990000
		// reaches the engine as 0.99.
		Host.awaitEngineCall("updateSkuDetails(coins_small, $0.99, Coins, USD, 0.99)", 25);
		Host.awaitEngineCall("onVerify(no_ads, " + unverified + ", ", 5);
		String big = Host.awaitEngineCall("onVerify(coins_big, ", 5);
		// In onVerify the second field is the record id; coins_big had no unverified record, so a
		// new one was saved with an id apart from both.
		long stored = Long.parseLong(big.split(", ")[1]);
		assertTrue(stored != unverified && stored != verified);
		// Verifying the matched record sets its purchase time.
		assertTrue(db.getPaymentDescription(unverified).getPurchaseTime() > 0);
		assertTrue(db.getPaymentDescription(verified).getConsumeTime() > 0);
	}
}
