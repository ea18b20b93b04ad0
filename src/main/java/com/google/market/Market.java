package com.google.market;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.content.pm.PackageUtils;
import android.net.Uri;

public final class Market
{
	private static final String PACKAGE = "com.android.vending";

	public static boolean isInstalled(Context context)
	{
		return Activity.isInstalled(context, PACKAGE, true);
	}

	public static String getDetailsUri(Context context)
	{
		return "market://details?id=" + context.getPackageName();
	}

	/**
	 * The store's page of every app by this publisher: the manifest meta-data "publisher", or the app name.
	 */
	public static String getAppsUri(Context context)
	{
		Object publisher = PackageUtils.getMetaData(context, "publisher");
		String name = (publisher != null) ? publisher.toString() : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		return "market://search?q=pub:" + Uri.encode(name);
	}

	/**
	 * The advertising id comes from Google Play services through its SDK, which this build does not carry: there is none.
	 */
	public static String getAdvertisingId(Context context)
	{
		return null;
	}
}
