package com.solvarex.appygeek;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;

/**
 * JobSupport with a returning user made as the disclaimer makes it: Stats.onDisclaimerValidated
 * is given an activity (JobSupport.returningUser gives it the application, which it casts to an
 * Activity). The favorites, news flags and filter that BaseActivity caches in static fields are
 * emptied as their files are between tests.
 */
public abstract class UserJobSupport extends JobSupport {

    /** The disclaimer accepted before, and a session from the CMS. */
    protected void user() throws Exception {
        BaseActivity.clearFavorites(app);
        BaseActivity.clearNewsFlags(app);
        BaseActivity.clearFilter(app);
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Disclaimer.onReset(app);
        Stats.onDisclaimerValidated(Robolectric.buildActivity(Activity.class).create().get());
        API.getSession(app, "test");
    }

    /** What the CMS stand-in answers to path?query for this user and edition. */
    protected String cms(String path, String query) throws Exception {
        java.net.URL url = new java.net.URL("http://localhost:" + port + "/" + path + "?user_id=" + API.getUserId()
                + "&region_id=" + API.getRegionId() + (query.length() > 0 ? "&" + query : ""));
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
