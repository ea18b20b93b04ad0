package com.solvarex.appygeek.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.os.OnResultListener;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.os.Parcel;
import android.util.Base64;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.stats.Stats;

/**
 * The signed-in account, kept on disk and in one shared instance: every caller gets the same
 * object until another account is set.
 */
public class AccountManager
{
	private static Account s_account;
	private static boolean s_loaded;

	/**
	 * null when nobody is signed in.
	 */
	public static synchronized Account getAccount(Context context)
	{
		if (!s_loaded && context != null)
		{
			s_account = load(context);
			s_loaded = true;
		}
		return s_account;
	}

	/**
	 * Keeps account as the signed-in one; null signs out.
	 */
	public static synchronized void setAccount(Context context, Account account)
	{
		s_account = account;
		s_loaded = true;

		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (account != null)
		{
			Parcel parcel = Parcel.obtain();
			account.writeToParcel(parcel, 0);
			editor.putString("account", Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
			parcel.recycle();
		}
		else
		{
			editor.remove("account");
		}
		editor.apply();
	}

	public static String getAccountId(Context context)
	{
		Account account = getAccount(context);
		return account != null ? account.id : null;
	}

	public static boolean isConnected(Context context)
	{
		return getAccount(context) != null;
	}

	/**
	 * Sends the signed-in account to the server in the background and takes back the server's
	 * fields.
	 */
	public static void sync(Context context)
	{
		Account me = getAccount(context);
		if (me != null)
		{
			send(context, me, true, null);
		}
	}

	/**
	 * Sends account (the signed-in one, or an edited copy of it) in the background. On success
	 * the server's fields go into the signed-in account, which listener (may be null) receives.
	 */
	public static void update(Context context, Account account, OnResultListener<Account> listener)
	{
		send(context, account, false, listener);
	}

	private static void send(Context context, final Account account, final boolean auto, final OnResultListener<Account> listener)
	{
		new AsyncTask<Object>(context.getApplicationContext())
		{
			@Override
			protected void doInBackground() throws Exception
			{
				try
				{
					publishProgress(API.syncAccount(getContext(), account));
				}
				catch (Exception e)
				{
					publishProgress(e);
				}
			}

			@Override
			protected void onProgressUpdate(Object result)
			{
				if (result instanceof Account)
				{
					Account me = getAccount(getContext());
					if (me != null)
					{
						copy(me, (Account) result);
						setAccount(getContext(), me);
						if (auto)
						{
							Stats.onSyncAccount(me, true);
						}
					}
					if (listener != null)
					{
						listener.onSuccess(me);
					}
				}
				else
				{
					Log.e((Throwable) result);
					if (listener != null)
					{
						listener.onFailure((Throwable) result);
					}
				}
			}
		}.execute();
	}

	/**
	 * The server keeps everything but the password, which it never sends back.
	 */
	private static void copy(Account dst, Account src)
	{
		dst.id = src.id;
		dst.provider = src.provider;
		dst.uid = src.uid;
		dst.regionId = src.regionId;
		dst.firstName = src.firstName;
		dst.lastName = src.lastName;
		dst.email = src.email;
		dst.description = src.description;
		dst.icon = src.icon;
		dst.newsletter = src.newsletter;
		dst.digest = src.digest;
		dst.privacy = src.privacy;
		dst.tags = src.tags;
		dst.filter = src.filter;
		dst.ranking = src.ranking;
		dst.rank = src.rank;
		dst.followings = src.followings;
		dst.followers = src.followers;
		dst.expertise = src.expertise;
		dst.nbActivities = src.nbActivities;
		dst.nbLike = src.nbLike;
		dst.profileData = src.profileData;
		dst.nbRead = src.nbRead;
		dst.nbRate = src.nbRate;
		dst.nbShare = src.nbShare;
	}

	private static Account load(Context context)
	{
		String data = getPreferences(context).getString("account", null);
		if (data == null)
		{
			return null;
		}

		Parcel parcel = Parcel.obtain();
		try
		{
			byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return Account.CREATOR.createFromParcel(parcel);
		}
		catch (RuntimeException e)
		{
			// A record this version cannot read counts as signed out.
			Log.e(e);
			return null;
		}
		finally
		{
			parcel.recycle();
		}
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return Preferences.getSharedPreferences(context, AccountManager.class);
	}
}
