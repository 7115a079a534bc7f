/*
 * Checks EngineApp as Robolectric creates it from the manifest: the engine library load, the
 * language code taken from the device locale, the high-importance notification channel and the
 * FairBid ad manager. It then checks that a resumed EngineActivity, with the Play Store app
 * installed, brings up payments, ads and Play Games sign-in, and that onTerminate closes the ad
 * dialog, payments and the native engine. Each test starts from Host.app(), which resets the
 * outside services and the stored activity.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.fyber.FairBid;
import com.google.android.gms.games.Games;
import com.norrivik.Host;
import com.norrivik.engine.ads.AdManagerFairBid;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineAppTest
{
	@Test
	public void startLoadsTheEngineAndReachesEveryModule() throws Exception
	{
		EngineApp app = Host.app();
		assertTrue(Host.log("[EngineApp]").contains("load lib engine"));
		assertEquals("en", EngineApp.getCurrentLanguage());
		assertFalse(Host.log("[EngineApp]").contains("invalid helpshift install"));
		NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(EngineApp.NOTIFICATION_CHANNEL_ID);
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertTrue(app.mAdManager instanceof AdManagerFairBid);

		// The payment availability checked below is expected with the Play Store app on the
		// device.
		Host.installPlayStore();
		ActivityController<EngineActivity> first = Robolectric.buildActivity(EngineActivity.class).setup();
		Host.idle();
		assertSame(first.get(), EngineGlobals.getMainActivity());
		assertTrue(app.mPaymentSystem.isAvailable());
		assertTrue(FairBid.hasStarted());
		assertTrue(Games.isSignedIn());
		assertEquals("fallback", app.mRemoteConfig.getString("no value", "fallback"));

		// Module onCreate runs once per process: a second EngineActivity reads no stores again.
		first.pause().stop().destroy();
		Host.startEngine();
		// Exactly one such line across both activities means the second start added no store key
		// again.
		assertEquals(1, Collections.frequency(Host.log("[OpenIAB]"), "Key for store google successfully added"));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void traditionalChineseIsZhHant() throws Exception
	{
		Host.app();
		assertEquals("zh-hant", EngineApp.getCurrentLanguage());
	}

	@Test
	@Config(qualifiers = "b+zh+Hant+TW")
	public void traditionalChineseWithItsScriptIsZhHant() throws Exception
	{
		Host.app();
		assertEquals("zh-hant", EngineApp.getCurrentLanguage());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void otherChineseIsZhHans() throws Exception
	{
		Host.app();
		assertEquals("zh-hans", EngineApp.getCurrentLanguage());
	}

	/**
	 * Android reports Indonesian under the old code "in", which must come out as "id".
	 */
	@Test
	@Config(qualifiers = "in")
	public void indonesianIsId() throws Exception
	{
		Host.app();
		assertEquals("id", EngineApp.getCurrentLanguage());
	}

	@Test
	public void terminateEndsPaymentsAdsAndEngine() throws Exception
	{
		EngineApp app = Host.app();
		Host.installPlayStore();
		Host.startEngine();
		// With an EngineActivity running, this call shows a dialog; its closing is what proves
		// onTerminate reached the ad manager.
		app.mAdManager.showAdWithPreload();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		app.onTerminate();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(app.mPaymentSystem.isAvailable());
		// destroy() is the NativeEngineCallbacks call as it appears among the calls Host reads
		// under the "engine" tag.
		assertTrue(Host.engineCalls().contains("destroy()"));
	}
}
