/*
 * Connects the app to the Adjust SDK: onCreateApplication configures it in production mode,
 * onResumeActivity and onPauseActivity report activity visibility, onTracker passes referrer
 * intents, and onCreateAccount sends a registration event. Every entry point does nothing on
 * preload builds, and all library calls are wrapped so that any Throwable is only logged.
 */
package com.solvarex.appygeek.stats;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.solvarex.appygeek.Config;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.SplashActivity;

public final class StatsAdjust {

	/**
	 * Preload builds (as Config reports them) turn Adjust off entirely.
	 */
	private static boolean isEnabled(Context context) {
		return !Config.isPreload(context);
	}

	public static void onCreateApplication(Application application) {
		if (isEnabled(application)) {

			try {
				// Instantiate a Config object, passing your app's context, App Token, and environment.
				final String appToken = application.getString(R.string.adjust_app_token);
				final String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
				AdjustConfig config = new AdjustConfig(application, appToken, environment);

				// Start default tracking.
				Adjust.onCreate(config);
			}
			catch (Throwable e) {Log.e("Adjust", "" + e.getMessage());}
		}
	}

	public static void onResumeActivity(Activity activity) {
		if (isEnabled(activity)) {
			// SplashActivity is left out of resume and pause reporting, so pairs stay balanced as
			// long as both methods skip the same activities.
			if (!(activity instanceof SplashActivity)) {

				try {Adjust.onResume();}
				catch (Throwable e) {Log.e("Adjust", "" + e.getMessage());}
			}
		}
	}

	public static void onPauseActivity(Activity activity) {
		if (isEnabled(activity)) {
			if (!(activity instanceof SplashActivity)) {

				try {Adjust.onPause();}
				catch (Throwable e) {Log.e("Adjust", "" + e.getMessage());}
			}
		}
	}

	public static void onTracker(Context context, Intent intent) {
		if (isEnabled(context)) {

			try {
				// The referrer intent is handed to Adjust's receiver by calling onReceive
				// directly, not through a registered broadcast.
				BroadcastReceiver receiver = new AdjustReferrerReceiver();
				receiver.onReceive(context, intent);
			}
			catch (Throwable e) {Log.e("Adjust", "" + e.getMessage());}
		}
	}

	public static void        onCreateAccount(Context context) {
		if (isEnabled(context)) {

			try {
				final String eventToken = context.getString(R.string.adjust_register_token);
				// With an empty token resource, no event is sent.
				if (!eventToken.isEmpty()) {
					Adjust.trackEvent(new AdjustEvent(eventToken));
				}
			}
			catch (Throwable e) {Log.e("Adjust", "" + e.getMessage());}
		}
	}
}
