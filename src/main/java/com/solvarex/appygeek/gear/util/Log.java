/*
 * Android log wrappers that tag every message "Gear"; e(Throwable) logs the message, or "null",
 * with the stack trace.
 */
package com.solvarex.appygeek.gear.util;

public class Log
{
	private static final String TAG = "Gear";

	public static void d(String msg)
	{
		android.util.Log.d(TAG, msg);
	}

	public static void e(String msg)
	{
		android.util.Log.e(TAG, msg);
	}

	public static void e(Throwable e)
	{
		android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
