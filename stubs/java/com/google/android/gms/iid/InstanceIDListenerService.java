package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' InstanceIDListenerService (not served): started with the
 * InstanceID action, it calls onTokenRefresh.
 */
public class InstanceIDListenerService extends Service
{
	public static final String ACTION = "com.google.android.gms.iid.InstanceID";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION.equals(intent.getAction()))
			onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onTokenRefresh()
	{
	}
}
