package com.google.market;

import android.content.Context;

/**
 * The install referrer the store sent, as CampaignTrackingReceiver_cm keeps it (decoded) in its ".ch" preferences.
 */
public final class Tracker
{
	public static String getReferer(Context context, String defaultValue)
	{
		return context.getSharedPreferences(".ch", Context.MODE_PRIVATE).getString(":utm_source", defaultValue);
	}

	public static String getRefererSource(Context context, String defaultValue)
	{
		String referer = getReferer(context, null);
		if (referer != null)
		{
			for (String param : referer.split("&"))
			{
				if (param.startsWith("utm_source=") && param.length() > "utm_source=".length())
					return param.substring("utm_source=".length());
			}
		}
		return defaultValue;
	}
}
