package com.google.youtube;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.net.Uri;

public final class YouTubeActivity
{
	private static final String PACKAGE = "com.google.android.youtube";

	/**
	 * Views the video in the YouTube app when it is installed, else its web page in the browser.
	 * The link is the video's address or its bare id.
	 */
	public static Intent createPlayVideoIntent(Context context, String link)
	{
		String url = link.contains("://") ? link : "https://www.youtube.com/watch?v=" + Uri.encode(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (Activity.isInstalled(context, PACKAGE, true))
			intent.setPackage(PACKAGE);
		return intent;
	}
}
