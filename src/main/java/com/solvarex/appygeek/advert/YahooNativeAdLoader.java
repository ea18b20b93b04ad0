/*
 * Fetches native ads from the Flurry SDK and wraps each fetched ad as a YahooNativeAd. load
 * creates one FlurryAdNative per request, adds location targeting when a location is known, starts
 * the fetch and keeps the ad in the static REFS list. onFetched, or an onError of type FETCH,
 * reports the outcome and removes the ad from that list. YahooNativeAd reads named assets from the
 * Flurry ad, falls back to defaults when an asset is missing, and passes tracking, expiry and
 * destroy on to it.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.solvarex.appygeek.R;

import java.util.ArrayList;

public class YahooNativeAdLoader extends NativeAdLoaderBase implements FlurryAdNativeListener
{
    // Keeps pending ads referenced until they are fetched or fail
    private static final ArrayList<FlurryAdNative> REFS = new ArrayList<FlurryAdNative>();

	public YahooNativeAdLoader(Context context)
	{
		super(context, 51, "Yahoo");
	}

	/**
	 * Fills both slots and leaves the second one null.
	 */
	public static void getDefaultParams(String[] params)
	{
		params[0] = "NR_Android-Phone_Native-Ad";
		params[1] = null;
	}

	@Override
	protected void load(String appid, String id)
	{
        // appid is passed to the Flurry ad; id is not used here.
        FlurryAdNative ad = new FlurryAdNative(getContext(), appid);
        ad.setListener(this);

        Location location = getLocation();

        if(location != null)
        {
            FlurryAdTargeting targeting = new FlurryAdTargeting();
            // Coordinates are narrowed from double to float because the targeting call takes
            // floats.
            targeting.setLocation((float)location.getLatitude(), (float)location.getLongitude());
            ad.setTargeting(targeting);
        }

        Log.d("Yahoo", "Fetching ad...");
        ad.fetchAd();

        REFS.add(ad);
	}

    @Override 
    public void onFetched(FlurryAdNative ad)
    {
        Log.d("Yahoo", "Ad fetched");

        // The wrapper holds its own reference to ad, so the entry in REFS is no longer needed.
        notifySuccess(new YahooNativeAd(getContext(), ad));
        REFS.remove(ad);
    }

    @Override 
    public void onError(FlurryAdNative ad, FlurryAdErrorType type, int code)
    {
        Log.e("Yahoo", "Ad error " + code + " (" + type + ")");

        // Only fetch errors end the request; errors of other types are only logged, and the ad
        // stays in REFS.
        if(type == FlurryAdErrorType.FETCH)
        {
            notifyFailure();
            REFS.remove(ad);
        }
    }

    @Override 
    public void onClicked(FlurryAdNative ad)
    {
        Log.d("Yahoo", "Ad clicked");
    }

    @Override 
    public void onImpressionLogged(FlurryAdNative ad)
    {
        Log.d("Yahoo", "Ad impression logged");
    }

    @Override 
    public void onExpanded(FlurryAdNative ad)
    {
    }

    @Override 
    public void onCollapsed(FlurryAdNative ad)
    {
    }

    @Override 
    public void onShowFullscreen(FlurryAdNative ad)
    {
    }

    @Override 
    public void onCloseFullscreen(FlurryAdNative ad)
    {
    }

    @Override 
    public void onAppExit(FlurryAdNative ad)
    {
    }

	private static class YahooNativeAd extends NativeAdBase
	{
		private FlurryAdNative m_ad;

		public YahooNativeAd(Context context, FlurryAdNative ad)
		{
			super(context);
			m_ad = ad;
		}

		/**
		 * A missing asset yields def, so the title and description become empty strings and the
		 * image URLs become null.
		 */
		private String getString(String name, String def)
		{
			FlurryAdNativeAsset asset = m_ad.getAsset(name);
			return (asset != null) ? asset.getValue() : def;
		}

		@Override
		public String getTitle()
        {
            return getString("source", "");
        }

		@Override
		public String getDescription()
        {
            return getString("headline", "");
        }

		@Override
		public String getIconUrl()
		{
			return getString("secImage", null);
		}

		@Override
		public String getImageUrl()
		{
			return getString("secHqImage", null);
		}

		@Override
		public float getRating()
		{
			// Unless showRating is exactly "true", the rating is 0.
			boolean show = getString("showRating", "false").equals("true");

			if(show)
			{
				// Rating comes as "score/max", scaled to five stars
				String rating = getString("appRating", "0/100");
				// For "7/10" this gives 5 × 7 / 10 = 3.5; the default "0/100" gives 0.
				String[] parts = rating.split("/");
				return 5.0f * Integer.parseInt(parts[0]) / Integer.parseInt(parts[1]);
			}
			else
			{
				return 0;
			}
		}

		@Override
		public String getAction()
		{
			// Any non-empty appCategory gets the install label; everything else gets learn more.
			boolean installable = !getString("appCategory", "").equals("");

			Resources resources = getResources();
			return resources.getString(installable ? R.string.install : R.string.learn_more);
		}

		@Override
		public String getInformationMessage()
		{
			Resources resources = getResources();
			return resources.getString(R.string.edito_sponsored);
		}

		@Override
		public Drawable getInformationIcon()
		{
			Resources resources = getResources();
			return resources.getDrawable(R.drawable.ic_starburst);
		}

		@Override
		public String getInformationUrl()
		{
			return "http://info.yahoo.com/privacy/us/yahoo/relevantads.html";
		}

		@Override
        protected void registerView(View root, View[] views)
        {
        	// Only root is tracked; the individual views are ignored.
        	m_ad.setTrackingView(root);
        }

		@Override
        protected void unregisterView(View root, View[] views)
		{
			m_ad.removeTrackingView();
		}

		@Override
		public boolean isExpired()
		{
			return m_ad.isExpired();
		}

		@Override
		public void destroy()
		{
			m_ad.destroy();
		}
	}
}
