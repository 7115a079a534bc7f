/*
 * Exercises the static methods the engine calls on EngineApp against Robolectric's device: saved
 * files, the cached device id and its fallback, config strings, other installed games, app and
 * device facts, and the toast and clipboard. Device state is set through Robolectric shadows and
 * Host helpers before each call, and the clipboard test needs a started EngineActivity.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norrivik.Host;
import com.norrivik.engine.verifierAppVersion.VerifierAppVersion;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The engine's calls on EngineApp's static methods.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest
{
	@Test
	public void savedFiles() throws Exception
	{
		Host.app();
		EngineApp.fileSave("b.sav", new byte[] { 1, 2 });
		EngineApp.fileSave("a.sav", new byte[] { 3 });
		// Saving b.sav again must replace its bytes, and the list must come back sorted by name
		// even though a.sav was saved second.
		EngineApp.fileSave("b.sav", new byte[] { 4, 5, 6 });
		assertArrayEquals(new byte[] { 4, 5, 6 }, EngineApp.getFile("b.sav"));
		assertEquals(Arrays.asList("a.sav", "b.sav"), EngineApp.getFileList());
		assertTrue(EngineApp.isFileExist("a.sav"));
		assertFalse(EngineApp.isFileExist("c.sav"));

		EngineApp.fileDelete("a.sav");
		assertFalse(EngineApp.isFileExist("a.sav"));
		assertNull(EngineApp.getFile("a.sav"));
		assertEquals(Arrays.asList("b.sav"), EngineApp.getFileList());
	}

	/**
	 * The device id is cached in EngineApp's static mUuid; clearing it by reflection makes the
	 * next call work the id out again.
	 */
	private void forgetCachedDeviceId() throws Exception
	{
		Field cached = EngineApp.class.getDeclaredField("mUuid");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void theDeviceIdComesFromAndroidIdAndIsKept() throws Exception
	{
		EngineApp app = Host.app();
		forgetCachedDeviceId();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// Expected value: the name-based (version 3) UUID of the ANDROID_ID's UTF-8 bytes.
		String id = EngineApp.getDeviceId_2();
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes("utf8")).toString(), id);

		// Changing ANDROID_ID afterward must not change the id, either while cached or after the
		// cache is cleared, so the first id has to be kept beyond the static field.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
		assertEquals(id, EngineApp.getDeviceId_2());
		forgetCachedDeviceId();
		assertEquals(id, EngineApp.getDeviceId_2());
	}

	@Test
	public void theKnownSharedAndroidIdFallsBackToTheTelephonyId() throws Exception
	{
		EngineApp app = Host.app();
		forgetCachedDeviceId();
		// With this ANDROID_ID value the id must instead be the name-based UUID of the telephony
		// device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes("utf8")).toString(), EngineApp.getDeviceId_2());
	}

	@Test
	public void configStrings() throws Exception
	{
		Host.app();
		assertEquals("market://details?id=com.norrivik.engine", EngineApp.getConfigString("RateMeUrl"));
		assertEquals("200000", EngineApp.getConfigString("placement_id"));
		// An unknown key yields an empty string, not null.
		assertEquals("", EngineApp.getConfigString("noSuchSetting"));
	}

	@Test
	public void otherGamesAndTheirVersions() throws Exception
	{
		Host.app();
		// Expected results tie this package to ToyDefense 2 and com.norrivik.toydefense to
		// ToyDefense 1, whose version 17 the verifier reports for td1.
		Host.install("com.norrivik.amazon.toydefense2free", 3);
		Host.install("com.norrivik.toydefense", 17);
		assertTrue(EngineApp.checkInstalledToyDefense1());
		assertTrue(EngineApp.checkInstalledToyDefense2());
		assertFalse(EngineApp.checkInstalledToyDefense3());

		// VerifierAppVersion takes an activity, so the engine is started first.
		VerifierAppVersion verifier = new VerifierAppVersion(Host.startEngine());
		assertEquals(17, verifier.getAppCurrentVersion("td1"));
		// td2 and unknown names report version 0.
		assertEquals(0, verifier.getAppCurrentVersion("td2"));
		assertEquals(0, verifier.getAppCurrentVersion("nosuchgame"));
	}

	@Test
	public void appAndDeviceFacts() throws Exception
	{
		EngineApp app = Host.app();
		assertEquals("com.norrivik.engine", EngineApp.getAppId());
		assertEquals(app.getApplicationInfo().sourceDir, EngineApp.getApkFilePath());
		assertSame(app.getAssets(), EngineApp.getAssetManager());
		// US and a connected network are Robolectric's default device state; goOffline clears the
		// active network.
		assertEquals("US", EngineApp.getCurrentCountryCode());
		assertTrue(EngineApp.isNetworkAvailable());
		Host.goOffline();
		assertFalse(EngineApp.isNetworkAvailable());
	}

	@Test
	public void toastAndClipboard() throws Exception
	{
		EngineApp app = Host.app();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// With no EngineActivity yet, the copy must leave the clipboard empty.
		EngineApp.copyTextToClipboard("too early");
		assertFalse(clipboard.hasPrimaryClip());

		Host.startEngine();
		EngineApp.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		EngineApp.copyTextToClipboard("ABC-123");
		assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
