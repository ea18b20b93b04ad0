/*
 * Forwards the app's analytics events to Flurry, adding shared parameters and tracking which
 * screen the user is on. Application setup picks an API key and sets the device flags, and
 * activity start and stop open and close Flurry sessions. Every public event method builds a map
 * from getParams, adds its own fields and hands it to onEvent, with page methods passing through
 * onOpenPage first. m_currentPage is shared static state: onOpenPage records the previous page as
 * origin before replacing it, session methods set or clear it, and onEvent falls back to it when
 * no origin was given. LOVELL_ID and m_tablet are filled only once onCreateApplication has run.
 */
package com.solvarex.appygeek.stats;

import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.util.Log;

import com.acer.leftpage.Leftpage;
import com.flurry.android.FlurryAgent;
import com.google.market.Tracker;
import com.intel.lovell.Lovell;
import com.solvarex.appygeek.Config;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Tag;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only helper; all its state lives in static fields shared by every caller.
 */
public final class StatsFlurry {
    // Page names for fake tags, indexed by -id - 1000
    private final static String[] NAMES = new String[]{
            "all news",
            "all my news",
            "saved articles",
            "breaking news",
            null,
            "top stories",
            "most mooded",
            null,
            "photo gallery",
            "video gallery",
            null,
            null,
            null,
            null,
            "one feed",
            "my news digest",
            "recommended for you",
            "trending articles",
            "most commented",
            "trending topics",
            "daily top 10 (articles)",
            "daily top 10 (topics)",
            "video news",
            "startup news",
            "video gallery",
            "activities",
            "social"
    }; // Names for related tags
    /**
     * Set in onCreateApplication; while true, the flow views in onOpenFlow that pass !m_tablet are
     * logged without a Flurry page view.
     */
    private static boolean m_tablet = false;
    // Lovell
    private static String LOVELL_ID = null;
    // Session
    private static String m_currentPage = null;

    static {
        // Runs before any Flurry call from this class, so location reporting starts off;
        // onCreateApplication turns it on only when the location service is enabled, and does so
        // before init.
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setReportLocation(false);
    }

    /**
     * Chooses the Flurry key in priority order: a Lovell customer id wins, then an enabled
     * Leftpage, then the phone or tablet string resource. As a side effect it stores the customer
     * id in LOVELL_ID, which onEvent later uses to add lovell_id, so this must run during
     * application creation before events are sent.
     */
    private static String getApiKey(Context context) {
        String apiKey;

        LOVELL_ID = Lovell.getCustomerId(context);
        if (LOVELL_ID != null) {
            // Apikey for Lovell devices
            apiKey = Lovell.getFlurryId(context);
        } else if (Leftpage.isEnabled(context)) {
            // Apikey for Leftpage devices
            apiKey = Leftpage.getFlurryId(context);
        } else {
            // Apikey for phone or tablet
            int apiKeyId = Config.isTablet(context) ? R.string.flurry_api_key_tablet : R.string.flurry_api_key;
            apiKey = context.getString(apiKeyId);
        }

        return apiKey;
    }

    // Lifecycle
    public static void onCreateApplication(Application context) {
        // Location reporting has to be switched on before init, because the static block turned it
        // off.
        if (LocationManager.isEnabled(context)) {
            FlurryAgent.setReportLocation(true);
        }
        FlurryAgent.init(context, getApiKey(context));

        // Cached so onOpenFlow can decide on page views without needing a Context.
        m_tablet = Config.isTablet(context);
    }

