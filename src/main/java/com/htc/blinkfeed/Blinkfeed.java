/*
 * Builds an intent for each launcher event and hands it to send, which drops it unless isEnabled
 * holds, then restricts it to the launcher package and adds the package id. isEnabled reads the
 * package id resource and the preference anew on each send, so a change to either takes effect
 * with the next event.
 */
package com.htc.blinkfeed;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/**
 * Tells the BlinkFeed launcher what changed, by broadcasts to its package, so its feed of this app stays current.
 */
public final class Blinkfeed
{
	private static final String LAUNCHER = "com.htc.launcher";

	private static final String ACTION_SUBSCRIPTION_CHANGED = "com.htc.blinkfeed.action.SUBSCRIPTION_CHANGED";
	private static final String ACTION_ARTICLE_READ = "com.htc.blinkfeed.action.ARTICLE_READ";
	private static final String ACTION_VIDEO_VIEWED = "com.htc.blinkfeed.action.VIDEO_VIEWED";

	public static int getPackageId(Context context)
	{
		// The resource must hold an integer; any other text throws NumberFormatException here and
		// from every send.
		return Integer.parseInt(context.getString(R.string.package_id_blinkfeed));
	}

	/**
	 * Needs a non-zero package id; then the debug switch "blinkfeed" decides, by default whether the launcher is installed.
	 */
	public static boolean isEnabled(Context context)
	{
		// A zero id returns false before the preference is read.
		return getPackageId(context) != 0
			&& Preferences.getSharedPreferences(context).getBoolean("blinkfeed", Activity.isInstalled(context, LAUNCHER, true));
	}

	public static void onSubscriptionChanged(Context context, boolean filterChanged)
	{
		send(context, new Intent(ACTION_SUBSCRIPTION_CHANGED).putExtra("filter_changed", filterChanged));
	}

	public static void onArticleRead(Context context, News news, Tag tag)
	{
		send(context, newsIntent(ACTION_ARTICLE_READ, news, tag));
	}

	public static void onVideoViewed(Context context, News news, Tag tag)
	{
		send(context, newsIntent(ACTION_VIDEO_VIEWED, news, tag));
	}

	private static Intent newsIntent(String action, News news, Tag tag)
	{
		Intent intent = new Intent(action).putExtra("article_id", news.id);
		// article_id is always added, tag_id only for a non-null tag.
		if (tag != null)
			intent.putExtra("tag_id", tag.id);
		return intent;
	}

	private static void send(Context context, Intent intent)
	{
		if (isEnabled(context))
		{
			// setPackage limits delivery to receivers in the launcher package.
			intent.setPackage(LAUNCHER);
			intent.putExtra("package_id", getPackageId(context));
			context.sendBroadcast(intent);
		}
	}
}
