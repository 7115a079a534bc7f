/*
 * Drives AdManager's rewarded-ad flow against the FairBid Rewarded stub and checks, through
 * Host.engineCalls(), which callbacks reach the engine. start sets how many ads the stub network
 * can fill before the engine starts. loadAd or showAdWithPreload then make a request, and
 * Host.idle() lets the stub's delayed answers run on the main looper. Alerts and the loading
 * dialog are read back through Robolectric's dialog shadows.
 */
package com.norrivik.engine.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.user.UserInfo;
import com.norrivik.Host;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerFairBidTest
{
	private static final String PLACEMENT = "200000";
	private AdManager ads;
	private EngineActivity engine;

	private void start(int adsInNetwork) throws Exception
	{
		EngineApp app = Host.app();
		Rewarded.setAdsInNetwork(adsInNetwork);
		engine = Host.startEngine();
		ads = app.mAdManager;
	}

	private String alertTitle()
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		return shadowOf(alert).getTitle().toString();
	}

	@Test
	public void aLoadedAdIsWatchedToTheEnd() throws Exception
	{
		start(1);
		ads.loadAd();
		assertTrue(ads.isLoading());
		// The stub answers a request 500 ms later on the main looper, so loading stays true until
		// idle delivers onAvailable.
		Host.idle();
		assertFalse(ads.isLoading());
		assertTrue(ads.isAvailable());
		ads.showAd();
		Host.idle();
		assertEquals("[adLoaded(), videoWatchComplete()]", Host.engineCalls().toString());
	}

	@Test
	public void anInterruptedVideoAndAFailedShowAreReported() throws Exception
	{
		start(1);
		// The stub then passes false to onCompletion, which the engine hears as
		// videoWatchInterrupt.
		Rewarded.setWatchedToEnd(false);
		ads.loadAd();
		Host.idle();
		ads.showAd();
		Host.idle();
		// The first show took the ready ad, so this direct show finds none and the stub reports
		// onShowFailure, which reaches the engine as an error.
		Rewarded.show(PLACEMENT, engine);
		Host.idle();
		assertEquals("[adLoaded(), videoWatchInterrupt(), onErrorOccurred(Some error during watch)]", Host.engineCalls().toString());
	}

	@Test
	public void noFillIsReportedAndShowingNothingAlerts() throws Exception
	{
		start(0);
		ads.loadAd();
		Host.idle();
		assertFalse(ads.isLoading());
		// With no fill, showing opens the "Oops!" alert instead of an ad.
		ads.showAd();
		assertEquals("Oops!", alertTitle());
		assertEquals("[adNotLoaded()]", Host.engineCalls().toString());
	}

	@Test
	public void preloadShowsTheAdWhenItArrives() throws Exception
	{
		start(1);
		ads.showAdWithPreload();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		Host.idle();
		assertFalse(loading.isShowing());
		assertEquals("[adLoaded(), videoWatchComplete()]", Host.engineCalls().toString());
	}

	@Test
	public void preloadAlertsWhenNoAdArrives() throws Exception
	{
		start(0);
		ads.showAdWithPreload();
		Dialog loading = ShadowDialog.getLatestDialog();
		Host.idle();
		assertFalse(loading.isShowing());
		assertEquals("Oops!", alertTitle());
	}

	@Test
	public void cancellingThePreloadStopsTheLaterShow() throws Exception
	{
		start(1);
		ads.showAdWithPreload();
		ShadowDialog.getLatestDialog().cancel();
		// The cancel is handled on the main looper before idle delivers the load answer; the ad
		// then loads but is never shown, so it stays available.
		shadowOf(Looper.getMainLooper()).idle();
		Host.idle();
		assertEquals("[adLoaded()]", Host.engineCalls().toString());
		assertTrue(ads.isAvailable());
	}

	@Test
	public void preloadOfflineAlerts() throws Exception
	{
		start(1);
		Host.goOffline();
		ads.showAdWithPreload();
		assertEquals("No internet connection!", alertTitle());
		assertFalse(ads.isLoading());
	}

	@Test
	public void onlyTheMgnIdBecomesTheUserId() throws Exception
	{
		start(0);
		ads.updateUserInformation("{\"level\":\"3\",\"mgn_id\":\"u-42\"}");
		assertEquals("u-42", UserInfo.getUserId());
		// Malformed JSON and JSON without mgn_id leave the user id as it was, and neither call may
		// throw.
		ads.updateUserInformation("{\"mgn_id\":");
		ads.updateUserInformation("{\"level\":\"4\"}");
		assertEquals("u-42", UserInfo.getUserId());
	}
}
