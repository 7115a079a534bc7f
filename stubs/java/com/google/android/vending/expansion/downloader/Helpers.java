package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the APK expansion downloader library's Helpers (not served): the expansion
 * file's name and where the store puts it.
 */
public class Helpers
{
	/**
	 * "main." or "patch.", the version, the package name, ".obb".
	 */
	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	/**
	 * The file's path in the app's obb folder on external storage.
	 */
	public static String generateSaveFileName(Context context, String fileName)
	{
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName() + File.separator + fileName;
	}
}
