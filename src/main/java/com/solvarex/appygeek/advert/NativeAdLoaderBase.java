/*
 * Adapts providers that fetch one advert per call to the batch loader. load(limit) starts limit
 * single loads, counts their outcomes down in m_size and collects the successes in m_ads.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdLoaderBase extends NativeAdLoader {
	private int m_size;

	private ArrayList<NativeAd> m_ads = new ArrayList();

	protected NativeAdLoaderBase(Context context, int id, String name) {
		super(context, id, name);
	}

	@Override
	protected final void load(String param1, String param2, int limit) {
		m_size = limit;
		m_ads = new ArrayList();
		for (int i=0; i<limit; i++) load(param1, param2);
	}

	protected abstract void load(String param1, String param2);

	@Override
	protected final void notifySuccess(List<NativeAd> ads) {
		// Shouldn't be called
		throw new RuntimeException("Implementation error");
	}

	protected void notifySuccess(NativeAd ad) {
		notifyResult(ad);
	}

	@Override
	protected void notifyFailure() {
		notifyResult(null);
	}

	private void notifyResult(NativeAd ad) {
		if (ad!=null) m_ads.add(ad);

		// The batch is reported once, after the last outcome; with limit 3, two ads and one
		// failure report success with two ads.
		if (--m_size==0) {
			if (m_ads.size()>0) {
				super.notifySuccess(m_ads);
			} else {
				super.notifyFailure();
			}
		}
	}
}
