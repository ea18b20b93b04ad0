package com.solvarex.appygeek.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.stats.Stats;

/**
 * The disclaimer, with the terms of use (CGU) behind it, that must be accepted before the app
 * goes on the network. Acceptance is kept for good.
 */
public class Disclaimer
{
    // Cache of the stored acceptance, read often by the stats
    private static Boolean s_validated;

    public static boolean isValidated(Context context)
    {
        if (s_validated == null)
            s_validated = Preferences.getSharedPreferences(context, Disclaimer.class).getBoolean("validated", false);
        return s_validated;
    }

    /**
     * Forgets the cached state; the next isValidated reads it again.
     */
    public static void onReset(Context context)
    {
        s_validated = null;
    }

    /**
     * Runs next at once when the disclaimer is accepted, else after it is.
     */
    public static void show(Activity activity, Runnable next)
    {
        if (isValidated(activity))
            next.run();
        else
            showDisclaimerDialog(activity, next);
    }

    /**
     * Accepting runs next (if any); declining closes the activity unless the disclaimer was
     * accepted before. The third button shows the terms, then this dialog again.
     */
    public static void showDisclaimerDialog(final Activity activity, final Runnable next)
    {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.disclaimer_title)
            .setMessage(activity.getString(R.string.disclaimer_message, activity.getString(R.string.app_name)))
            .setCancelable(false)
            .setPositiveButton(R.string.disclaimer_accept, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    validate(activity);
                    if (next != null)
                        next.run();
                }
            })
            .setNegativeButton(R.string.disclaimer_decline, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (!isValidated(activity))
                        activity.finish();
                }
            })
            .setNeutralButton(R.string.cgu_title, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showCguDialog(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showDisclaimerDialog(activity, next);
                        }
                    });
                }
            })
            .show();
    }

    /**
     * The terms of use; next (if any) runs once they are closed.
     */
    public static void showCguDialog(Activity activity, final Runnable next)
    {
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.cgu_title)
            .setMessage(R.string.cgu_message)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (next != null)
                    next.run();
            }
        });
        dialog.show();
    }

    private static void validate(Activity activity)
    {
        if (!isValidated(activity))
        {
            Preferences.getSharedPreferences(activity, Disclaimer.class).edit().putBoolean("validated", true).apply();
            s_validated = true;
            Stats.onDisclaimerValidated(activity);
        }
    }
}
