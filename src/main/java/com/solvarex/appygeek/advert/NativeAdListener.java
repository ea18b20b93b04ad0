/*
 * Callback pair a loader uses to report loaded adverts or failure.
 */
package com.solvarex.appygeek.advert;

import java.util.List;

public interface NativeAdListener {
	public void onSuccess(NativeAdLoader loader, List<NativeAd> ads);
	public void onFailure(NativeAdLoader loader);
}
