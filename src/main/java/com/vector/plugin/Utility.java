/*
 * Reads one string from the application's manifest meta-data and throws NameNotFoundException if
 * the package lookup fails.
 */
package com.vector.plugin;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utility
{
	/** The application's meta-data string under the key. */
	public static String readAppMetaValue(Context context, String key) throws PackageManager.NameNotFoundException
	{
		return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
	}
}
