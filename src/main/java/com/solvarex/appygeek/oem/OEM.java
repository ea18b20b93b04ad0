package com.solvarex.appygeek.oem;

import android.content.Context;
import android.text.TextUtils;

import com.solvarex.appygeek.Config;
import com.solvarex.appygeek.R;

public final class OEM
{
	/**
	 * The id of the device maker's deal a preload build ships with; null for an installed app or a build without one.
	 */
	public static String getPreInstallId(Context context)
	{
		String id = context.getString(R.string.preinstall_id);
		return (Config.isPreload(context) && !TextUtils.isEmpty(id)) ? id : null;
	}
}
