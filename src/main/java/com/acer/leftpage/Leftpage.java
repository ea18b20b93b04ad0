package com.acer.leftpage;

import android.content.Context;
import android.ext.app.Activity;

import com.solvarex.appygeek.R;

/**
 * Acer's launcher left page; its devices report to their own Flurry key.
 */
public final class Leftpage
{
	private static final String PACKAGE = "com.acer.leftpage";

	public static boolean isEnabled(Context context)
	{
		return Activity.isInstalled(context, PACKAGE, true);
	}

	public static String getFlurryId(Context context)
	{
		return context.getString(R.string.flurry_api_key_leftpage);
	}
}
