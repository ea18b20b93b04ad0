package com.solvarex.appygeek.social;

import android.content.Context;

import com.solvarex.appygeek.cms.API;

/**
 * RSS sources, searchable beside the regular tags unless the server's configuration turns them
 * off ("no_rss", as "no_experts" does for experts).
 */
public class RSS
{
	public static boolean isEnabled(Context context)
	{
		return API.getInt("no_rss") == 0;
	}
}
