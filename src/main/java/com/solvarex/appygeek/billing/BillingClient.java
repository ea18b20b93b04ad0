/*
 * Tracks which store products the user owns as a set of skus, loaded from preferences when the
 * single instance is built. purchase adds a sku after a successful store purchase, and refresh
 * replaces the whole set with the store's list; each change is written back by save. Every read or
 * write of the set holds the instance lock.
 */
package com.solvarex.appygeek.billing;

import android.app.Activity;
import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.android.vending.billing.BillingService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store's products the user owns. They are kept on disk, so they are known before the
 * first refresh of a session.
 */
public class BillingClient
{
	private static BillingClient s_instance;

	private final Context m_context;
	private final Set<String> m_purchases = new HashSet<String>();

	public static synchronized BillingClient getInstance(Context context)
	{
		if (s_instance == null)
		{
			// The instance lives as long as the process, so it keeps the application context
			// rather than the caller's.
			s_instance = new BillingClient(context.getApplicationContext());
		}
		return s_instance;
	}

	private BillingClient(Context context)
	{
		m_context = context;
		// With nothing saved yet, starts from an empty set.
		m_purchases.addAll(Preferences.getSharedPreferences(context, BillingClient.class).getStringSet("purchases", new HashSet<String>()));
	}

	public boolean isSupported()
	{
		return BillingService.isSupported(m_context);
	}

	/**
	 * The app sells subscriptions only, so any product owned is one.
	 */
	public synchronized boolean isSubscribed()
	{
		return !m_purchases.isEmpty();
	}

	public synchronized boolean isPurchased(String sku)
	{
		return m_purchases.contains(sku);
	}

	public void purchase(Activity activity, String sku, boolean subscription, BillingListener listener)
	{
		if (BillingService.purchase(activity, sku, subscription))
		{
			synchronized (this)
			{
				m_purchases.add(sku);
				save();
			}
			listener.onSuccess();
		}
		else
		{
			listener.onFailure("Not paid");
		}
	}

	/**
	 * Asks the store for the products owned; listener may be null.
	 */
	public void refresh(final BillingListener listener)
	{
		new AsyncTask<Object>(m_context)
		{
			@Override
			protected void doInBackground() throws Exception
			{
				try
				{
					// Both outcomes go through publishProgress, so onProgressUpdate tells them
					// apart by type: a List of skus or a Throwable.
					publishProgress(BillingService.getPurchases(getContext()));
				}
				catch (Exception e)
				{
					publishProgress(e);
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onProgressUpdate(Object result)
			{
				if (result instanceof List)
				{
					synchronized (BillingClient.this)
					{
						// Clearing first drops products the store no longer lists as owned.
						m_purchases.clear();
						m_purchases.addAll((List<String>) result);
						save();
					}
					if (listener != null)
					{
						listener.onSuccess();
					}
				}
				else
				{
					Log.e((Throwable) result);
					if (listener != null)
					{
						listener.onFailure(((Throwable) result).getMessage());
					}
				}
			}
		}.execute();
	}

	private void save()
	{
		// Stores a copy, since a set given to putStringSet must not change afterwards; callers
		// hold the lock.
		Preferences.getSharedPreferences(m_context, BillingClient.class).edit().putStringSet("purchases", new HashSet<String>(m_purchases)).apply();
	}
}
