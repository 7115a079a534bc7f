/*
 * Builds game-name-to-package and package-to-game-name maps from the packages_map string array and
 * reports the installed version code of a game's package. getAppCurrentVersion returns 0 whenever
 * the version can't be read, and getAppVersionFromMarketAsync does nothing.
 */
package com.norrivik.engine.verifierAppVersion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.Log;
import com.norrivik.engine.R;

import java.util.HashMap;
import java.util.Map;

public class VerifierAppVersion {
	private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
	private static final String ID_KEY = "android_id";
	Map<String, String>m_game_name_to_package_name;
	/**
	 * Reverse lookup; if two games share a package, the later entry wins.
	 */
	Map<String, String>m_package_name_to_game_name;

	private EngineActivity mEngineActivity = null;
	
	public VerifierAppVersion(EngineActivity a_engineActivity) {
		m_game_name_to_package_name = new HashMap<String, String>();
		m_package_name_to_game_name = new HashMap<String, String>(); 
		
		mEngineActivity = a_engineActivity;
		if (mEngineActivity == null) {
			Log.e("VerifierAppVersion", "mEngineActivity == null");
		}
		
		// Each entry is "<game name> <package name>"
		String[] packages_array = a_engineActivity.getResources().getStringArray(R.array.packages_map);
		for (String item : packages_array) {
			// Splits at the first space, so "Alpha com.x.alpha" gives "Alpha" and "com.x.alpha";
			// an entry without a space makes substring throw.
			int place = item.indexOf(" ");
			String name_app = item.substring(0,place);
			String package_name = item.substring(place + 1,item.length());
			
			m_game_name_to_package_name.put(name_app, package_name);
			m_package_name_to_game_name.put(package_name, name_app);
		}
	}

	/**
	 * Returns 0 when the name is unknown, the activity or context is null, or the package is not
	 * installed, since the lookup exception is caught.
	 */
	public int getAppCurrentVersion (String _game_name) {
		int result = 0;
		if (m_game_name_to_package_name.containsKey(_game_name)){
			if (mEngineActivity == null) {
				Log.e("VerifierAppVersion", "mEngineActivity == null");
			} else {
				Context context = mEngineActivity.getApplicationContext();
				if (context != null) {
					final PackageManager pm = context.getPackageManager();
					try {
					  PackageInfo package_info = pm.getPackageInfo(m_game_name_to_package_name.get(_game_name),PackageManager.GET_ACTIVITIES);
					  result = package_info.versionCode;
					} catch (Exception ex) {					
					}
				}
			}
		}
		return result;
	}

	/**
	 * Empty body: it starts no request and reports nothing.
	 */
	public void getAppVersionFromMarketAsync(String _game_name) {
	}
}
