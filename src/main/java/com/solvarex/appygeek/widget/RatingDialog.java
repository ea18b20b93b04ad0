/*
 * Counts app sessions in preferences kept for this class and decides when to ask for a store
 * rating. onSessionStart clears the in-memory shown flag and bumps the stored count, or restarts
 * it on an update. shouldShow checks that flag, the rated and never marks, the count and market
 * support. show opens the dialog, whose buttons write those marks or reset the count. onReset
 * wipes every stored key and the flag.
 */
package com.solvarex.appygeek.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.stats.Stats;

/**
 * Asks to rate the app on the store, once a session at most, after SESSIONS sessions; "later"
 * waits SESSIONS more, "never" and "rate" end it.
 */
public class RatingDialog
{
    /**
     * Sessions needed before asking: with a stored count of 4 shouldShow is false, and at 5 it can
     * be true.
     */
    private static final int SESSIONS = 5;

    /**
     * Static, so it lasts for the process and is cleared by each onSessionStart; it keeps the
     * dialog to one showing per session even if shouldShow is asked again.
     */
    private static boolean s_shown;

    private static SharedPreferences getPreferences(Context context)
    {
        return Preferences.getSharedPreferences(context, RatingDialog.class);
    }

    public static void onSessionStart(Context context, boolean update)
    {
        s_shown = false;
        SharedPreferences prefs = getPreferences(context);
        // A new version counts its sessions afresh.
        int sessions = update ? 0 : prefs.getInt("sessions", 0);
        // An update stores 1, counting the session just started; otherwise a stored 4 becomes 5,
        // which reaches SESSIONS.
        prefs.edit().putInt("sessions", sessions + 1).apply();
    }

    public static void onReset(Context context)
    {
        s_shown = false;
        // Clearing drops sessions, rated and never together, so the count and both marks start
        // over.
        getPreferences(context).edit().clear().apply();
    }

    public static boolean shouldShow(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        // Short-circuit order: the in-memory flag and stored marks are checked before market
        // support.
        return !s_shown
            && !prefs.getBoolean("rated", false)
            && !prefs.getBoolean("never", false)
            && prefs.getInt("sessions", 0) >= SESSIONS
            && BaseActivity.isMarketSupported(context);
    }

    public static void show(final Activity activity)
    {
        // Set before the dialog is built, so shouldShow stays false for the rest of the session
        // whichever button, or none, is pressed.
        s_shown = true;
        final SharedPreferences prefs = getPreferences(activity);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.rating_title)
            .setMessage(activity.getString(R.string.rating_message, activity.getString(R.string.app_name)))
            .setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // rated keeps shouldShow false until onReset clears the preferences.
                    prefs.edit().putBoolean("rated", true).apply();
                    Stats.onOpenDialog("rating", "Rate");
                    BaseActivity.openDetails(activity);
                }
            })
            .setNeutralButton(R.string.rating_later, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Zeroing the count means SESSIONS more sessions must start before the dialog
                    // can come back.
                    prefs.edit().putInt("sessions", 0).apply();
                    Stats.onOpenDialog("rating", "Later");
                }
            })
            .setNegativeButton(R.string.rating_never, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    prefs.edit().putBoolean("never", true).apply();
                    Stats.onOpenDialog("rating", "Never");
                }
            })
            .show();
    }
}