    /**
     * Each activity start opens a Flurry session and each stop closes one, so the two calls must
     * stay paired per activity.
     */
    public static void onStartActivity(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void onStopActivity(Context context) {
        FlurryAgent.onEndSession(context);
    }

    // Tracker
    private static Map getParams() {
        // Every event starts with these two entries. The values are concatenated strings, so they
        // are never null and always present, which leaves eight of the ten entries that onEvent
        // allows.
        Map params = new HashMap();
        addParam(params, "package_id", "" + API.getPackageId());
        addParam(params, "region_id", "" + API.getRegionId());
        return params;
    }

    /**
     * Null values are dropped instead of stored, so a missing field just leaves its key out and
     * never counts toward the ten-entry limit.
     */
    private static void addParam(Map params, String name, String value) {
        if (value != null) params.put(name, value);
    }

    private static void onOpenPage(String event, Map params, String page) {
        onOpenPage(event, params, page, true);
    }

    /**
     * With open false, the event is logged and the current page moves, but no Flurry page view is
     * counted.
     */
    private static void onOpenPage(String event, Map params, String page, boolean open) {
        // m_currentPage is read and written here without locking, so page events must come from
        // the UI thread; any other thread gets a RuntimeException before anything is logged.
        if (!Config.isOnUiThread()) {
            throw new RuntimeException("Not on UI thread");
        }

        if (open) {
            FlurryAgent.onPageView();
        }

        // Origin is the page being left, so it has to be taken before m_currentPage is
        // overwritten. Example: going from home to an article gives origin "home", and "article"
        // becomes the current page. With no previous page the null is skipped, and onEvent then
        // fills origin with the new page.
        addParam(params, "origin", m_currentPage);
        m_currentPage = page;

        onEvent(event, params);
    }

    private static void onEvent(String event, Map params) {
        // Events sent outside onOpenPage get the current page as origin, unless the caller already
        // set one, as onOpenSession does.
        if (!params.containsKey("origin")) {
            addParam(params, "origin", m_currentPage);
        }
        // lovell_id is added only while fewer than ten entries exist, so it is dropped rather than
        // pushing the map over the limit. Example: onOpenNews on a Lovell device has two base
        // entries, six of its own and origin, nine in all, so lovell_id makes ten.
        if (LOVELL_ID != null && params.size() < 10) {
            addParam(params, "lovell_id", LOVELL_ID + "_" + API.getRegionId());
        }
        // More than ten entries throws before anything is sent, so any new field added to an event
        // must keep the total within ten.
        if (params.size() > 10) {
            throw new IllegalArgumentException("Too many parameters");
        }

        Log.d("FlurryAgent", event + "=" + params.toString());
        FlurryAgent.onEvent(event, params);
    }

    // Session
    public static void onOpenSession(Context context, String from) {
        // The session source is both the origin of OPEN_SESSION and the starting page, so the
        // first page view afterwards reports it as its origin.
        Map params = getParams();
        addParam(params, "origin", from);
        m_currentPage = from;

        onEvent("OPEN_SESSION", params);
    }

    public static void onCloseSession() {
        Map params = getParams();
        // Clearing the page first means CLOSE_SESSION carries no origin, because onEvent's
        // addParam skips the null value.
        m_currentPage = null;

        onEvent("CLOSE_SESSION", params);
    }

    // Lifecycle
    public static void onInstall(Context context) {
        // The source falls back to "Unknown", while a null referer is simply left out.
        String source = Tracker.getRefererSource(context, Config.REFERER);
        if (source == null) source = "Unknown";
        String referer = Tracker.getReferer(context, null);

        Map params = getParams();
        addParam(params, "source", source);
        addParam(params, "referer", referer);

        onEvent("NEW_USER", params);
    }

    // Pages
    public static void onOpenHome() { // Cannot occur in another thread than UI
        Map params = getParams();

        onOpenPage("VIEW_MY_FLOWS", params, "home");
    }

    public static void onOpenFlow(Tag tag, int position) { // Cannot occur in another thread than UI
        Map params = getParams();

        // position picks the filter mode: 1 date, 2 all moods, 3 interest, 257 video. Any other
        // value is treated as a generated mood filter whose type is the mood name of -position, so
        // position -3 sends name(3).
        switch (position) {
            default: // Generated
                addParam(params, "filter_mode", "mood");
                addParam(params, "type", name(-position));
                break;
            case 1:
                addParam(params, "filter_mode", "date");
                break;
            case 2:
                addParam(params, "filter_mode", "mood");
                addParam(params, "type", "all");
                break;
            case 3:
                addParam(params, "filter_mode", "interest");
                break;
            case 257:
                addParam(params, "filter_mode", "video");
                break;
        }

        // Real tags report their name under page "flow", with VIEW_SPECIAL_EVENT for event tags.
        // The negative ids are fake tags whose page name comes from NAMES. Calls passing !m_tablet
        // count no page view on tablets, while the photo and video galleries always count one.
        switch (tag.id) {
            default:
                addParam(params, "tag", name(tag));
                onOpenPage(tag.isEvent() ? "VIEW_SPECIAL_EVENT" : "VIEW_FLOW", params, "flow",
                        !m_tablet);
                break;

            // Related tags
            case -1002: // Saved articles
                // Among the fake tags only this one sends a tag entry; pageName maps -1002 to
                // index 2, "saved articles", which becomes the new current page.
                addParam(params, "tag", name(tag));
                onOpenPage("VIEW_FLOW", params, pageName(tag), !m_tablet);
                break;

            case -1006: // Most mooded
                onOpenPage("VIEW_MOST_MOODED", params, pageName(tag), !m_tablet);
                break;
            case -1008: // Photos
                onOpenPage("VIEW_PHOTO_GALLERY", params, pageName(tag));
                break;
            case -1009: // Video gallery
            // Both ids log the same event; -1009 gives index 9 and -1024 index 24, and both
            // entries read "video gallery" in NAMES.
            case -1024: // Videos
                onOpenPage("VIEW_VIDEO_GALLERY", params, pageName(tag));
                break;
            case -1001: // Scan
                // The page name comes from NAMES and not from the case label: -1001 gives index 1,
                // "all my news".
                onOpenPage("VIEW_SCAN", params, pageName(tag), !m_tablet);
                break;
            case -1005: // Editorial
                onOpenPage("VIEW_EDITORIAL", params, pageName(tag), !m_tablet);
                break;
            case -1000: // Headlines
                onOpenPage("VIEW_HEADLINES", params, pageName(tag), !m_tablet);
                break;
        }
    }

    public static void onOpenFlowPage(Tag tag, int page) { // Cannot occur in another thread than UI
        Map params = getParams();
        addParam(params, "tag", name(tag));
        addParam(params, "index", "" + page);

        // Fake tags keep their NAMES entry as the page, while real tags fall back to "flow".
        onOpenPage("VIEW_FLOW_PAGE", params, pageName(tag, "flow"));
    }

    public static void onOpenNews(News news, Tag tag) { // Cannot occur in another thread than UI
        Map params = getParams();
        addParam(params, "tag", name(tag));
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");
        addParam(params, "advert_id", API.getRegionId() + "_" + news.provId);
        // Only whether the article has a link is sent, as "true" or "false"; news types other than
        // 1 and 2 send no type entry.
        addParam(params, "link", (news.link != null) + "");
        switch (news.type) {
            case 1:
                addParam(params, "type", "normal");
                break;
            case 2:
                addParam(params, "type", "survey");
                break;
        }

        onOpenPage("VIEW_ARTICLE", params, "article");
    }

    public static void onOpenImage(News news) { // Cannot occur in another thread than UI
        Map params = getParams();
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");
        addParam(params, "advert_id", API.getRegionId() + "_" + news.provId);

        onOpenPage("VIEW_PHOTO", params, "photo");
    }

    public static void onOpenSlideShow() { // Cannot occur in another thread than UI
        Map params = getParams();

        onOpenPage("VIEW_SLIDESHOW", params, "slideshow");
    }

    public static void onOpenVideo(News news) { // Cannot occur in another thread than UI
        Map params = getParams();
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");
        addParam(params, "advert_id", API.getRegionId() + "_" + news.provId);

        onOpenPage("VIEW_VIDEO", params, "video");
    }

    public static void onOpenCloud(int style) { // Cannot occur in another thread than UI
        Map params = getParams();
        switch (style) {
            case 2:
                addParam(params, "display_mode", "barrel");
                break;
            case 1:
                addParam(params, "display_mode", "sphere");
                break;
            case 0:
                addParam(params, "display_mode", "flat");
                break;
        }

        onOpenPage("VIEW_RELATED_TAGS", params, "cloud");
    }

    public static void onOpenSearch() { // Cannot occur in another thread than UI
        Map params = getParams();

        onOpenPage("VIEW_SEARCH_PAGE", params, "search");
    }

    public static void onOpenCatalog(String name) { // Cannot occur in another thread than UI
        Map params = getParams();
        // A null tab name means the search tab. The stored, lowercased value is read back as the
        // page name, so tab and page always match.
        addParam(params, "tab", name != null ? name.toLowerCase() : "search");

        onOpenPage("VIEW_TAGS", params, (String) params.get("tab"));
    }

    public static void onOpenSettings(String name) { // Cannot occur in another thread than UI
        Map params = getParams();
        // A null name leaves settings_type out and also sets the current page to null.
        addParam(params, "settings_type", name);

        onOpenPage("VIEW_SETTINGS", params, name);
    }

    public static void onOpenAbout() { // Cannot occur in another thread than UI
        Map params = getParams();

        onOpenPage("VIEW_ABOUT", params, "about");
    }

    /**
     * With asPage the dialog becomes the current page. Otherwise a page view is counted and the
     * event is sent while the current page stays as it was, so the dialog never becomes another
     * event's origin. Only the asPage branch checks for the UI thread.
     */
    public static void onOpenDialog(String name, boolean asPage) {
        Map params = getParams();
        if (asPage) {
            addParam(params, "type", name);

            onOpenPage("VIEW_POPUP", params, name);
        } else {
            addParam(params, "type", name);

            FlurryAgent.onPageView();
            onEvent("VIEW_POPUP", params);
        }
    }

    public static void onOpenWizard() { // Cannot occur in another thread than UI
        Map params = getParams();

        onOpenPage("VIEW_STARTUP", params, "startup");
    }

    // Users
    public static void onAddFavorite(Tag tag) {
        Map params = getParams();
        addParam(params, "tag", name(tag));

        onEvent("SAVE_FLOW", params);
    }

    public static void onRemoveFavorite(Tag tag) {
        Map params = getParams();
        addParam(params, "tag", name(tag));

        onEvent("REMOVE_FLOW", params);
    }

    public static void onShareNews(News news, String media) {
        Map params = getParams();
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");
        addParam(params, "media", media.toLowerCase());

        onEvent("SHARE_ARTICLE", params);
    }

    public static void onShareApplication(String media) {
        Map params = getParams();
        addParam(params, "media", media.toLowerCase());

        onEvent("SHARE_APPLICATION", params);
    }

    public static void onRateNews(News news, int mood) {
        if (!news.isSurvey()) { // Surveys are not counted as articles
            Map params = getParams();
            addParam(params, "provider", news.provName);
            addParam(params, "article_id", news.id + "");
            addParam(params, "mood", name(mood));

            onEvent("MOOD_ARTICLE", params);
        }
    }

    public static void onUnrateNews(News news, int mood) {
        if (!news.isSurvey()) { // Surveys are not counted as articles
            Map params = getParams();
            addParam(params, "provider", news.provName);
            addParam(params, "article_id", news.id + "");
            addParam(params, "mood", name(mood));

            onEvent("UNMOOD_ARTICLE", params);
        }
    }

    public static void onSaveNews(News news) {
        Map params = getParams();
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");

        onEvent("SAVE_ARTICLE", params);
    }

    public static void onDeleteNews(News news) {
        Map params = getParams();
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");

        onEvent("REMOVE_ARTICLE", params);
    }

    public static void onOpenLink(News news) {
        Map params = getParams();
        addParam(params, "provider", news.provName);
        addParam(params, "article_id", news.id + "");

        onEvent("EXTEND_ARTICLE", params);
    }

    public static void onSubscribe(String product, String type, String result) {
        Map params = getParams();
        addParam(params, "product", product);
        addParam(params, "type", type);
        // A result of "OK" is sent with the type appended, so type "monthly" gives "OK (monthly)";
        // any other result is sent unchanged.
        addParam(params, "result", (result.equals("OK") ? "OK" + " (" + type + ")" : result));

        onEvent("SUBSCRIBE", params);
    }

    public static void onActivateNotification(Tag tag) {
        Map params = getParams();
        addParam(params, "tag", name(tag));

        onEvent("ACTIVATE_NOTIFICATION", params);
    }

    public static void onDesactivateNotification(Tag tag) {
        Map params = getParams();
        addParam(params, "tag", name(tag));

        onEvent("DESACTIVATE_NOTIFICATION", params);
    }

    public static void onSelectProvider(Provider provider) {
        Map params = getParams();
        addParam(params, "provider", provider.name);
        addParam(params, "category", provider.category);

        onEvent("SELECT_SOURCE", params);
    }

    public static void onUnselectProvider(Provider provider) {
        Map params = getParams();
        addParam(params, "provider", provider.name);
        addParam(params, "category", provider.category);

        onEvent("UNSELECT_SOURCE", params);
    }

    public static void onCreateAccount(String provider) {
        Map params = getParams();
        addParam(params, "provider", provider);

        onEvent("CREATE_ACCOUNT", params);
    }

    public static void onConnectAccount(String provider) {
        Map params = getParams();
        addParam(params, "provider", provider);

        onEvent("CONNECT_ACCOUNT", params);
    }

    public static void onStartOffline(int count, boolean images, boolean manual) {
        Map params = getParams();
        addParam(params, "count", "" + count);
        addParam(params, "images", "" + images);
        addParam(params, "manual", "" + manual);
        onEvent("START_OFFLINE", params);
    }

    public static void onCloseWizard(int count) {
        Map params = getParams();
        addParam(params, "count", "" + count);

        onEvent("STARTUP_TOPICS", params);
    }

    // Adverts
    public static void onAdvertRequest(Advert advert, String sdk, String result) {
        Map params = getParams();
        addParam(params, "advert_id", API.getRegionId() + "_" + advert.provId);
        addParam(params, "sdk", sdk);
        addParam(params, "result", result);
        // Only types 0, 1 and 2 from Advert.getType send an event; any other type sends nothing.
        switch (Advert.getType(advert.type)) {
            case 1:
                onEvent("ADREQ_BANNER", params);
                break;
            case 0:
                onEvent("ADREQ_INTERSTITIAL", params);
                break;
            case 2:
                onEvent("ADREQ_MEDIUM_RECTANGLE", params);
                break;
        }
    }

    // Utilities
    private static String pageName(Tag tag) {
        // Non-fake tags give null. For fake tags the index is -id - 1000, so -1008 gives 8, "photo
        // gallery". Ids must lie between -1000 and -1026 to fall inside NAMES, and some of its
        // indexes hold null.
        return tag.isFake() ? NAMES[-tag.id - 1000] : null;
    }

    private static String pageName(Tag tag, String defName) {
        String result = pageName(tag);
        if (result == null) result = defName;

        return result;
    }

    private static String name(Tag tag) {
        // Appends the region code in parentheses, so the same tag in different regions reports
        // different names.
        return Stats.name(tag) + " (" + API.getRegionCode() + ")";
    }

    private static String name(int mood) {
        return Stats.name(mood);
    }
}
