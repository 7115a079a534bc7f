/*
 * Checks three services the engine passes on, under Robolectric. Achievements are given in percent
 * and land as steps and unlocks in the Games stub. RemoteConfig reads over the Firebase stub's
 * values, and an empty or zero value yields the caller's default. The push token is fetched by the
 * InstanceID listener service and handed to AppEventsLogger, and the token tests poll the Push log
 * until that hand-off is reported.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.games.Games;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrivik.Host;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Achievements, remote config and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@Test
	public void achievementsShowAndProgressAsPercentages() throws Exception
	{
		Host.app();
		EngineActivity engine = Host.startEngine();
		assertTrue(Games.isSignedIn());
		EngineApp.showGoogleAchievements();
		// Showing achievements must start the Play Games screen for a result, so the next Intent
		// started for a result carries the stub's achievements action.
		assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, shadowOf(engine).getNextStartedActivityForResult().intent.getAction());

		// Progress is a percentage: 40.5 must be stored as 40 steps, so the fraction is dropped,
		// and below 100 nothing is unlocked.
		EngineApp.updateGooglePlayAchievement("first_tower", 40.5f);
		assertEquals(40, Games.getSteps("first_tower"));
		assertFalse(Games.isUnlocked("first_tower"));
		EngineApp.updateGooglePlayAchievement("first_tower", 100);
		assertTrue(Games.isUnlocked("first_tower"));
	}

	@Test
	public void remoteConfigFallsBackToDefaultsForEmptyAndZero() throws Exception
	{
		EngineApp app = Host.app();
		Host.startEngine();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("title", "Winter");
		values.put("waves", 12L);
		values.put("zero", 0L);
		values.put("speed", 1.5);
		values.put("snow", true);
		values.put("rain", false);
		// The stub keeps each value as its String.valueOf text, so 12L reads back as "12" and true
		// as "true".
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);

		RemoteConfig config = app.mRemoteConfig;
		assertEquals("Winter", config.getString("title", "Summer"));
		assertEquals("Summer", config.getString("missing", "Summer"));
		assertEquals(12, config.getInteger("waves", 3));
		// A stored 0 counts as unset: getInteger gives the default 3, and getDouble below gives
		// 2.5 for the same key.
		assertEquals(3, config.getInteger("zero", 3));
		assertEquals(1.5, config.getDouble("speed", 2.5), 0);
		assertEquals(2.5, config.getDouble("zero", 2.5), 0);
		assertTrue(config.getBoolean("snow", false));
		// A stored false still wins over a default of true, while a key with no value at all gives
		// the default.
		assertFalse(config.getBoolean("rain", true));
		assertTrue(config.getBoolean("missing", true));
	}

	private String pushedToken() throws Exception
	{
		// AppEventsLogger keeps the registration id in a private static field, so it is read by
		// reflection with a null target.
		Field token = AppEventsLogger.class.getDeclaredField("pushNotificationsRegistrationId");
		token.setAccessible(true);
		// Polls the Push log every 50 ms for up to 5 s and reads the field once the hand-off
		// message appears; if it never does, the test fails.
		for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			if(Host.log("Push").contains("Sended Id to Facebook"))
				return (String) token.get(null);
		fail("no token was handed on");
		return null;
	}

	private void refreshToken()
	{
		// The stub service runs onTokenRefresh only for an Intent with InstanceID's action;
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(EngineInstanceIDListenerService.class, new Intent(InstanceIDListenerService.ACTION)).create().startCommand(0, 1);
	}

	@Test
	public void aRefreshedTokenReachesFacebook() throws Exception
	{
		Host.app();
		refreshToken();
		String token = pushedToken();
		// The InstanceID stub builds a token as id:sender:scope, so this suffix checks the sender
		// and scope the listener asked for.
		assertTrue(token.endsWith(":YOUR_GCM_SENDER_ID:GCM"));
		assertTrue(Host.log("Push").contains("Token: " + token));
	}

	@Test
	public void aFailedFetchHandsOnAnEmptyToken() throws Exception
	{
		Host.app();
		// Without a network the InstanceID stub throws IOException, so the token fetch fails.
		Host.goOffline();
		refreshToken();
		// Facebook keeps no empty id where it held none before: either way, no token.
		String token = pushedToken();
		assertTrue(token == null || token.isEmpty());
		assertTrue(Host.log("Push").contains("Failed to complete token refresh"));
	}
}
