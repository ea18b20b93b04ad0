package com.solvarex.appygeek.advert;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.solvarex.appygeek.R;

/**
 * Native ad loader for MoPub static native ads. Each load makes one SDK request.
 */
public class MoPubNativeAdLoader extends NativeAdLoaderBase implements MoPubNative.MoPubNativeNetworkListener
{
	public MoPubNativeAdLoader(Context context)
	{
		super(context, 17, "MoPub");
	}

	public static void getDefaultParams(String[] params)
	{
		// MoPub's sample native ad unit
		params[0] = "11a17b188668469fb0412708c3d16813";
		params[1] = null;
	}

	@Override
	protected void load(String adUnitId, String unused)
	{
		MoPubNative loader = new MoPubNative(getContext(), adUnitId, this);
		// The SDK serves only ads that a registered renderer can show. The views themselves are
		// filled by NativeAdBase.
		loader.registerAdRenderer(new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.native_ad).build()));

		Log.d("MoPub", "Loading ad...");
		loader.makeRequest();
	}

	@Override
	public void onNativeLoad(com.mopub.nativeads.NativeAd ad)
	{
		Log.d("MoPub", "Ad loaded");
		notifySuccess(new MoPubNativeAd(getContext(), ad));
	}

	@Override
	public void onNativeFail(NativeErrorCode error)
	{
		Log.e("MoPub", "Ad failed to load (" + error + ")");
		notifyFailure();
	}

	private static class MoPubNativeAd extends NativeAdBase
	{
		private com.mopub.nativeads.NativeAd m_ad;
		/**
		 * The assets; with only the static renderer registered, every ad is a static one.
		 */
		private StaticNativeAd m_assets;

		public MoPubNativeAd(Context context, com.mopub.nativeads.NativeAd ad)
		{
			super(context);
			m_ad = ad;
			m_assets = (StaticNativeAd) ad.getBaseNativeAd();
		}

		@Override
		public String getTitle()
		{
			return m_assets.getTitle();
		}

		@Override
		public String getDescription()
		{
			return m_assets.getText();
		}

		@Override
		public String getIconUrl()
		{
			return m_assets.getIconImageUrl();
		}

		@Override
		public String getImageUrl()
		{
			return m_assets.getMainImageUrl();
		}

		@Override
		public float getRating()
		{
			// Already out of five; null when the ad has none.
			Double rating = m_assets.getStarRating();
			return rating!=null ? rating.floatValue() : 0.0f;
		}

		@Override
		public String getAction()
		{
			return m_assets.getCallToAction();
		}

		@Override
		public String getInformationMessage()
		{
			return getResources().getString(R.string.edito_sponsored);
		}

		@Override
		public Drawable getInformationIcon()
		{
			return getResources().getDrawable(R.drawable.ic_adchoices);
		}

		@Override
		public String getInformationUrl()
		{
			return m_assets.getPrivacyInformationIconClickThroughUrl();
		}

		@Override
		protected void registerView(View layout, View[] views)
		{
			// The SDK tracks impressions and clicks on the whole layout.
			m_ad.prepare(layout);
		}

		@Override
		protected void unregisterView(View layout, View[] views)
		{
			m_ad.clear(layout);
		}

		@Override
		public void destroy()
		{
			m_ad.destroy();
		}
	}
}
