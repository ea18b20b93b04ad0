/*
 * Loads one native ad through the Yandex Mobile Ads SDK and wraps it for the shared native-ad base
 * class. load activates YandexMetrica once per process, then starts a request whose result arrives
 * through the listener callbacks below, which report to notifySuccess or notifyFailure. Each
 * loaded ad becomes a YandexNativeAd that holds either a content ad or an app-install ad. Its
 * createView wraps the default ad layout in the matching SDK ad view. Its bindView later registers
 * that layout's child views with the SDK and binds the ad.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.ext.view.ViewUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.R;
import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAdView;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeContentAdView;
import com.yandex.mobile.ads.nativeads.RatingView;

public class YandexNativeAdLoader extends NativeAdLoaderBase implements com.yandex.mobile.ads.nativeads.NativeAdLoader.OnLoadListener
{
	/**
	 * Shared by every loader instance, so YandexMetrica.activate runs only on the first load in
	 * the process, with whatever API key that call passed.
	 */
	private static boolean
		m_initialized;

	public YandexNativeAdLoader(Context context)
	{
		super(context, 57, "Yandex");
	}

	/**
	 * Fills the first two slots of params, so the array needs a length of two or more; the block
	 * id alternates between two values depending on whether the current Unix second is even.
	 */
	public static void getDefaultParams(String[] params)
	{
		params[0] = "YOUR_YANDEX_METRICA_API_KEY";
		params[1] = (((System.currentTimeMillis() / 1000) % 2 == 0) ? "R-M-DEMO-native-c" : "R-M-DEMO-native-i");
	}

	@Override protected void load(String apiKey, String blockId)
	{
		if(!m_initialized)
		{
			YandexMetrica.activate(getContext(), apiKey);
			m_initialized = true;
		}
		// A new SDK loader is made on each call, with this object as its listener, so results
		// reach the callbacks below.
		com.yandex.mobile.ads.nativeads.NativeAdLoader loader = new com.yandex.mobile.ads.nativeads.NativeAdLoader(getContext(), blockId);
		loader.setOnLoadListener(this);

		AdRequest adRequest = AdRequest.builder().build();
		loader.loadAd(adRequest);
	}

	@Override public void onContentAdLoaded(NativeContentAd contentAd)
	{
		Log.d("Yandex", "Content ad loaded");
		notifySuccess(new YandexNativeAd(getContext(), contentAd));
	}

	@Override public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd)
	{
		Log.d("Yandex", "App install ad loaded");
		notifySuccess(new YandexNativeAd(getContext(), appInstallAd));
	}

	@Override public void onAdFailedToLoad(AdRequestError adRequestError)
	{
		Log.e("Yandex", "Ad failed to load (" + adRequestError.getDescription() + ")");
		notifyFailure();
	}

	/* Inner classes */

	private static class YandexNativeAd extends NativeAd
	{
		/**
		 * The constructor used decides which of these two fields is set; createView and bindView
		 * test m_contentAd for null and take the app-install path otherwise.
		 */
		private NativeContentAd
			m_contentAd;
		private NativeAppInstallAd
			m_appInstallAd;

		public YandexNativeAd(Context context, NativeContentAd contentAd)
		{
			super(context);
			m_contentAd = contentAd;
		}

		public YandexNativeAd(Context context, NativeAppInstallAd appInstallAd)
		{
			super(context);
			m_appInstallAd = appInstallAd;
		}

		@Override public View createView(ViewGroup parent)
		{
			ViewGroup layout;

			// The SDK view type must match the ad kind, because bindView reads the same view back
			// as NativeContentAdView or NativeAppInstallAdView.
			if(m_contentAd != null)
				layout = new NativeContentAdView(getContext());
			else
				layout = new NativeAppInstallAdView(getContext());
			View view = createDefaultView(parent);

			// bindView finds this wrapper again by R.id.layout, so the id must stay on the outer
			// view.
			layout.setId(R.id.layout);
			layout.addView(view);

			return layout;
		}

		@Override public void bindView(View view)
		{
			try
			{
				if(m_contentAd != null)
				{
					NativeContentAdView layout = ViewUtils.findViewById(view, R.id.layout);
					populateView(layout, m_contentAd);
				}
				else
				{
					NativeAppInstallAdView layout  = ViewUtils.findViewById(view, R.id.layout);
					populateView(layout, m_appInstallAd);
				}
			}
			catch(NativeAdException e)
			{
				// The checked SDK exception is rethrown unchecked, since bindView declares no
				// checked exceptions.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Registers the default layout's children with their SDK roles and hides the info icon,
		 * the star rating and the action button, which this variant leaves unused.
		 */
		private static void populateView(NativeContentAdView layout, NativeContentAd ad) throws NativeAdException
		{
			layout.setIconView(ViewUtils.findViewById(layout, R.id.icon));
			layout.setTitleView(ViewUtils.findViewById(layout, R.id.title));
			layout.setSponsoredView(ViewUtils.findViewById(layout, R.id.info_msg));
			ViewUtils.findViewById(layout, R.id.info_icon).setVisibility(View.GONE);
			layout.setBodyView(ViewUtils.findViewById(layout, R.id.desc));
			layout.setImageView(ViewUtils.findViewById(layout, R.id.img));
			layout.setWarningView(ViewUtils.findViewById(layout, R.id.warning));
			ViewUtils.findViewById(layout, R.id.stars).setVisibility(View.GONE);
			layout.setDomainView(ViewUtils.findViewById(layout, R.id.domain));
			layout.setAgeView(ViewUtils.findViewById(layout, R.id.age));
			ViewUtils.findViewById(layout, R.id.action).setVisibility(View.GONE);

			// Binding comes after every view is registered, and setupImage runs after binding so
			// it sees the drawables that binding set.
			ad.bindContentAd(layout);

			setupImage(layout);
		}

		/**
		 * Unlike the content variant, R.id.domain holds the price, and the rating and action views
		 * are registered instead of hidden. R.id.img is not registered, so setupImage may fill it
		 * from the icon.
		 */
		private static void populateView(NativeAppInstallAdView layout, NativeAppInstallAd ad) throws NativeAdException
		{
			layout.setIconView(ViewUtils.findViewById(layout, R.id.icon));
			layout.setTitleView(ViewUtils.findViewById(layout, R.id.title));
			layout.setSponsoredView(ViewUtils.findViewById(layout, R.id.info_msg));
			ViewUtils.findViewById(layout, R.id.info_icon).setVisibility(View.GONE);
			layout.setBodyView(ViewUtils.findViewById(layout, R.id.desc));
			layout.setWarningView(ViewUtils.findViewById(layout, R.id.warning));
			RatingView ratingView = ViewUtils.findViewById(layout, R.id.rating);
			layout.setRatingView(ratingView);
			layout.setPriceView(ViewUtils.findViewById(layout, R.id.domain));
			layout.setAgeView(ViewUtils.findViewById(layout, R.id.age));
			layout.setCallToActionView(ViewUtils.findViewById(layout, R.id.action));

			ad.bindAppInstallAd(layout);

			setupImage(layout);
		}

		/**
		 * Makes both image views show something: when one has no drawable it borrows the other's,
		 * so with only an icon set, img gets the icon's drawable. Both are then made visible, even
		 * if both are still empty.
		 */
		private static void setupImage(View view)
		{
			ImageView icon = ViewUtils.findViewById(view, R.id.icon);
			ImageView img = ViewUtils.findViewById(view, R.id.img);

			if(img.getDrawable() == null)
				img.setImageDrawable(icon.getDrawable());
			if(icon.getDrawable() == null)
				icon.setImageDrawable(img.getDrawable());
			icon.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
		}
	}
}
