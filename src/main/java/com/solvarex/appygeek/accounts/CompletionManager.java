package com.solvarex.appygeek.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.AccountActivity;
import com.solvarex.appygeek.R;

/**
 * The five steps of a complete profile: 0 account, 1 favorite, 2 rate, 3 share, 4 follow. A step
 * newly done leaves a dialog pending, shown by the next showDialog().
 */
public class CompletionManager
{
	private static final int STEPS = 5;

	public static int getCompletion(Context context)
	{
		int done = 0;
		for (int step = 0; step < STEPS; step++)
		{
			if (isDone(context, step))
			{
				done++;
			}
		}
		return done * 100 / STEPS;
	}

	public static boolean isDone(Context context, int step)
	{
		boolean done = getPreferences(context).getBoolean("step" + step, false);
		// The account step holds only while signed in.
		return step == 0 ? done && AccountManager.isConnected(context) : done;
	}

	public static void setDone(Context context, int step)
	{
		setDone(context, step, true);
	}

	/**
	 * Takes the steps the server's account shows as done; only a sync the user asked for (not
	 * auto) leaves a dialog pending.
	 */
	public static void syncAccount(Context context, Account account, boolean auto)
	{
		setDone(context, 0, !auto);
		if (account.tags.length > 0)
		{
			setDone(context, 1, !auto);
		}
		if (account.nbRate > 0)
		{
			setDone(context, 2, !auto);
		}
		if (account.nbShare > 0)
		{
			setDone(context, 3, !auto);
		}
		if (account.followings.length > 0)
		{
			setDone(context, 4, !auto);
		}
	}

	/**
	 * Shows the pending dialog, if any, over activity: the completion, with a button to the
	 * steps left.
	 */
	public static void showDialog(final Activity activity)
	{
		if (activity == null || activity.isFinishing() || !(activity instanceof android.ext.app.Activity))
		{
			return;
		}

		SharedPreferences prefs = getPreferences(activity);
		if (!prefs.getBoolean("pending", false))
		{
			return;
		}
		prefs.edit().putBoolean("pending", false).apply();

		String completion = getCompletion(activity) + "%";
		new AlertDialog.Builder(activity)
			.setMessage(activity.getString(R.string.account_complete_progress_message, completion))
			.setPositiveButton(R.string.account_complete_title, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// 4 is AccountActivity's completion mode.
					((android.ext.app.Activity) activity).startActivity(AccountActivity.class, 4);
				}
			})
			.setNegativeButton(R.string.close, null)
			.show();
	}

	private static void setDone(Context context, int step, boolean pending)
	{
		SharedPreferences prefs = getPreferences(context);
		if (!prefs.getBoolean("step" + step, false))
		{
			prefs.edit().putBoolean("step" + step, true).putBoolean("pending", pending || prefs.getBoolean("pending", false)).apply();
		}
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return Preferences.getSharedPreferences(context, CompletionManager.class);
	}
}
