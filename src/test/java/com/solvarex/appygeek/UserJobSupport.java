package com.solvarex.appygeek;

import com.solvarex.appygeek.cms.API;

/**
 * JobSupport for a returning user whose favorites, news flags and source filter start empty:
 * BaseActivity caches them in static fields, which outlive the files between tests.
 */
public abstract class UserJobSupport extends JobSupport {

    /** returningUser() with BaseActivity's cached favorites, news flags and filter emptied. */
    protected void user() throws Exception {
        BaseActivity.clearFavorites(app);
        BaseActivity.clearNewsFlags(app);
        BaseActivity.clearFilter(app);
        returningUser();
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
