package com.solvarex.appygeek.advert;

import android.content.Context;
import android.ext.view.ViewUtils;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd.Image;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.solvarex.appygeek.R;

import java.util.List;

/**
 * Native ads of Google Mobile Ads. The two networks differ only by their request: AdMob (id 1)
 * and DoubleClick (id 40, publisher ad units).
 */
public abstract class GoogleNativeAdLoader extends NativeAdLoaderBase implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
{
	protected GoogleNativeAdLoader(Context context, int id, String name)
	{
		super(context, id, name);
	}

	@Override
	protected void load(String adUnitId, String unused)
	{
		// One SDK loader per ad; a failure answers through the ad listener.
		AdLoader loader = new AdLoader.Builder(getContext(), adUnitId)
			.forUnifiedNativeAd(this)
			.withAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					Log.e("Google", "Ad failed to load (" + errorCode + ")");
					notifyFailure();
				}
			})
			.build();

		Log.d("Google", "Loading ad...");
		loadAd(loader);
	}

	protected abstract void loadAd(AdLoader loader);

	@Override
	public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad)
	{
		Log.d("Google", "Ad loaded");
		notifySuccess(new GoogleNativeAd(getContext(), ad));
	}

	public static class AdMob extends GoogleNativeAdLoader
	{
		public AdMob(Context context)
		{
			super(context, 1, "AdMob");
		}

		public static void getDefaultParams(String[] params)
		{
			// Google's sample native ad unit
			params[0] = "ca-app-pub-3940256099942544/2247696110";
			params[1] = null;
		}

		@Override
		protected void loadAd(AdLoader loader)
		{
			loader.loadAd(new AdRequest.Builder().build());
		}
	}

	public static class DoubleClick extends GoogleNativeAdLoader
	{
		public DoubleClick(Context context)
		{
			super(context, 40, "DoubleClick");
		}

		public static void getDefaultParams(String[] params)
		{
			// Google's sample native ad unit for publishers
			params[0] = "/6499/example/native";
			params[1] = null;
		}

		@Override
		protected void loadAd(AdLoader loader)
		{
			loader.loadAd(new PublisherAdRequest.Builder().build());
		}
	}

	/**
	 * The SDK tracks clicks and impressions only inside its own ad view, so the default layout is
	 * wrapped in one and its views are handed to it on registration.
	 */
	private static class GoogleNativeAd extends NativeAdBase
	{
		private UnifiedNativeAd m_ad;

		public GoogleNativeAd(Context context, UnifiedNativeAd ad)
		{
			super(context);
			m_ad = ad;
		}

		@Override
		public View createView(ViewGroup parent)
		{
			UnifiedNativeAdView layout = new UnifiedNativeAdView(parent.getContext());
			layout.addView(createDefaultView(parent));
			return layout;
		}

		@Override
		public String getTitle()
		{
			return m_ad.getHeadline();
		}

		@Override
		public String getDescription()
		{
			return m_ad.getBody();
		}

		@Override
		public String getIconUrl()
		{
			Image icon = m_ad.getIcon();
			return icon!=null ? icon.getUri().toString() : null;
		}

		@Override
		public String getImageUrl()
		{
			List<Image> images = m_ad.getImages();
			return (images!=null && images.size()>0) ? images.get(0).getUri().toString() : null;
		}

		@Override
		public float getRating()
		{
			// Already out of five; null when the ad has none.
			Double rating = m_ad.getStarRating();
			return rating!=null ? rating.floatValue() : 0.0f;
		}

		@Override
		public String getAction()
		{
			return m_ad.getCallToAction();
		}

		@Override
		public String getInformationMessage()
		{
			return getResources().getString(R.string.edito_sponsored);
		}

		@Override
		public Drawable getInformationIcon()
		{
			// The SDK draws its own AdChoices icon in its ad view, so there is no icon or link here.
			return null;
		}

		@Override
		public String getInformationUrl()
		{
			return null;
		}

		@Override
		protected void registerView(View layout, View[] views)
		{
			UnifiedNativeAdView adview = (UnifiedNativeAdView) layout;
			adview.setHeadlineView(ViewUtils.findViewById(layout, R.id.title));
			adview.setBodyView(ViewUtils.findViewById(layout, R.id.desc));
			adview.setIconView(ViewUtils.findViewById(layout, R.id.icon));
			adview.setImageView(ViewUtils.findViewById(layout, R.id.img));
			adview.setCallToActionView(ViewUtils.findViewById(layout, R.id.action));
			adview.setNativeAd(m_ad);
		}

		@Override
		protected void unregisterView(View layout, View[] views)
		{
			((UnifiedNativeAdView) layout).destroy();
		}

		@Override
		public void destroy()
		{
			m_ad.destroy();
		}
	}
}
