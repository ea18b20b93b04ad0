/*
 * Wraps the Cheetah ad SDK's native ad list loader behind NativeAdLoader. load initializes the SDK
 * once per process, creates a list manager with this object as its listener, and requests count
 * ads. The SDK answers through adLoaded or adFailedToLoad. A nonempty list is wrapped ad by ad in
 * CheetahNativeAd and passed up through notifySuccess, while an empty list or an SDK error ends in
 * notifyFailure. The static initialization flag is shared by every instance of the loader.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.nativead.INativeAdListListener;
import com.cmcm.adsdk.nativead.NativeAdListManager;
import com.cmcm.baseapi.ads.INativeAd;
import com.solvarex.appygeek.R;

import java.util.ArrayList;
import java.util.List;

public class CheetahNativeAdLoader extends NativeAdLoader implements INativeAdListListener
{
    private static final String TAG = "Cheetah";
    /**
     * Static, so CMAdManager.applicationInit runs only on the first load in the process; nothing
     * resets it.
     */
    private static boolean m_initialized = false;
    /**
     * Replaced on each load; adLoaded reads the ad list from whichever manager was created last.
     */
    private NativeAdListManager m_manager;

    public CheetahNativeAdLoader(Context context)
    {
        super(context, 56, "Cheetah");
    }

    /**
     * Writes the default placement id into slot 0 and null into slot 1, so pids must hold at least
     * two elements.
     */
    public static void getDefaultParams(String[] pids)
    {
        pids[0] = "CHEETAH_POSID";
        pids[1] = null;
    }

    @Override
    protected void load(String pid, String apk, int count)
    {
        // On this first call pid must be at least four characters long, or substring throws
        // StringIndexOutOfBoundsException.
        if (!m_initialized)
        {
            // The first four characters of the placement id are the media id
            String id = pid.substring(0, 4);
            CMAdManager.applicationInit(getContext(), id);
            m_initialized = true;
        }

        // The manager is given this object as its listener, so the SDK reports back through
        // onLoadProcess, adLoaded and adFailedToLoad.
        m_manager = new NativeAdListManager(getContext(), pid, this);

        Log.d(TAG, "Loading ad...");
        m_manager.loadAds(count);
    }

    @Override
    public void onLoadProcess()
    {
        Log.d(TAG, "Ad loading...");
    }

    @Override
    public void adLoaded()
    {
        List<INativeAd> list = m_manager.getAdList();
        // An empty list is handled as no fill: it goes through adFailedToLoad with 10002, which
        // logs NO_FILL_ERROR and reports failure.
        if (list.size() > 0)
        {
            Log.d(TAG, "Ad loaded");
            _notifySuccess(list);
        }
        else
            adFailedToLoad(10002);
    }

    @Override
    public void adFailedToLoad(int error)
    {
        Log.e(TAG, "Ad failed to load (" + getErrorMessage(error) + ")");
        notifyFailure();
    }

    @Override
    public void adClicked(INativeAd ad)
    {
        Log.d(TAG, "Ad clicked");
    }

    ////////////////////////////////////////////////////////////////////////////

    private void _notifySuccess(List<INativeAd> list)
    {
        // Wraps each SDK ad, in list order, in a CheetahNativeAd that shares this loader's
        // context, then hands the whole list up in a single notifySuccess call.
        ArrayList<NativeAd> ads = new ArrayList<>();
        for (INativeAd ad : list)
            ads.add(new CheetahNativeAd(getContext(), ad));

        notifySuccess(ads);
    }

    ////////////////////////////////////////////////////////////////////////////

    private static String getErrorMessage(int err)
    {
        // Used only to make log lines readable; an unmapped code such as 42 is printed as "42".
        switch (err)
        {
            case 10001: return "NO_CONFIG_ERROR";
            case 10002: return "NO_FILL_ERROR";
            case 10003: return "INTERNAL_ERROR";
            case 10004: return "TIMEOUT_ERROR";
            case 10005: return "NO_AD_TYPE_EROOR";
            case 10006: return "NETWORK_ERROR";
            case 10007: return "FREQUENCY_CONTROL";
            case 10008: return "PICKS_LOAD_ERROR";
            case 10009: return "PARAMS_ERROR";
            case 10010: return "SIZE_ERROR";
            default: return "" + err;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private static class CheetahNativeAd extends NativeAdBase
    {
        /**
         * Every getter reads straight from this SDK ad, so values reflect the SDK object at the
         * time of the call.
         */
        private INativeAd m_ad;

        public CheetahNativeAd(Context context, INativeAd ad)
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
            return m_ad.getAdIconUrl();
        }

        @Override
        public String getImageUrl()
        {
            return m_ad.getAdCoverImageUrl();
        }

        @Override
        public float getRating()
        {
            // The SDK's star rating is narrowed to float without rescaling.
            return (float) m_ad.getAdStarRating();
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
            // Shows the app's own sponsored label; getInformationIcon and getInformationUrl return
            // null.
            return res.getString(R.string.edito_sponsored);
        }

        @Override
        public Drawable getInformationIcon()
        {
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
            // Only the container layout is passed to the SDK; the views array is not used here.
            m_ad.registerViewForInteraction(layout);
        }

        @Override
        protected void unregisterView(View layout, View[] views)
        {
            m_ad.unregisterView();
        }

        @Override
        public boolean isExpired()
        {
            // Expiry comes from the SDK's own hasExpired rather than from a lifetime check in the
            // base class.
            return m_ad.hasExpired();
        }

        @Override
        public void destroy()
        {
        }
    }
}
