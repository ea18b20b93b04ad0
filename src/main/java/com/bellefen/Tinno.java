/*
 * Reports whether the Tinno integration is active: the package com.ape.leftpage must be installed,
 * and the package id parsed from a string resource must be nonzero.
 */
package com.bellefen;

import android.content.Context;
import android.ext.app.Activity;

import com.solvarex.appygeek.R;

public final class Tinno
{
	private static boolean isInstalled(Context context, String packageName)
	{
		return Activity.isInstalled(context, packageName, true);
	}

	private static int getPackageId(Context context, int resid)
	{
		// The resource text is parsed as a decimal integer.
		return Integer.parseInt(context.getString(resid));
	}

	public static boolean isEnabled(Context context)
	{
		return isInstalled(context, "com.ape.leftpage") && (getPackageId(context) != 0);
	}

	public static int getPackageId(Context context)
	{
		return getPackageId(context, R.string.package_id_tinno);
	}
}
