package com.google.gcm;

import android.content.Context;

/**
 * A registration id is handed out by Google's push service through its SDK, which this build does
 * not carry: the device is never registered.
 */
public final class PushReceiver
{
	public static boolean isRegistered(Context context)
	{
		return getRegistrationId(context) != null;
	}

	public static String getRegistrationId(Context context)
	{
		return null;
	}
}
