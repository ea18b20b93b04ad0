// Stand-in for the store's billing service (Google Play billing): no payment is ever made here, so every product is unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BillingService
{
	private static final Set<String> s_paid = new HashSet<String>();

	/**
	 * Makes the store count sku as paid (or not). Nothing in the app calls it; a test may.
	 */
	public static synchronized void setPaid(String sku, boolean paid)
	{
		if (paid)
		{
			s_paid.add(sku);
		}
		else
		{
			s_paid.remove(sku);
		}
	}

	public static boolean isSupported(Context context)
	{
		return true;
	}

	/**
	 * The products the user owns.
	 */
	public static synchronized ArrayList<String> getPurchases(Context context)
	{
		return new ArrayList<String>(s_paid);
	}

	/**
	 * Buys sku: true once paid, false when the store refuses.
	 */
	public static synchronized boolean purchase(Activity activity, String sku, boolean subscription)
	{
		return s_paid.contains(sku);
	}
}
