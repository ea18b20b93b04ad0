/*
 * Plays a Facebook instream video ad inside a black FrameLayout that fills its parent. load
 * creates an InstreamVideoAdView sized from the frame's measured size, centres it in the frame and
 * starts loading. onAdLoaded shows the video and reports success, the end of playback reports
 * notifyFinished, and errors report failure.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InstreamVideoAdListener;
import com.facebook.ads.InstreamVideoAdView;

public class FacebookVideoAdvertView extends AffiliationView implements InstreamVideoAdListener
{
    private FrameLayout m_adview;
    private InstreamVideoAdView m_instreamView;

    public FacebookVideoAdvertView(Context context)
    {
        super(context, 46, "Facebook");

        m_adview = new FrameLayout(getContext());
        m_adview.setBackgroundColor(Color.BLACK);
    }

    /**
     * Writes one fixed id for any placement, and null into slot 1.
     */
    public static void getDefaultParams(String[] pids, int placement)
    {
        pids[0] = "FACEBOOK_VIDEO_PLACEMENT_ID";
        pids[1] = null;
    }

    @Override
    protected View getView()
    {
        return m_adview;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // The host frame fills its parent in both directions.
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void load(String pid, String apk)
    {
        // Size comes from the frame's measured width and height, which are 0 until the frame has
        // been laid out.
        m_instreamView = new InstreamVideoAdView(getActivity(),
                pid, new AdSize(m_adview.getMeasuredWidth(), m_adview.getMeasuredHeight()));

        m_adview.addView(m_instreamView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The listener is set before loadAd, so the load callbacks reach this object.
        m_instreamView.setAdListener(this);

        m_instreamView.loadAd();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void destroy()
    {
        // Null if load never ran.
        if (m_instreamView != null)
            m_instreamView.destroy();
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        Log.d("Instream", "Ad loaded");
        // The video is shown as soon as it loads, and success is reported after show.
        m_instreamView.show();
        notifySuccess();
    }

    @Override
    public void onAdVideoComplete(Ad ad)
    {
        Log.d("Instream", "Ad complete");
        // Completion is reported separately from success, through notifyFinished.
        notifyFinished();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onError(Ad ad, AdError error)
    {
        Log.e("Instream", "Ad error (" + error.getErrorMessage() + ")");
        notifyFailure();
    }

    @Override
    public void onAdClicked(Ad ad)
    {
        Log.d("Instream", "Ad clicked");
    }
}
