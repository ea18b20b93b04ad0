/*
 * Wraps the Presage SDK as an interstitial-only advert. The constructor starts the shared Presage
 * instance and rejects any other type, and load asks it to serve an ad with this object as the
 * handler. The callbacks map onto the base notifications: found gives success, error or not found
 * gives failure, and displayed or closed gives interstitial shown or hidden.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.util.Log;
import android.view.View;

import io.presage.IADHandler;
import io.presage.Presage;

public class PresageAdvertView extends AdvertView implements IADHandler {
	public PresageAdvertView(Context context, int type) {
   	super(context, 60, "Presage", type);

		// We're only expecting interstitial adverts
		if (isInterstitial()) {
			// Start Presage
			Presage.getInstance().setContext(context);
			Presage.getInstance().start();
		} else {
			throw new IllegalArgumentException("Only interstitials are supported");
		}
	}

	public static void getDefaultParams(String[] params, int type) {
		params[0] = "YOUR_PRESAGE_API_KEY";
		params[1] = null;
	}

	@Override
	protected View getView() {
		// There is no inline view, since the ad appears only as an interstitial.
		return null;
	}

	@Override
	protected void load(String param1, String param2) {
 	   Presage.getInstance().adToServe(this);
	}

	@Override
	public void onAdError(int errorCode) {
   	Log.d("Presage", "Ad error " + errorCode);
   	notifyFailure();
	}

  @Override
	public void onAdFound() {
   	Log.d("Presage", "Ad found");
  	notifySuccess();
  }

	@Override
	public void onAdNotFound() {
	 	Log.d("Presage", "Ad not found");
     notifyFailure();
	}

	@Override
	public void onAdDisplayed() {
	 	Log.d("Presage", "Ad displayed");
    	notifyInterstitialShown();
	}

	@Override
	public void onAdClosed() {
	 	Log.d("Presage", "Ad closed");
		  notifyInterstitialHidden();
	}
}
