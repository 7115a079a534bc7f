/*
 * Checks the reminder path. EngineApp.startReminder parses an "id;text;seconds;" command and
 * schedules an alarm, and firing that alarm posts a notification. Tapping the notification opens
 * ProxyActivity, which records the reminder id, clears the notification, starts PermissionActivity
 * and finishes. Alarms are read from Robolectric's AlarmManager shadow.
 */
package com.norrivik.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norrivik.Host;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.PermissionActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
	private List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context)
	{
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void aReminderNotifiesAndItsTapReachesTheEngine() throws Exception
	{
		EngineApp app = Host.app();
		long before = System.currentTimeMillis();
		EngineApp.startReminder("7;Come back;3600;");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).get(0);
		// The 3600 seconds from the command become 3,600,000 ms; the trigger is bounded by the
		// clock before and after the call.
		assertTrue(alarm.getTriggerAtMs() >= before + 3600 * 1000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3600 * 1000L);

		// Sending the alarm's PendingIntent fires it as AlarmManager would; idle then lets
		// AlarmReceiver post the notification.
		alarm.operation.send();
		Host.idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(AlarmReceiver.NOTIFICATION_ID);
		assertEquals(EngineApp.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
		assertEquals("Game", shadowOf(notification).getContentTitle());
		assertEquals("Come back", shadowOf(notification).getContentText());

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ProxyActivity.class.getName(), tap.getComponent().getClassName());
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, tap).setup().get();
		assertEquals("7", EngineApp.getReminderId());
		assertNull(shadowOf(nm).getNotification(AlarmReceiver.NOTIFICATION_ID));
		assertEquals(PermissionActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void oneAlarmPerId() throws Exception
	{
		EngineApp app = Host.app();
		EngineApp.startReminder("7;Come back;3600;");
		// A second command for id 7 replaces its alarm, so three commands leave two alarms.
		EngineApp.startReminder("7;Come back now;60;");
		EngineApp.startReminder("8;Daily gift;120;");
		assertEquals(2, alarms(app).size());
	}

	@Test
	public void aMalformedCommandThrowsAndSchedulesNothing() throws Exception
	{
		EngineApp app = Host.app();
		// The first command lacks the closing ';' and the second has non-numeric seconds; each
		// must throw a RuntimeException before any alarm is set.
		for(String command : new String[] { "7;Come back;3600", "7;Come back;soon;" })
		{
			try
			{
				EngineApp.startReminder(command);
				fail(command);
			}
			catch(RuntimeException expected)
			{
			}
		}
		assertTrue(alarms(app).isEmpty());
	}

	@Test
	public void withoutExtrasTheProxyOnlyOpensTheGame() throws Exception
	{
		Host.app();
		// Started without the reminder's extras, the proxy records no id but still opens the game.
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class).setup().get();
		assertNull(EngineApp.getReminderId());
		assertEquals(PermissionActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
	}
}
