package com.intel.lovell;

import android.content.Context;
import android.ext.app.Activity;
import android.text.TextUtils;

import com.solvarex.appygeek.R;

/**
 * Lovell devices: the Lovell package is installed and the build has a customer id; they report to their own Flurry key.
 */
public final class Lovell
{
	private static final String PACKAGE = "com.intel.lovell";

	/**
	 * null when this is not a Lovell device or the build has no customer id.
	 */
	public static String getCustomerId(Context context)
	{
		String id = context.getString(R.string.lovell_customer_id);
		return (!TextUtils.isEmpty(id) && Activity.isInstalled(context, PACKAGE, true)) ? id : null;
	}

	public static String getFlurryId(Context context)
	{
		return context.getString(R.string.flurry_api_key_lovell);
	}
}
