package com.samsung;

import android.content.Context;
import android.ext.preference.Preferences;
import android.os.Build;

import com.solvarex.appygeek.R;

/**
 * The Samsung partner edition: a build with a non-zero package id, on a Samsung device unless the debug switch "rainbow" says otherwise.
 */
public final class Rainbow
{
	public static int getPackageId(Context context)
	{
		return Integer.parseInt(context.getString(R.string.package_id_rainbow));
	}

	public static boolean isRainbow(Context context)
	{
		return getPackageId(context) != 0
			&& Preferences.getSharedPreferences(context).getBoolean("rainbow", "samsung".equalsIgnoreCase(Build.MANUFACTURER));
	}
}
