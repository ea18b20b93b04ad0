/*
 * Loads one Facebook native ad per request and adapts it to the app's native ad interface. load
 * creates an SDK NativeAd with this object as both its ad listener and its impression listener.
 * onAdLoaded wraps the returned ad in FacebookNativeAd and passes it to notifySuccess, and onError
 * reports failure. The wrapper maps the text, icon and rating fields and supplies the AdChoices
 * label, icon and link. On registerView it inserts a MediaView beside the image view, and
 * unregisterView later removes that MediaView.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.MediaView;
import com.solvarex.appygeek.R;

import java.util.Arrays;

public class FacebookNativeAdLoader extends NativeAdLoaderBase implements AdListener, ImpressionListener
{
    public FacebookNativeAdLoader(Context context)
    {
        super(context, 46, "Facebook");
    }

    public static void getDefaultParams(String[] pids)
    {
        // isTablet picks the phone or tablet id for slot 0; slot 1 is set to null.
        pids[0] = !AdvertView.isTablet() ? "FACEBOOK_NATIVE_PLACEMENT_ID_PHONE" : "FACEBOOK_NATIVE_PLACEMENT_ID_TABLET";
        pids[1] = null;
    }

    @Override
    protected void load(String pid, String apk)
    {
        // The ad is not kept in a field; onAdLoaded receives it back as its Ad argument and casts
        // it to NativeAd.
        com.facebook.ads.NativeAd ad = new com.facebook.ads.NativeAd(getContext(), pid);
        ad.setAdListener(this);
        ad.setImpressionListener(this);

        Log.d("FacebookAds", "Loading ad...");
        ad.loadAd();
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        Log.d("FacebookAds", "Ad loaded");
        notifySuccess(new FacebookNativeAd(getContext(), (com.facebook.ads.NativeAd) ad));
    }

    @Override
    public void onError(Ad ad, AdError error)
    {
        Log.e("FacebookAds", "Ad error (" + error.getErrorMessage() + ")");
        notifyFailure();
    }

    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdClicked(Ad ad)
    {
        Log.d("FacebookAds", "Ad clicked");
    }

    @Override
    public void onLoggingImpression(Ad ad)
    {
        Log.d("FacebookAds", "Ad impression");
    }

    ////////////////////////////////////////////////////////////////////////////

    private static class FacebookNativeAd extends NativeAdBase
    {
        private com.facebook.ads.NativeAd m_ad;

        public FacebookNativeAd(Context context, com.facebook.ads.NativeAd ad)
        {
            super(context);
            m_ad = ad;
        }

        @Override
        public String getTitle()
        {
            return m_ad.getAdTitle();
        }

        @Override
        public String getDescription()
        {
            return m_ad.getAdBody();
        }

        @Override
        public String getIconUrl()
        {
            // Returns null when the SDK supplies no icon image.
            return m_ad.getAdIcon() != null ? m_ad.getAdIcon().getUrl() : null;
        }

        @Override
        public String getImageUrl()
        {
            // No cover image URL is given; the creative is shown through the MediaView that
            // registerView adds.
            return null;
        }

        @Override
        public float getRating()
        {
            com.facebook.ads.NativeAd.Rating rating = m_ad.getAdStarRating();
            // Normalizes to a five-star scale: a value of 8 on a scale of 10 gives 5.0 × 8 / 10 =
            // 4.0; a missing rating gives 0.
            return rating != null ? (float)((5.0 * rating.getValue()) / rating.getScale()) : 0.0f;
        }

        @Override
        public String getAction()
        {
            return m_ad.getAdCallToAction();
        }

        @Override
        public String getInformationMessage()
        {
            Resources res = getResources();
            return res.getString(R.string.edito_sponsored);
        }

        @Override
        public Drawable getInformationIcon()
        {
            Resources res = getResources();
            return res.getDrawable(R.drawable.ic_adchoices);
        }

        @Override
        public String getInformationUrl()
        {
            return "http://m.facebook.com/ads/ad_choices";
        }

        @Override
        protected void registerView(View layout, View[] views)
        {
            // The container and all listed views are registered with the SDK for interaction.
            m_ad.registerViewForInteraction(layout, Arrays.asList(views));

            for (View view: views)
            {
                int id = view.getId();
                switch (id)
                {
                    // Only the view with id img gets special handling; other listed views are left
                    // as the SDK registered them.
                    case R.id.img:
                        // Put a media view right after the image view
                        MediaView mediaview = new MediaView(getContext(), null);
                        mediaview.setId(R.id.media_view);
                        mediaview.setAutoplay(false);

                        ViewGroup parent = (ViewGroup) view.getParent();
                        int index = parent.indexOfChild(view);

                        // Inserted at index + 1 with the image view's own layout params, so it
                        // sits right after the image in the same parent; the image view itself
                        // stays.
                        parent.addView(mediaview, index + 1, view.getLayoutParams());
                        mediaview.setNativeAd(m_ad);
                        break;
                }
            }
        }

        @Override
        protected void unregisterView(View layout, View[] views)
        {
            // Clears click handling on every listed view and then removes the MediaView, so a
            // later registerView does not stack a second one.
            m_ad.unregisterView();

            for (View view: views)
            {
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            // Found by the id that registerView gave it; null when no img view was registered.
            MediaView mediaview = (MediaView) layout.findViewById(R.id.media_view);
            if (mediaview != null)
            {
                ViewGroup parent = (ViewGroup) mediaview.getParent();
                parent.removeView(mediaview);
            }
        }

        @Override
        public boolean isExpired()
        {
            // Passes a lifetime of 3,600,000 ms, which is one hour, to the base class check.
            return isExpired(60*60*1000L);
        }

        @Override
        public void destroy()
        {
            // Releases the SDK ad held by this wrapper.
            m_ad.destroy();
        }
    }
}
