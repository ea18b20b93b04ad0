/*
 * Drives a SmartAdServer banner or interstitial: type 0 builds an interstitial view, and any other
 * type builds a banner whose pixel height is fixed at construction. load splits param1 into site
 * and page ids, builds a keyword tag and requests the ad, with this object receiving the response
 * and the state events. m_loading and m_destroy let destroy wait until a pending request completes
 * or fails.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.ArrayList;

public class SmartAdvertView extends AdvertView implements SASAdView.AdResponseHandler, SASAdView.OnStateChangeListener {
	private SASAdView  m_adview;
	private int        m_height;
	private boolean    m_loading    = false;
	private boolean    m_destroy    = false;

	public SmartAdvertView(Context context, int type) {
	 	super(context, 25, "SmartAdServer", type);

	 	// Type 0 is an interstitial
	 	if (type!=0) {
			// Create the advert view
			m_adview = new SASBannerView(getActivity());

			// Set the expansion policy
			m_adview.setExpandPolicy(10);

			// Add the OnStateChangeListener
			m_adview.addStateChangeListener(this);

    		// Get the height
    		int height = 0;
    		// Heights are in dp by full type: 1 is 50, 2 is 250, 3 is 60 and 4 is 90; any other
    		// type leaves 0.
    		switch (getFullType()) {
	   			case 1 : height = 50 ; break;
	   			case 2 : height = 250; break;
	   			case 3 : height = 60 ; break;
	   			case 4 : height = 90 ; break;
    		}

    		// Convert to pixels
   			Resources resources = getResources();
   			DisplayMetrics metrics = resources.getDisplayMetrics();
   			// Rounds to the nearest pixel: 50 dp at density 1.5 gives 75.5, which is truncated to
   			// 75.
   			m_height = (int) (height * metrics.density + 0.5f);
		} else {
			// Create the advert view
			m_adview = new SASInterstitialView(getActivity());

			// Add the OnStateChangeListener
			m_adview.addStateChangeListener(this);
		}
	}

	public static void getDefaultParams(String[] params, int type) {
		if (type!=0) {
			params[0] = "YOUR_SITE_ID/(news_activity)";
			params[1] = "15140";
		} else {
			params[0] = "YOUR_SITE_ID/(news_activity)";
			params[1] = "12167";
		}
	}

	@Override
	protected View getView() {
	   return (!isInterstitial() ? m_adview : null);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Full width and the precomputed banner height; for interstitials m_height is never set
		// and stays 0.
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_height);
	}

	@Override
	protected void load(String param1, String param2) {
 	   // Only the interstitial default parameters get the startup keyword, and it is set before
 	   // the tag below is built from getKeywords.
 	   if (param1.equals("YOUR_SITE_ID/(news_activity)") && param2.equals("12167")) {
  	   		// Add the "startup" keyword
  	   		ArrayList<String> keywords = new ArrayList();
	   		keywords.add("startup");
 	   		setKeywords(keywords);
 	   }

		// Site ID/Page ID
		int p = param1.indexOf('/');
		// param1 must hold a '/': a value of 123/home gives site id 123 and page id home.
		String siteId = param1.substring(0, p);
		String pageId = param1.substring(p+1);

	 	// Formatted list of keywords (at most 5)
   		StringBuffer tag = new StringBuffer();
   		int count = 0;
   		if (getKeywords() != null) {
   			for (String keyword : getKeywords()) {
   				// Keywords are joined with ';' and the loop stops after the fifth, so a, b and c
   				// give a;b;c.
   				if (tag.length() > 0) tag.append(';');
   				tag.append(keyword);
   				if (++count == 5) break;
   			}
   		}

   		// Request the advert
   		m_adview.setLocation(getLocation());
   		m_adview.loadAd(Integer.parseInt(siteId), pageId, Integer.parseInt(param2), true, tag.toString(), this, 5000);
   		// Marks the request as pending, so destroy defers the teardown until a response callback
   		// arrives.
   		m_loading = true;
	}

	@Override
	public void adLoadingCompleted(SASAdElement adElement) {
		Log.d("SmartAdServer", "Ad loading completed");
		notifySuccess();
  	    // The pending flag is cleared after notifying, and then any teardown requested during the
  	    // load is carried out.
  	    m_loading = false;
  	    
  	    if (m_destroy) destroy(m_adview);
	}

	@Override
	public void adLoadingFailed(Exception e) {
		Log.e("SmartAdServer", "Ad loading failed (" + e + ")");
		notifyFailure();
  	    m_loading = false;
  	    
  	    if (m_destroy) destroy(m_adview);
	}

	@Override
	public void onStateChanged(SASAdView.StateChangeEvent event) {
	    switch (event.getType()) {
	         case 1:
				Log.d("SmartAdServer", "Ad state changed: VIEW_DEFAULT");
	            break;
	            
	          case 0:
				Log.d("SmartAdServer", "Ad state changed: VIEW_EXPANDED");
	        	// Only interstitials turn expansion and hiding into shown and hidden
	        	// notifications; banner state changes are only logged.
	        	if (isInterstitial()) notifyInterstitialShown();
	            break;
	            
	          case 2:
				Log.d("SmartAdServer", "Ad state changed: VIEW_HIDDEN");
	        	if (isInterstitial()) notifyInterstitialHidden();
	            break;

        default:
	            break;
	    }
	}

	@Override
	protected void destroy() {
		if (m_adview!=null) {
			if (!m_loading) {
				destroy(m_adview);
			} else {
     			// Called during a load, the view is kept, and the flag tells the response
     			// callbacks to destroy it.
     			m_destroy = true;
			}
		}
	}

	private void destroy(SASAdView adview) {
		adview.removeStateChangeListener(this);
		adview.onDestroy();
	}
}
