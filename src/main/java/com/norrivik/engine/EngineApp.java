/*
 * Acts as the process-wide Application. On creation it publishes itself through EngineGlobals,
 * loads the native libraries listed in resources, works out the UI language, installs the support
 * SDK, builds the service modules and, on API 26 and later, registers a notification channel. It
 * registers itself for activity lifecycle callbacks and forwards create, start, resume, pause and
 * stop to those modules only for EngineActivity, while tracking the most recently resumed activity
 * of any class. Its static helpers read EngineGlobals.ApplicationInstance, so they depend on
 * onCreate having run. The file helpers delegate to DatabaseHelper.
 */
package com.norrivik.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.norrivik.engine.ads.AdManager;
import com.norrivik.engine.ads.AdManagerFairBid;
import com.norrivik.engine.helpshift.HelpshiftSystem;
import com.norrivik.engine.report.ReportSystem;
import com.norrivik.facebook.FacebookBridge;
import com.norrivik.googleplay.GooglePlayServicesClient;
import com.norrivik.payment.openiab.OpenIABPaymentSystem;
import com.norrivik.reminder.AlarmReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EngineApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
	private static final String CLASS_TAG = "[EngineApp]";
	/**
	 * Id of the channel created in onCreate on API 26 and later; notifications posted to that
	 * channel must use this same id.
	 */
	public static final String NOTIFICATION_CHANNEL_ID			= "td_notif";
	
	/**
	 * A soft reference, so holding the last resumed activity does not by itself keep it alive;
	 * get() can return null once it is collected.
	 */
	private SoftReference<Activity> mCurrentTopActivity			= null;
	/**
	 * Assigned only when an EngineActivity resumes, so it is null until then, and this class never
	 * clears it.
	 */
	private EngineActivity mMainActivity						= null;
	/**
	 * Engine language code computed once in onCreate; it stays null if that step throws before the
	 * assignment.
	 */
	private String mLanguage;
	private String mReminderId									= null;
																
	/**
	 * Module instances created in onCreate; the lifecycle callbacks below call them without null
	 * checks.
	 */
	public  OpenIABPaymentSystem mPaymentSystem					= null;
	public  ReportSystem mReportSystem							= null;
	public  HelpshiftSystem mHelpshiftSystem					= null;
	public  FacebookBridge mFacebookBridge						= null;
	public  GooglePlayServicesClient mGoogleClient				= null;
	public  AdManager mAdManager								= null;
	public  RemoteConfig mRemoteConfig							= null;
																
	public Activity getCurrentTopActivity()						{ return (mCurrentTopActivity != null ? mCurrentTopActivity.get() : null); }
	public EngineActivity getMainActivity()						{ return mMainActivity; }
	/**
	 * Reads the global slot assigned at the very start of onCreate, so it returns null before
	 * then.
	 */
	public static EngineApp getApp()							{ return EngineGlobals.ApplicationInstance; }
	/**
	 * The id of the reminder whose notification opened the app, kept for the engine to read.
	 */
	public void setReminderId(String id)						{ mReminderId = id; }
	public static String getReminderId()						{ return (EngineGlobals.ApplicationInstance != null ? EngineGlobals.ApplicationInstance.mReminderId : null); }
	public static String getCurrentLanguage()					{ return (EngineGlobals.ApplicationInstance != null ? EngineGlobals.ApplicationInstance.mLanguage : null); }
	public static String getCurrentCountryCode()				{ return Locale.getDefault().getCountry(); }
																
	public static final String msGoogleFullVersion				= "com.norrivik.toydefense2";
	private static final String msAmazonFreeVersion				= "com.norrivik.amazon.toydefense2free";
																
	public static final String msTD3GoogleFullVersion			= "com.norrivik.toydefense3";
	private static final String msTD3AmazonFreeVersion			= "com.norrivik.amazon.toydefense3free";
																
	/**
	 * Package names probed by the matching checkInstalled method; any one of them being installed
	 * counts as installed.
	 */
	private static final String[] mTD1PackageNames				= { "com.norrivik.toydefense", "com.norrivik.amazon.toydefense", "com.norrivik.amazon.toydefensefree" };
	private static final String[] mTD2PackageNames				= { "com.norrivik.toydefense2", "com.norrivik.amazon.toydefense2free" };
	private static final String[] mTD3PackageNames				= { "com.norrivik.toydefense3", "com.norrivik.amazon.toydefense3free" };
																
	/**
	 * Makes onActivityCreated run the modules' onCreate only once per process, so a recreated
	 * EngineActivity skips it.
	 */
	private boolean isModuleOnCreateCalled						= false;
	
	@Override
	public void onCreate()
	{
		// Published before super.onCreate so that any code reached from here on can find the
		// instance through EngineGlobals.
		EngineGlobals.ApplicationInstance = this;

		super.onCreate();
		// Registered this early so the callbacks see every activity, including the first one
		// launched.
		this.registerActivityLifecycleCallbacks(this);

		try
		{
			Log.d(CLASS_TAG, "app - onCreate");
		}
		catch(Exception e)
		{
			Error.processException("app-onCreate", e);
		}

		final Resources res = getResources();
		// Libraries load in array order, and a load failure is not caught here, so it propagates
		// out of onCreate.
		final String[] libs = res.getStringArray(R.array.nativeLibs);
		for(String libName : libs)
		{
			Log.d(CLASS_TAG, String.format("load lib %s", libName));
			System.loadLibrary(libName);
		}
		
		try
		{
			// Initialises the database helper up front; the result is discarded, and the file
			// helpers below fetch it again with the same call.
			DatabaseHelper.getHelper(this);
			
			Configuration config = res.getConfiguration();
			Locale loc = config.locale;
			
			// Only a "zh" locale of TRADITIONAL_CHINESE's country (TW, with or without a script)
			// maps to "zh-hant". Every other "zh" locale maps to "zh-hans".
			if(loc.getLanguage().equals("zh"))
			{
				if(loc.getCountry().equals(java.util.Locale.TRADITIONAL_CHINESE.getCountry()))
					mLanguage = "zh-hant";
				else
					mLanguage = "zh-hans";
			}
			else if(loc.getLanguage().equals("in"))
				mLanguage = "id";
			else
			{
				// Other languages pass through as their language code, so a de_DE locale gives
				// "de". The "in" case above exists because Java reports Indonesian under the
				// legacy code "in", which the engine receives as "id".
				mLanguage = loc.getLanguage();

				Log.d(CLASS_TAG, String.format("Language: %s %s", mLanguage, loc.getISO3Language()));
				String countryCode = loc.getCountry();
				Log.d(CLASS_TAG, String.format("Country: %s %s", loc.getISO3Country(), countryCode));
			}
		}
		catch(Exception e)
		{
			Error.processException("app-onCreate", e);
		}

		// Init is called before install. An InstallException is only logged, so startup goes on
		// without the support SDK installed.
		InstallConfig installConfig = new InstallConfig.Builder().setEnableDefaultFallbackLanguage(true).build();
		Core.init(Support.getInstance());

		try {
			final String helpShiftAppId = getResources().getString(R.string.helpshiftAppID);

			Core.install(this,
					getResources().getString(R.string.helpshiftApiKey),
					getResources().getString(R.string.helpshiftDomainName),
					helpShiftAppId,
					installConfig);
		} catch(InstallException e) {
			Log.e(CLASS_TAG, "invalid helpshift install");
		}

		try
		{
			// Reads the package name by reflection on a hidden platform class. The method is
			// static, so the receiver passed to invoke is ignored. Any of the caught reflection
			// failures leaves EngineGlobals.PackageName unchanged.
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			EngineGlobals.PackageName = (String) activityThread.getDeclaredMethod("currentPackageName").invoke(activityThread);
		}
		catch(ClassNotFoundException e) { }
		catch(NoSuchMethodException e) { }
		catch(IllegalAccessException e) { }
		catch(InvocationTargetException e) { }
		
		// These are only constructed here. Their lifecycle calls come from the callbacks below
		// once an EngineActivity exists, and mHelpshiftSystem and mGoogleClient get no onCreate
		// from this class.
		mReportSystem = new ReportSystem(this);
		mHelpshiftSystem = new HelpshiftSystem();
		mFacebookBridge = new FacebookBridge();
		mPaymentSystem = new OpenIABPaymentSystem();
		mGoogleClient = new GooglePlayServicesClient();
		mAdManager = new AdManagerFairBid();
		mRemoteConfig = new RemoteConfig();

		int sdk = Build.VERSION.SDK_INT;
		// Notification channels exist only from API 26 (O). Calling createNotificationChannel with
		// an existing id on each launch does not create a duplicate.
		if (sdk >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "toydefense_notification", importance);
			mChannel.enableVibration(true);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);
		}

		Log.d(CLASS_TAG, "app - onCreate-Done!");
	}

	/**
	 * The platform invokes onTerminate only in emulated processes, so this cleanup does not run on
	 * real devices.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		this.unregisterActivityLifecycleCallbacks(this);
		// The payment system null check also gates the ad manager's onDestroy.
		if(mPaymentSystem != null)
		{
			mPaymentSystem.onDestroy(this);
			mAdManager.onDestroy(this);
		}
		NativeEngineCallbacks.destroy();
		Log.d("engine", "app - onTerminate");
	}
	
	/**
	 * Returns null both when no instance is published and when getAssets throws, so callers must
	 * handle null.
	 */
	public static AssetManager getAssetManager()
	{
		try
		{
			if(EngineGlobals.ApplicationInstance != null)
				return EngineGlobals.ApplicationInstance.getAssets();
		}
		catch(Exception e)
		{
			Error.processException(e);
		}
		return null;
	}
	
	/**
	 * Gets the path by scanning every installed application for this package name. It returns null
	 * if nothing matches or if anything throws, including a missing instance.
	 */
	public static String getApkFilePath()
	{
		try
		{
			PackageManager manager = EngineGlobals.ApplicationInstance.getPackageManager();
			String packageName = EngineGlobals.ApplicationInstance.getPackageName();
			List<ApplicationInfo> packages = manager.getInstalledApplications(0);
			for(ApplicationInfo info : packages)
			{
				if(info.packageName.equals(packageName))
					return info.sourceDir;
			}
		}
		catch(Exception e)
		{
			Error.processException(e);
		}
		return null;
	}
	
	/**
	 * Walks the names from last to first and stops at the first installed one; getPackageInfo
	 * throws NameNotFoundException for an absent package, which counts as not installed. Example:
	 * with only the second name installed, i=2 fails, i=1 succeeds, and the loop ends before i=0.
	 */
	public static boolean checkInstalledToyDefense1()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return false;

		boolean isInstalled = false;
		final PackageManager packageManager = EngineGlobals.ApplicationInstance.getPackageManager();
		
		for(int i = mTD1PackageNames.length-1; i >= 0 && !isInstalled; --i)
		{
			try
			{
				packageManager.getPackageInfo(mTD1PackageNames[i], 0);
	            isInstalled = true;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				isInstalled = false;
			}
		}
		
		return isInstalled;
	}
	
	/**
	 * Same probe as checkInstalledToyDefense1, over its own list of names.
	 */
	public static boolean checkInstalledToyDefense2()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return false;

		boolean isInstalled = false;
		final PackageManager packageManager = EngineGlobals.ApplicationInstance.getPackageManager();
		
		for(int i = mTD2PackageNames.length-1; i >= 0 && !isInstalled; --i)
		{
			try
			{
				packageManager.getPackageInfo(mTD2PackageNames[i], 0);
	            isInstalled = true;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				isInstalled = false;
			}
		}
		
		return isInstalled;
	}

	/**
	 * Same probe as checkInstalledToyDefense1, over its own list of names.
	 */
	public static boolean checkInstalledToyDefense3()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return false;

		boolean isInstalled = false;
		final PackageManager packageManager = EngineGlobals.ApplicationInstance.getPackageManager();

		for(int i = mTD3PackageNames.length-1; i >= 0 && !isInstalled; --i)
		{
			try
			{
				packageManager.getPackageInfo(mTD3PackageNames[i], 0);
				isInstalled = true;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				isInstalled = false;
			}
		}

		return isInstalled;
	}

	public static boolean isNetworkAvailable()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) EngineGlobals.ApplicationInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as available.
		return info != null && info.isConnectedOrConnecting();
	}
	
	/**
	 * Returns "" when there is no instance, when the name is unknown, or on any failure; an
	 * unknown name throws NoSuchFieldException, which is only logged.
	 */
	public static String getConfigString(String setting)
	{
		String res = "";
		if(EngineGlobals.ApplicationInstance == null)
			return res;

		try
		{
	    	// RateMeUrl is built from the package name instead of read from resources. A package
	    	// name containing "amazon" in any letter case gets the first format, and any other
	    	// package gets the market format.
	    	if(setting.equalsIgnoreCase("RateMeUrl"))
	    	{
    			String packageName = EngineGlobals.ApplicationInstance.getPackageName();

    			if(packageName.toLowerCase().contains("amazon"))
    			{
        			String format = "http://www.amazon.com/gp/mas/dl/android?p=%s";
    				res = String.format(format, packageName);
    			}
    			else
    			{
        			String format = "market://details?id=%s";
    				res = String.format(format, packageName);
    			}
	    	}
	    	else
	    	{
    			// Looks up the R.string field with exactly this name by reflection, so the setting
    			// must match a string resource name case-sensitively, unlike the RateMeUrl check.
    			// For example, "helpshiftApiKey" returns that resource's text.
    			int resId = R.string.class.getDeclaredField(setting).getInt(null);
    			res = EngineGlobals.ApplicationInstance.getResources().getString(resId);
	    	}
		}
		catch(Exception e)
		{
			String format = "Can't get config value for %s";
			Log.d(CLASS_TAG, String.format(format, setting));
		}
		return res;
	}
	
	public static String getAppId()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return "";
		
		return EngineGlobals.ApplicationInstance.getPackageName();
	}
	
	/**
	 * Cached id shared by all callers in the process; filled on the first successful call of
	 * getDeviceId_2.
	 */
	private static String mUuid = null;
	protected static final String PREFS_DEVICE_ID_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * Resolves in this order: the in-memory cache, then the stored preference, then a UUID derived
	 * from ANDROID_ID, falling back to the telephony device id or a random UUID. A new id is
	 * persisted so later launches reuse it. When no instance exists it returns "" without caching
	 * it.
	 */
	public static String getDeviceId_2()
	{
		if(mUuid != null)
			return mUuid;
		
		if(EngineGlobals.ApplicationInstance == null)
			return "";

		final SharedPreferences prefs = EngineGlobals.ApplicationInstance.getSharedPreferences(PREFS_DEVICE_ID_FILE, Context.MODE_PRIVATE);
		final String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null)
			mUuid = id;
		else
		{
			final String androidId = android.provider.Settings.Secure.getString(EngineGlobals.ApplicationInstance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
			try
			{
				// One fixed ANDROID_ID value is not used and goes to the telephony fallback
				// instead. nameUUIDFromBytes is deterministic, so the same input always yields the
				// same UUID.
				if (!"9774d56d682e549c".equals(androidId))
					mUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
				else
				{
					final String devId = ((TelephonyManager) EngineGlobals.ApplicationInstance.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					mUuid = (devId != null ? UUID.nameUUIDFromBytes(devId.getBytes("utf8")) : UUID.randomUUID()).toString();
				}
			}
			catch(final UnsupportedEncodingException e)
			{
				// Every Java platform must support UTF-8, so this branch is not expected to run;
				// if it does, the exception is rethrown unchecked.
				throw new RuntimeException(e);
			}

			// commit writes synchronously, so the id is stored before the method returns.
			prefs.edit().putString(PREFS_DEVICE_ID, mUuid).commit();
		}
		return mUuid;
	}
	
	@SuppressLint("InlinedApi")
	public static void showToast(final String toast_message)
	{
		try
		{
			// Toasts are created on the UI thread, using the last resumed activity as the context.
			EngineGlobals.runInUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast toast = Toast.makeText(EngineGlobals.getCurrentTopActivity(), toast_message, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
		catch(Exception e)
		{
			// This catch covers only posting the task; exceptions thrown inside run() happen later
			// on the UI thread and are not caught here.
			Error.processException("showToast", e);
		}
	}
	
	public static void copyTextToClipboard(final String text)
	{
		try
		{
			// Does nothing until an EngineActivity instance exists, although the clipboard itself
			// is reached through the application context.
			if (EngineActivity.getInstance() == null)
				return;
			EngineGlobals.runInUIThread(new Runnable()
			{
			    @Override
			    public void run()
			    {
			        ClipboardManager clipboard = (ClipboardManager) EngineGlobals.ApplicationInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			        ClipData clip = ClipData.newPlainText("Copied text", text);
			        clipboard.setPrimaryClip(clip);
			    }
			});
		}
		catch(Exception e)
		{
			Error.processException("copyTextToClipboard", e);
		}
	}
	
	/**
	 * The file helpers are thin wrappers that pass the application instance to DatabaseHelper and
	 * do no null checks of their own.
	 */
	public static List<String> getFileList()
	{
		return DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).getFilesList(true);
	}
	
	public static boolean isFileExist(String fileName)
	{
		return DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).isExists(fileName);
	}
	
	public static byte[] getFile(String fileName)
	{
		return DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).getFile(fileName);
	}
	
	public static void fileSave(String fileName, byte[] file)
	{
		DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).saveFile(fileName, file);	
	}
	
	public static void fileDelete(String fileName)
	{
		DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).fileDelete(fileName);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.d(CLASS_TAG, String.format("Activity created %s", activity.getClass().toString()));
		// Only an exact EngineActivity class match counts; subclasses and other activities are
		// ignored. Together with the flag, this makes module creation happen once.
		if(isModuleOnCreateCalled || !activity.getClass().equals(EngineActivity.class))
			return;

		mAdManager.onCreate(activity);
		mReportSystem.onCreate(activity);
		mFacebookBridge.onCreate(activity);
		mPaymentSystem.onCreate(activity);
		mRemoteConfig.onCreate();

		isModuleOnCreateCalled = true;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.d(CLASS_TAG, String.format("Activity started %s", activity.getClass().toString()));
		// Unlike create, start is forwarded every time. mGoogleClient receives start and resume
		// but no pause or stop.
		if(!activity.getClass().equals(EngineActivity.class))
			return;

		mReportSystem.onStart(activity);
		mPaymentSystem.onStart(activity);
		mFacebookBridge.onStart(activity);
		mAdManager.onStart(activity);
		mGoogleClient.onStart(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.d(CLASS_TAG, String.format("Activity resumed %s", activity.getClass().toString()));
		// The top activity is recorded for every class before the filter, so toasts and the Google
		// UI calls target whichever activity resumed last.
		mCurrentTopActivity = new SoftReference<Activity>(activity);
		if(!activity.getClass().equals(EngineActivity.class))
			return;
		// This cast cannot fail because of the exact class check just above.
		mMainActivity = (EngineActivity)activity;
		mReportSystem.onResume(activity);
		mPaymentSystem.onResume(activity);
		mFacebookBridge.onResume(activity);
		mGoogleClient.onResume(activity);
		mAdManager.onResume(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d(CLASS_TAG, String.format("Activity paused %s", activity.getClass().toString()));
		if(!activity.getClass().equals(EngineActivity.class))
			return;
		mReportSystem.onPause(activity);
		mPaymentSystem.onPause(activity);
		mFacebookBridge.onPause(activity);
		mAdManager.onPause(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.d(CLASS_TAG, String.format("Activity stopped %s", activity.getClass().toString()));
		if(!activity.getClass().equals(EngineActivity.class))
			return;
		mReportSystem.onStop(activity);
		mPaymentSystem.onStop(activity);
		mFacebookBridge.onStop(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	public static void showGoogleAchievements()
	{
		try
		{
			// Uses the last resumed activity as the UI host. A missing instance or any client
			// failure is caught and reported, not thrown.
			EngineGlobals.ApplicationInstance.mGoogleClient.showAchievementsUI(EngineGlobals.getCurrentTopActivity());
		}
		catch(Exception e)
		{
			Error.processException(e);
		}
	}
	
	public static void updateGooglePlayAchievement(String achievementId, final float progress)
	{
		try
		{
			EngineGlobals.ApplicationInstance.mGoogleClient.updateAchievementProgress(EngineGlobals.getCurrentTopActivity(), achievementId, progress);
		}
		catch(Exception e)
		{
			Error.processException(e);
		}
	}
	
	/**
	 * Parses three fields, each of which must end with ';': a missing ';' makes indexOf return -1
	 * and substring throw, and a non-numeric delay makes parseInt throw. Example: "7;Come
	 * back;3600;" gives id "7", message "Come back" and delay 3600. A ';' inside the message
	 * shifts every later field.
	 */
	public static void startReminder(String command)
	{
		// format: "<id>;<message>;<delay>;"
		int fieldStart = 0;
		int delimiterPos = command.indexOf(';', fieldStart);
		String id = command.substring(fieldStart, delimiterPos);
		Log.d("Reminder.startReminder", "Id = " + id);

		fieldStart = delimiterPos + 1;
		delimiterPos = command.indexOf(';', fieldStart);
		String alarmMessage = command.substring(fieldStart, delimiterPos);
		Log.d("Reminder.startReminder", "Message: " + alarmMessage);

		fieldStart = delimiterPos + 1;
		delimiterPos = command.indexOf(';', fieldStart);
		String delay = command.substring(fieldStart, delimiterPos);
		Log.d("Reminder.startReminder", "Delay = " + delay + ".");
		AlarmReceiver.setAlarm(id, alarmMessage, Integer.parseInt(delay));
	}
}
