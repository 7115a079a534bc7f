/*
 * Handles instance ID token refreshes by fetching a new push token on a newly started thread and
 * handing it to the Facebook app events logger as the push registration id. The fetch is kept off
 * the calling thread because getToken blocks while it contacts the server. A second helper does a
 * similar fetch through an AsyncTask with a caller-supplied entity, scope and extras, but only
 * logs the token.
 */
package com.norrivik.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class EngineInstanceIDListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
        try
        {
            // The lock is held only while the thread is created and started; the fetch itself runs
            // outside it.
            synchronized (this)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Starts empty so that, if getToken throws, the empty string is what
                        // reaches the logger below.
                        String token = "";

                        try
                        {
                            InstanceID instanceID = InstanceID.getInstance(EngineInstanceIDListenerService.this);
                            token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
                            Log.w("Push", "Token: " + token);
                        }
                        catch (IOException e)
                        {
                            Log.e("Push", "Failed to complete token refresh");
                        }

                        // Runs whether or not the fetch succeeded, since the catch above only logs
                        // and falls through.
                        AppEventsLogger.setPushNotificationsRegistrationId(token);

                        Log.w("Push", "Sended Id to Facebook");
                    }
                }).start();
            }
        }
        catch (Exception e)
        {
            Log.e("Push", "Failed to complete token refresh");
        }
    }


    private void getTokenInBackground(Context context, String authorizedEntity, String scope, Bundle extras)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // An IOException is only logged; the task returns null, so the token is never
                // handed back to the caller.
                try
                {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    String token = instanceID.getToken(authorizedEntity, scope, extras);
                    Log.w("Test", "Token: " + token);
                }
                catch (IOException e)
                {
                    Log.e("test", "Failed to complete token refresh");
                }

                return null;
            }
        }.execute();
    }
}
