/*
 * Sits between a reminder notification and the engine: it checks that the engine application
 * object exists, records the reminder id carried in the intent extras, dismisses the notification,
 * then opens PermissionActivity and finishes itself.
 */
package com.norrivik.reminder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norrivik.engine.EngineApp;
import com.norrivik.engine.PermissionActivity;

public class ProxyActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        
        Log.v("ProxyActivity", "onCreate" + intent + intent.getExtras());

        EngineApp app = EngineApp.getApp();
        
        // Without the application object there is nowhere to record the reminder, so the activity
        // closes without starting the engine.
        if (app == null)
        {
            Log.e("ProxyActivity", "EngineApp.getApp() == null");
        	
        	finish();
        }
        else
        {
            Bundle ext = intent.getExtras();

            // A launch without extras skips the reminder handling but still goes on to
            // PermissionActivity.
            if (ext != null)
            {
				NotificationManager nm_inst = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        // Null when the extras lack this key, and that null is passed to setReminderId
		        // unchanged.
		        String id = ext.getString("AlarmMessageId");

		        Log.d("ProxyActivity.onCreate", "Intent from notification. Id = '" + id + "'");
		        
		        app.setReminderId(id);
		        // The reminder's notification is posted under this id.
		        nm_inst.cancel(AlarmReceiver.NOTIFICATION_ID);
            }

            Intent engine_intent = new Intent(this, PermissionActivity.class);
            startActivity(engine_intent);
        	
        	finish();
        }
	}
}
