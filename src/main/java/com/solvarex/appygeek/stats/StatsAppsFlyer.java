/*
 * Connects the app to AppsFlyer: tracking starts when an activity is created, and referrer intents
 * are forwarded. Both are skipped on preload builds or when the dev key resource is empty.
 */
package com.solvarex.appygeek.stats;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.solvarex.appygeek.Config;
import com.solvarex.appygeek.R;

public final class StatsAppsFlyer {

	private static boolean isEnabled(Context context) {
		return !Config.isPreload(context) && !getKey(context).isEmpty();
	}

	private static String getKey(Context context) {
		return context.getString(R.string.appsflyer_dev_key);
	}

	public static void onCreateActivity(Activity activity) {
		if (isEnabled(activity)) {

			try {
				// Tracking starts with the Application from the activity, and the same key is read
				// again.
				Application application = (Application) activity.getApplicationContext();
				AppsFlyerLib instance = AppsFlyerLib.getInstance();
				instance.startTracking(application, getKey(activity));
			}
			catch (Throwable e) {Log.e("AppsFlyer", "" + e.getMessage());}
		}
	}

	public static void onTracker(Context context, Intent intent) {
		if (isEnabled(context)) {

			try {
				// The library's singleton also serves as the BroadcastReceiver for the forwarded
				// referrer intent.
				BroadcastReceiver receiver = AppsFlyerLib.getInstance();
				receiver.onReceive(context, intent);
			}
			catch (Throwable e) {Log.e("AppsFlyer", "" + e.getMessage());}
		}
	}
}
