package com.solvarex.appygeek.advert;

/**
 * Receives the answer to an AdvertView request, at most once per request.
 */
public interface AdvertListener {
	public void onSuccess(AdvertView view);
	public void onFailure(AdvertView view);
}
