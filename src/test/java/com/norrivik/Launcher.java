package com.norrivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;

import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric, as the device, creates EngineApp from the manifest; the expansion file
 * is put in place as the store's install would (unless -Dobb=false), and the device has the Play
 * Store app; the launcher activity is
 * started as the home screen would, and each activity it starts is followed until
 * EngineActivity is resumed. Then the app's log is printed. Not a test: run by the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The device has the Play Store app, whose billing the OpenIAB stand-in connects to.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		if(!"false".equals(System.getProperty("obb")))
		{
			XmlResourceParser xml = app.getResources().getXml(R.xml.obb);
			while(xml.next() != XmlResourceParser.START_TAG || xml.getAttributeValue(null, "version") == null);
			File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, xml.getAttributeIntValue(null, "version", -1))));
			obb.getParentFile().mkdirs();
			new FileOutputStream(obb).close();
		}

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while(intent != null)
		{
			Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(next, intent).setup().get();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();

		for(ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.tag + ": " + item.msg);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		System.out.println("On screen: " + activity.getClass().getName() + (activity instanceof EngineActivity ? " (the game)" : ""));
	}
}
