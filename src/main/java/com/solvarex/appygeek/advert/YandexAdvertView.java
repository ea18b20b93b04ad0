/*
 * Shows Yandex banners or interstitials and reports the outcome to the AdvertView base. The
 * constructor chooses the ad object from type. load activates the metrics SDK once per process,
 * sets the block id and listener, and sends a plain request. The listener callbacks turn loaded
 * and failed events into notifySuccess and notifyFailure, and an interstitial is shown as soon as
 * it loads.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

public class YandexAdvertView extends AdvertView implements AdEventListener, InterstitialEventListener
{
	/**
	 * Static, so only the appid from the first load is activated; appids passed to later loads are
	 * not applied.
	 */
	private static boolean m_initialized;

	private AdView m_adview;
	private InterstitialAd m_interstitial;

	public YandexAdvertView(Context context, int type)
	{
		super(context, 57, "Yandex", type);

		// A non-zero type makes a banner; zero makes an interstitial. Only one of m_adview and
		// m_interstitial is set, so getView returns null for interstitials.
		if(type != 0)
		{
			AdSize size = null;

			// Case 3 maps to 320x50 like case 1; any other full type leaves size null.
			switch(getFullType())
			{
				case 1:
					size = AdSize.BANNER_320x50;
					break;
				case 2:
					size = AdSize.BANNER_300x250;
					break;
				case 3:
					size = AdSize.BANNER_320x50;
					break;
				case 4:
					size = AdSize.BANNER_728x90;
					break;
			}

			m_adview = new AdView(getContext());
			m_adview.setAdSize(size);
		}
		else
		{
			m_interstitial = new InterstitialAd(getContext());
		}
	}

	public static void getDefaultParams(String[] params, int type)
	{
		params[0] = "YOUR_YANDEX_METRICA_API_KEY";
		// Demo values. The block id depends on whether type is zero.
		params[1] = (type == 0) ? "R-M-DEMO-320x480" : "R-M-DEMO-320x50";
	}

	@Override
	protected View getView()
	{
		return m_adview;
	}

	@Override
	protected void load(String appid, String id)
	{
		if(!m_initialized)
		{
			YandexMetrica.activate(getContext(), appid);
			m_initialized = true;
		}

		if(isInterstitial())
		{
			m_interstitial.setBlockId(id);
			m_interstitial.setInterstitialEventListener(this);

			AdRequest request = AdRequest.builder().build();
			m_interstitial.loadAd(request);
		}
		else
		{
			m_adview.setBlockId(id);
			m_adview.setAdEventListener(this);

			AdRequest request = AdRequest.builder().build();
			m_adview.loadAd(request);
		}
	}

	// Ads

	@Override
	public void onAdLoaded()
	{
		Log.d("Yandex", "Ad loaded");

		notifySuccess();
	}

	@Override
	public void onAdFailedToLoad(AdRequestError error)
	{
		Log.e("Yandex", "Ad failed to load (" + error.getDescription() + ")");

		notifyFailure();
	}

	@Override
	public void onAdOpened()
	{
		Log.d("Yandex", "Ad opened");
	}

	@Override
	public void onAdClosed()
	{
		Log.d("Yandex", "Ad closed");
	}

	@Override
	public void onAdLeftApplication()
	{
		Log.d("Yandex", "Ad left application");
	}

	// Interstitials

	@Override
	public void onInterstitialLoaded()
	{
		Log.d("Yandex", "Ad interstitial loaded");

		// show is requested before success is reported, so the interstitial is already being shown
		// when the base class hears of it.
		m_interstitial.show();

		notifySuccess();
	}

	@Override
	public void onInterstitialFailedToLoad(AdRequestError error)
	{
		Log.e("Yandex", "Ad interstitial failed to load (" + error.getDescription() + ")");

		notifyFailure();
	}

	@Override
	public void onInterstitialShown()
	{
		Log.d("Yandex", "Ad interstitial shown");
	}

	@Override
	public void onInterstitialDismissed()
	{
		Log.d("Yandex", "Ad interstitial dismissed");
	}
}
