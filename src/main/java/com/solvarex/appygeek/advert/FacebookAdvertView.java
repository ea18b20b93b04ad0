/*
 * Shows Facebook Audience Network banners or interstitials through the AdvertView base. The
 * constructor uses type to decide: a nonzero type gets a FrameLayout host and an AdSize chosen
 * from getFullType. load then creates either an InterstitialAd or an AdView of that size and adds
 * it to the host. Before an interstitial loads, it is checked against a daily cap kept in the
 * "facebook" shared preferences, and a capped request fails at once. SDK callbacks end in
 * notifySuccess or notifyFailure, and destroy releases whichever SDK object exists.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solvarex.appygeek.cms.API;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookAdvertView extends AdvertView implements AdListener, InterstitialAdListener
{
    private AdView m_adview;
    private InterstitialAd m_interstitial;
    private FrameLayout m_layout;
    private AdSize m_size;

    ////////////////////////////////////////////////////////////////////////////

    public FacebookAdvertView(Context context, int type)
    {
        super(context, 46, "Facebook", type);

        // Type 0 creates no host layout, so getView returns null for it.
        if (type != 0)
        {
            m_layout = new FrameLayout(getContext());

            // Full types 3 and 4 share the height-90 banner; a full type outside 1 to 4 leaves
            // m_size null.
            switch (getFullType())
            {
                case 1:
                    m_size = AdSize.BANNER_HEIGHT_50;
                    break;

                case 2:
                    m_size = AdSize.RECTANGLE_HEIGHT_250;
                    break;

                case 3:
                case 4:
                    m_size = AdSize.BANNER_HEIGHT_90;
                    break;
            }
        }
    }

    /**
     * For placements 0 and 1, isTablet picks the phone or tablet id; placement 2 has a single id,
     * and any other placement leaves pids untouched.
     */
    public static void getDefaultParams(String[] pids, int placement)
    {
        switch (placement)
        {
            case 0:
                pids[0] = !isTablet() ? "FACEBOOK_PLACEMENT_ID_TYPE0_PHONE" : "FACEBOOK_PLACEMENT_ID_TYPE0_TABLET";
                pids[1] = null;
                break;

            case 1:
                pids[0] = !isTablet() ? "FACEBOOK_PLACEMENT_ID_TYPE1_PHONE" : "FACEBOOK_PLACEMENT_ID_TYPE1_TABLET";
                pids[1] = null;
                break;

            case 2:
                pids[0] = "FACEBOOK_PLACEMENT_ID_TYPE2";
                pids[1] = null;
                break;
        }
    }

    @Override
    protected View getView()
    {
        return m_layout;
    }

    @Override
    protected void load(String pid, String apk)
    {
        // isCapping runs only for interstitials, and it counts each such request, including one it
        // then refuses.
        if (isInterstitial() && isCapping())
        {
            Log.d("FacebookAds", "Ad interstitial skipped");
            notifyFailure();
        }
        else
        {
            if (isInterstitial())
            {
                // Both SDK objects are built from the activity rather than from the plain context.
                m_interstitial = new InterstitialAd(getActivity(), pid);
                m_interstitial.setAdListener(this);
                m_interstitial.loadAd();
            }
            else
            {
                m_adview = new AdView(getActivity(), pid, m_size);
                m_adview.setAdListener(this);
                m_adview.loadAd();
            }

            // The banner goes into the host layout that getView returns; that layout exists only
            // for nonzero types.
            if (m_layout != null)
                m_layout.addView(m_adview);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdLoaded(Ad ad)
    {
        // An interstitial is shown as soon as it loads; if show throws, the request is reported as
        // failed and notifySuccess is skipped.
        if (isInterstitial())
        {
            try
            {
                m_interstitial.show();
            }
            catch (Exception ex)
            {
                Log.e("FacebookAds", "Ad error (" + ex.getMessage() + ")");
                notifyFailure();
                return;
            }
        }

        Log.d("FacebookAds", "Ad loaded");
        notifySuccess();
    }

    @Override
    public void onError(Ad ad, AdError error)
    {
        Log.e("FacebookAds", "Ad error (" + error.getErrorMessage() + ")");
        notifyFailure();
    }

    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInterstitialDisplayed(Ad ad)
    {
        Log.d("FacebookAds", "Ad interstitial displayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad)
    {
        Log.d("FacebookAds", "Ad interstitial dismissed");
    }

    @Override
    public void onAdClicked(Ad ad)
    {
        Log.d("FacebookAds", "Ad clicked");
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void destroy()
    {
        // Either object may be null, depending on which branch load took or whether load ran at
        // all.
        if (m_adview != null)
            m_adview.destroy();

        if (m_interstitial != null)
            m_interstitial.destroy();
    }

    ///////////////////////////////////////////////////////////////////////////

    // Counts today's interstitial requests and tells whether the daily cap is exceeded
    private boolean isCapping()
    {
        // The date string uses the device's default time zone, so the daily count restarts at
        // local midnight.
        String now = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int times, max = API.getInt("facebook_capping");
        SharedPreferences prefs = Preferences.getSharedPreferences(getContext(), "facebook");

        String date = prefs.getString("date", "1970-01-01");
        times = prefs.getInt("times", 0);

        // A stored date that differs from today means a new day, so the count restarts before this
        // request is added.
        if (!date.equals(now))
            times = 0;

        times++;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("date", now);
        editor.putInt("times", times);
        editor.apply();

        // With facebook_capping set to 3, the fourth request of the day raises times to 4 and
        // returns true; a cap of 0 or less never caps.
        return (max > 0) && (times > max);
    }
}
