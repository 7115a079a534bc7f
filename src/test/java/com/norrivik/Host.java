package com.norrivik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fyber.FairBid;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.onepf.oms.Appstore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in the tests: the app as the manifest creates it, the device's state, the
 * main thread's queue and the engine stand-in's log.
 */
public final class Host
{
	/**
	 * The app, with the outside services as in a new process and no EngineActivity yet.
	 */
	public static EngineApp app() throws Exception
	{
		FairBid.reset();
		Appstore.reset();
		Field instance = EngineActivity.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return (EngineApp) RuntimeEnvironment.getApplication();
	}

	public static void install(String packageName, int versionCode)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	public static void installPlayStore()
	{
		install("com.android.vending", 1);
	}

	public static void goOffline()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * EngineActivity created, started and resumed, as ObbDownloaderActivity starts it.
	 */
	public static EngineActivity startEngine()
	{
		EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs the main thread's queue, delayed tasks included.
	 */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	public static List<String> log(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	public static List<String> engineCalls()
	{
		return log("engine");
	}

	/**
	 * Waits for the engine stand-in's first call that starts with prefix, running the main
	 * thread's queue meanwhile (calls on the GL thread arrive on their own).
	 */
	public static String awaitEngineCall(String prefix, int seconds) throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			idle();
			for(String call : engineCalls())
				if(call.startsWith(prefix))
					return call;
		}
		fail("engine never called " + prefix + ": " + engineCalls());
		return null;
	}
}
