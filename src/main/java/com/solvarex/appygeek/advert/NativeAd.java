package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygeek.R;

/**
 * One loaded native advert, shown in a flow card: createView makes its view, bindView fills it.
 */
public abstract class NativeAd {
	/**
	 * Ads are kept an hour unless the network says otherwise.
	 */
	private static final long MAX_AGE = 60*60*1000L;

	private Context m_context;
	private long    m_time = System.currentTimeMillis();

	protected NativeAd(Context context) {
		m_context = context;
	}

	public Context getContext() {
		return m_context;
	}

	public Resources getResources() {
		return m_context.getResources();
	}

	public boolean isExpired() {
		return isExpired(MAX_AGE);
	}

	/**
	 * Whether the ad was loaded more than maxAge milliseconds ago.
	 */
	protected boolean isExpired(long maxAge) {
		return System.currentTimeMillis()-m_time > maxAge;
	}

	/**
	 * Releases the network's ad. Nothing to release by default.
	 */
	public void destroy() {
	}

	public abstract View createView(ViewGroup parent);

	public abstract void bindView(View view);

	/**
	 * Inflates the default native ad layout, with parent's context and layout params.
	 */
	protected View createDefaultView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad, parent, false);
	}
}
