package com.facebook.android.helpers;

import android.app.Activity;
import android.content.Context;

/**
 * Deferred app links and install pings come from Facebook's servers through its SDK, which this
 * build does not carry: there is never a deferred link, and no install is published.
 */
public class FbClient
{
	public interface AppLinkUrlListener
	{
		void onResult(String appLinkUrl);
	}

	public FbClient(String appId)
	{
	}

	public void getAppLinkUrl(Activity activity, boolean firstSession, AppLinkUrlListener listener)
	{
		listener.onResult(null);
	}

	public void publishInstall(Context context)
	{
	}
}
