/*
 * Builds the help settings screen. It points the feedback entry at the API's feedback URL, and
 * shows the rate and apps entries only when the market is supported, with intents built from
 * Market. sendEmail sends a crash-report style message with an appended block describing the
 * application, edition, Android release and device.
 */
package com.solvarex.appygeek;

import android.content.Context;
import android.ext.text.StringUtils;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.google.market.Market;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Region;
import com.solvarex.appygeek.stats.Stats;

public class HelpActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        addPreferencesFromResource(R.xml.settings_help);

        Preference feedback = findPreference("feedback");
        // The intent defined in the XML is kept, and only its data URI is replaced.
        feedback.getIntent().setData(Uri.parse(API.getUrl("feedback")));

        if (BaseActivity.isMarketSupported(this))
        {
            Preference rate = findPreference("rate");
            rate.getIntent().setData(Uri.parse(Market.getDetailsUri(this)));
        } else {
            // When the market is not supported, the rate and apps entries are removed rather than
            // left pointing nowhere.
            removePreference("rate");
        }

        if (BaseActivity.isMarketSupported(this))
        {
            Preference apps = findPreference("apps");
            apps.getIntent().setData(Uri.parse(Market.getAppsUri(this)));
        } else {
            removePreference("apps");
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Stats.onOpenSettings("help");
    }

    public static void sendEmail(Context context, String email, String message)
    {
        // The first "mailto:".length() characters are cut off, so the email argument is expected
        // to start with that prefix.
        Log.sendCrashReport(context, email.substring("mailto:".length()), null, message + "\n\n" + getInfo());
    }

    private static String getInfo()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Application: " + getAppName() + " " + getAppVersion() + "\n");
        buf.append("Edition: " + getRegionName() + "\n");
        buf.append("Platform: Android " + Build.VERSION.RELEASE + "\n");
        buf.append("Device: " + getDeviceModel() + "\n");
        return buf.toString();
    }

    private static String getRegionName()
    {
        Region region = API.getRegion(API.getRegionId());
        // When the region id has no Region, the edition line falls back to the numeric id.
        return region != null ? region.name : "" + API.getRegionId();
    }

    private static String getDeviceModel()
    {
        String model = android.os.Build.MODEL;
        String manuf = StringUtils.capitalize(android.os.Build.MANUFACTURER);
        // The manufacturer is prefixed only if the model does not already start with it. MODEL
        // "X1" and MANUFACTURER "abc" give "Abc X1", while MODEL "Abc X1" stays as it is.
        if (!model.startsWith(manuf))
        {
            model = manuf + " " + model;
        }

        return model;
    }
}
