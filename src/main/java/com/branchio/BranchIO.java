package com.branchio;

import android.app.Activity;

/**
 * Deferred deep links are resolved by Branch's server through its SDK, which this build does not
 * carry: there is never a deep link.
 */
public class BranchIO
{
	public interface DeepLinkListener
	{
		void onResult(String deepLinkURL);
	}

	public BranchIO(Activity activity)
	{
	}

	public void getDeepLink(String scheme, boolean firstSession, DeepLinkListener listener)
	{
		listener.onResult(null);
	}
}
