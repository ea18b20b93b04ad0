/*
 * Callback for the outcome of a purchase or refresh.
 */
package com.solvarex.appygeek.billing;

public interface BillingListener
{
	void onSuccess();

	void onFailure(String errorMessage);
}
