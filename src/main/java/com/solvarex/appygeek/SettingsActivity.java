/*
 * Builds the settings screen from XML, removing the subscription entry when billing is unsupported
 * and hiding the debug entry outside debug mode. onResume refreshes summaries each time the screen
 * returns, so subscription status and region name reflect current state, then logs the visit.
 */
package com.solvarex.appygeek;

import android.os.Bundle;
import android.preference.Preference;

import com.solvarex.appygeek.billing.BillingClient;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Region;
import com.solvarex.appygeek.stats.Stats;

public class SettingsActivity extends PreferenceActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		if (!BillingClient.getInstance(this).isSupported())
			removePreference("subscription");

		if (!isDebug())
			hidePreference("debug");
	}

	@Override
	protected void onResume()
	{
		if (hasPreference("subscription"))
		{
			Preference preference = findPreference("subscription");
			String summary = BillingClient.getInstance(this).isSubscribed() ? getString(R.string.subscribed) : getString(R.string.settings_subscription_summary);

			preference.setTitle(getString(R.string.settings_subscription_title, getAppName()));
			preference.setSummary(summary);
		}

		// The summary embeds the current region name, refreshed on every resume.
		Preference preference = findPreference("regions");
		preference.setSummary(getString(R.string.settings_regions_summary, getRegionName()));

		preference = findPreference("providers");
		preference.setSummary(getString(R.string.settings_providers_summary));

		hidePreference("help");
		if (isDebug())
			showPreference("debug");
		else
			hidePreference("debug");
		showPreference("help");

		super.onResume();

		Stats.onOpenSettings("general");
	}

	private String getRegionName()
	{
		Region region = API.getRegion(API.getRegionId());
		// When no Region matches, the numeric id is shown as text, so an id of 7 yields "7".
		return region != null ? region.name : "" + API.getRegionId();
	}

}
