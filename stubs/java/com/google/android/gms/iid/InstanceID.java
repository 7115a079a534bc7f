package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (not served). The app instance's id is made once
 * and kept in the app's prefs; a token names that id, the sender and the scope. Like the real
 * service, a token fetch needs a network and fails without one.
 */
public class InstanceID
{
	private static final String PREFS = "com.google.android.gms.iid";
	private static final String ID_KEY = "id";
	private final Context mContext;

	private InstanceID(Context context)
	{
		mContext = context;
	}

	public static InstanceID getInstance(Context context)
	{
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope) throws IOException
	{
		return getToken(authorizedEntity, scope, null);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info == null || !info.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");

		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(ID_KEY, null);
		if(id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(ID_KEY, id).commit();
		}
		return id + ":" + authorizedEntity + ":" + scope;
	}
}
