package com.solvarex.appygeek.advert;

/**
 * Receives the answer to an AffiliationView request, then onFinish when its content has ended
 * (a video played to the end).
 */
public interface AffiliationListener {
	public void onSuccess(AffiliationView view);
	public void onFailure(AffiliationView view);
	public void onFinish(AffiliationView view);
}
