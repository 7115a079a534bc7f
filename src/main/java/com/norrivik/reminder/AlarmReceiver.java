/*
 * Schedules one-shot reminder alarms and turns each firing into a notification. setAlarm packs the
 * id and message into a broadcast PendingIntent keyed by the id's hash and hands it to
 * AlarmManager. When the alarm fires, onReceive reads both extras back and posts a notification
 * whose tap opens ProxyActivity with the id under "AlarmMessageId". Every reminder is posted under
 * the same notification id, so a new one replaces any still shown.
 */
package com.norrivik.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;

/**
 * Schedules the engine's reminders and, when one fires, posts its notification. Tapping the
 * notification opens ProxyActivity with the reminder's id.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	private static final String CLASS_TAG = "[AlarmReceiver]";
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_MESSAGE = "message";
	/**
	 * ProxyActivity cancels the notification by this id.
	 */
	public static final int NOTIFICATION_ID = 5678646;

	/**
	 * One alarm per id: scheduling an id again replaces its alarm.
	 */
	public static void setAlarm(String id, String message, int delaySeconds)
	{
		Context context = EngineGlobals.ApplicationInstance;
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_MESSAGE, message);
		// Request code id.hashCode() plus FLAG_UPDATE_CURRENT give the same PendingIntent, with
		// fresh extras, for the same id, which is why AlarmManager.set replaces the earlier alarm;
		// ids with equal hash codes share one alarm too.
		PendingIntent pending = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The delay is widened to long before multiplying: 90 becomes 90000 ms after now.
		// RTC_WAKEUP wakes the device when the time comes.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pending);
		Log.d(CLASS_TAG, String.format("alarm %s in %d s", id, delaySeconds));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String id = intent.getStringExtra(EXTRA_ID);
		String message = intent.getStringExtra(EXTRA_MESSAGE);

		Intent proxyIntent = new Intent(context, ProxyActivity.class);
		proxyIntent.putExtra("AlarmMessageId", id);
		proxyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Keyed by the id's hash like the alarm, so taps on notifications for different ids keep
		// their own extras.
		PendingIntent content = PendingIntent.getActivity(context, id.hashCode(), proxyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EngineApp.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setContentIntent(content)
				.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
