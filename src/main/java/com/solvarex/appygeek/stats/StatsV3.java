package com.solvarex.appygeek.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.ext.preference.Preferences;
import android.ext.text.StringUtils;
import android.ext.util.ArrayUtils;
import android.location.Location;
import android.util.Log;

import com.localytics.android.LocalyticsSession;
import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.Config;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Region;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.notifs.Notifications;
import com.solvarex.appygeek.tagnav.TagNav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Localytics Statistics Utility class
 */
@SuppressWarnings("ConstantConditions")
public final class StatsV3 {

	private static final String TAG = "Localytics";
	private static final boolean VERBOSE = false;
	private static final boolean DEBUG = false;
	private static final boolean TEST = false;

	/**
	 * 5*60*1000 = 300000 ms.
	 */
	private static final int SESSION_EXPIRATION = 5*60*1000; // 5min

	private static final int DAY = 1440; // minutes per day

	private static LocalyticsSession m_session;

	private static final List<String> CUSTOM_DIMENSIONS = new ArrayList<>();

	static {
		for (int i = 0; i < 9; i++ ) {
			CUSTOM_DIMENSIONS.add("NA");
		}
	}

	private static final Map<String, Object> PROFILE_ATTRIBUTES = new HashMap<>();

	private static final String CLV_INCREMENT = "CLV Increment";

	/**
	 * Private constructor
	 */
	private StatsV3() {
		// Prevents instantiation
	}

	//-------------------------------------------------------------------------
	// Application life cycle hooks
	//-------------------------------------------------------------------------

	/**
	 * This method is called when the application is created.
	 * It initializes the Localytics API by creating a LocalyticsSession and
	 * sets the session expiration timeout.
	 * @param context Application instance
	 */
	public static void onCreateApplication(final Application context) {
		String key = context.getString(R.string.localytics_app_key_prod);

		// With an empty key no session is created. Every session call is guarded by a null check,
		// so events are still built and logged but never sent.
		if ( !key.isEmpty() ) {
			m_session = new LocalyticsSession(context.getApplicationContext());

			LocalyticsSession.setSessionExpiration(SESSION_EXPIRATION);
			LocalyticsSession.setLoggingEnabled(DEBUG);

			m_session.registerPush(context.getString(R.string.gcm_sender_id));
		}
	}

	/**
	 * This method is called when the application is terminated.
	 * @param context Application instance
	 */
	public static void onTerminateApplication(Application context) {
	}

	/**
	 * This method is called when your activity comes to the foreground.
	 * @param activity Activity instance
	 */
	public static void onResumeActivity(final Activity activity) {
		// Computed before open, so the session opens with real dimensions instead of the "NA"
		// defaults.
		ensureCustomDimensions(activity);

		// Open Localytics session
		if (m_session != null) {
			m_session.open(CUSTOM_DIMENSIONS);

			m_session.handlePushReceived(activity.getIntent());

			m_session.upload();
		}

		// Also set by onStartActivity. Setting it here keeps it current when returning to an
		// already started activity.
		m_activity = activity;
	}

	/**
	 * This method is called when your activity goes to the background.
	 * Leaving our activity, we close our session, it times out after "n" secs. That "n"
	 * will be reset next time we resume.
	 * @param activity Activity instance
	 */
	public static void onPauseActivity(final Activity activity) {
		ensureCustomDimensions(activity);

		if (m_session != null) {
			m_session.close(CUSTOM_DIMENSIONS);

			m_session.upload();
		}
	}

	/**
	 * Updates session
	 * @param context	   Context
	 */
	private static void updateSession(final Context context) {
		if (m_session != null) {
			String userId = API.getUserId();

			if (userId != null) m_session.setCustomerId(userId);

			final Account account = AccountManager.getAccount(context);

			if (account != null) {
				m_session.setCustomerName(account.firstName + " " + account.lastName);
				m_session.setCustomerEmail(account.email);
			}

			updateProfileAttributes(context, account);

			// Every stored attribute is re-sent on each call, not only the changed ones.
			for (String key : PROFILE_ATTRIBUTES.keySet()) {
				m_session.setProfileAttribute(key, PROFILE_ATTRIBUTES.get(key));
			}

			updateCustomDimensions(context);

			final Location location = LocationManager.getLocation(context);

			if (location != null) {
				m_session.setLocation(location);
			}
		}
	}

	/**
	 * Update custom dimensions
	 * @param context Context
	 */
	private static void updateCustomDimensions(final Context context) {
		String region = API.getRegionCode();
		// The list always holds exactly nine entries and set() only replaces them. Slots 0 to 8
		// are sent with open, close and every event.
		CUSTOM_DIMENSIONS.set(0, (region != null) ? region : "NA");
		String connected = AccountManager.isConnected(context) ? "Registered" : "Unregistered";
		CUSTOM_DIMENSIONS.set(1, connected);
		boolean subscribed = BaseActivity.isSubscribed(context);
		CUSTOM_DIMENSIONS.set(2, (subscribed) ? "Subscribed" : "Not Subscribed");
		CUSTOM_DIMENSIONS.set(3, (isBreakingNewsEnabled(context)) ? "Enabled" : "Disabled");
		CUSTOM_DIMENSIONS.set(4, (isSilentHoursEnabled(context)) ? getSilentHours() : "NA");
		// When validateContext refuses, slot 5 keeps its previous value, which is "NA" at first.
		if (validateContext(context, "getNbFavorites"))
			CUSTOM_DIMENSIONS.set(5, getTopicsRange(getNbFavorites(context)));
		CUSTOM_DIMENSIONS.set(6, (TagNav.isTrained(context)) ? "Trained" : "Not Trained");
		CUSTOM_DIMENSIONS.set(7, "" + API.getPackageId());
		CUSTOM_DIMENSIONS.set(8, !Config.isTablet(context) ? "Smartphone" : "Tablet");
	}

	/**
	 * Ensure custom dimensions
	 * @param context Context
	 */
	public static void ensureCustomDimensions(final Context context) {
		// Slot 0 still being "NA" marks the dimensions as never computed. If the region code is
		// null, slot 0 stays "NA" and every call recomputes them.
		if ( CUSTOM_DIMENSIONS.get(0).equals("NA") ) {
			updateCustomDimensions(context);
		}
	}

	/**
	 * Update profile attributes
	 * @param context Context
	 * @param account Account instance (allows bypassing refetching it)
	 */
	private static void updateProfileAttributes(final Context context, final Account account) {
		// When validateContext refuses, "Favorite Topics" keeps its previous value, because keys
		// are never removed from this map.
		if (validateContext(context, "getFavorites"))
			PROFILE_ATTRIBUTES.put("Favorite Topics", getFavorites(context));
		PROFILE_ATTRIBUTES.put("Account ID", (account != null) ? account.id : "NA");
		PROFILE_ATTRIBUTES.put("Breaking News", isBreakingNewsEnabled(context) ? "Enabled" : "Disabled");
		PROFILE_ATTRIBUTES.put("Daily Digest", (account != null) ? (account.digest ? "Yes" : "No") : "NA");
	}

	/**
	 * Ensure profile attributes
	 * @param context Context
	 * @param account Account instance (allows bypassing refetching it)
	 */
	public static void ensureProfileAttributes(final Context context, final Account account) {
		// Fills the map only once. After that, only updateSession refreshes it.
		if ( PROFILE_ATTRIBUTES.isEmpty() ) {
			updateProfileAttributes(context, account);
		}
	}

	//-------------------------------------------------------------------------
	// Utility methods
	//-------------------------------------------------------------------------

	/**
	 * Dumps String List
	 * @param list String List
	 */
	private static String dump(List<String> list) {
		StringBuffer buf = new StringBuffer();

		for (String value : list) {
			buf.append("\n  '" + valueOf(value) + "'");
		}

		return buf.toString();
	}

	/**
	 * Dumps String Map
	 * @param map String Map
	 */
	private static String dump(Map<String, ?> map) {
		StringBuffer buf = new StringBuffer();

		for (String key : map.keySet()) {
			buf.append("\n  '" + key + "': '" + valueOf(map.get(key)) + "'");
		}

		return buf.toString();
	}

	/**
	 * Returns the value of the Object as a String
	 * @param obj Object or a String array
	 * @return String value
	 */
	private static String valueOf(final Object obj) {
		// String arrays are joined with ", ", and anything else is cast to String.
		return (obj instanceof String[]) ? ArrayUtils.toString(((String[]) obj), ", ") : (String) obj;
	}

	//-------------------------------------------------------------------------
	// Basic events handling
	//-------------------------------------------------------------------------

	/**
	 * Tag screen
	 * @param screen Screen Name
	 */
	private static void tagScreen(final String screen) {
		// With no started activity, only the latest request is kept, m_screen is left unchanged,
		// and onStartActivity replays it. m_screen changes only while a session exists, so without
		// a session every "Previous Screen" is "NA".
		if (m_activity == null) {
			m_pendingScreen = screen; // Tag later, onStartActivity(...) has not been called yet
		}
		else {
			Log.d(TAG, "Tagging screen '" + screen + "' " + ((screen.equals(m_screen)) ? "(skipped)" : ""));

			if (m_session != null) m_session.tagScreen(m_screen = screen);
		}
	}

	/**
	 * Tag event
	 * @param name Event name
	 * @param attrs Event attributes
	 * @param increment CLV increment
	 */
	private static void tagEvent(final String name, final Map<String, String> attrs, final int increment) {
		if (m_activity != null) ensureCustomDimensions(m_activity);

		Log.d(TAG, "Tagging event '" + name + "' (+" + increment + ") " + attrs);

		if (m_session != null) m_session.tagEvent(name, attrs, CUSTOM_DIMENSIONS, increment);
	}

	private static String m_screen = null;
	private static String m_pendingScreen = null;
	private static Activity m_activity = null;
	private static int m_count = 0;

	/**
	 * This method is called when your activity comes to the foreground.
	 * @param activity Activity instance
	 */
	public static void onStartActivity(final Activity activity) {
		m_activity = activity;

		m_count++;

		// tag the screen that was requested while no activity was available
		if ( m_pendingScreen != null ) {
			tagScreen(m_pendingScreen);
			m_pendingScreen = null;
		}
	}

	/**
	 * This method is called when your activity goes to the background.
	 * @param activity Activity instance
	 */
	public static void onStopActivity(final Activity activity) {
		// commit the event of a finishing activity
		if ( m_event != null && m_event.getContext() == activity && activity.isFinishing() ) {
			commit();
		}

		// m_count is started minus stopped activities, so start and stop must be paired. At zero,
		// the pending event is committed while m_activity is still set, because tagEvent uses it.
		// m_activity is then cleared so that later screen tags are deferred.
		if ( --m_count == 0 ) {
			commit(); // force commit before m_activity is set to null
			m_activity = null;
		}
	}

	private static Event m_event = null;

	/**
	 * Push event
	 * @param e Event
	 */
	private static void push(final Event e) {
		// If the new event equals the pending one, the pending event keeps its start time and
		// collected attributes, and the new one is dropped without being committed. Any other
		// event first commits the pending one, so at most one event is ever pending.
		if ( m_event == null || !m_event.equals(e) ) {
			commit();

			m_event = e;
		}
	}

	/**
	 * Set current screen (and commit entity if needed)
	 * @param screen Screen name
	 */
	private static void setScreen(final String screen) {
		// Commits before tagging, so the commit-time lambdas of the pending event still see the
		// previous screen. Afterwards no event is pending, and attribute updates only log warnings
		// until a new event is pushed.
		commit();
		tagScreen(screen);
	}

	/**
	 * Validate key
	 * @param key key
	 * @return <code>true</code> if key is valid, <code>false</code> otherwise
	 */
	private static boolean validateKey(final String key) {
		boolean valid = true;

		if ( m_event == null ) {
			Log.w(TAG, "Cannot update attribute '" + key + "' (no event)");
			valid = false;
		}
		else if ( m_event.getAttribute(key) == null ) {
			Log.w(TAG, "Cannot update attribute '" + key + "' (wrong event '" + m_event.getName() + "')");
			valid = false;
		}

		return valid;
	}

	/**
	 * Set current value for given attribute of the current event
	 * @param key Attribute name
	 * @param value Attribute value
	 */
	private static void setAttribute(final String key, final String value) {
		if ( validateKey(key) ) {
			m_event.setAttribute(key, value);
		}
	}

	private static void setAttribute(final String key, final int value) {
		setAttribute(key, value + "");
	}

	private static void setAttribute(final String key, final boolean value) {
		setAttribute(key, (value) ? "Yes" : "No");
	}

	private static void addAttribute(final String key, final int value) {
		if ( validateKey(key) ) {
			// The stored value must parse as an int. A key declared with a null String holds "NA"
			// and would throw NumberFormatException here. For example, "Number Of Pages Viewed"
			// starts at "0" and holds "2" after two onFlowPage calls.
			int newValue = value + m_event.getIntAttribute(key);

			m_event.setAttribute(key, newValue);
		}
	}

	private static void commit() {
		if ( m_event != null ) {
			m_event.commit();
			m_event = null;
		}
	}

	//-------------------------------------------------------------------------
	// APPLICATION OVERALL USAGE
	//-------------------------------------------------------------------------

	/**
	 * Open Session
	 * @param context Context
	 * @param startTime Start time
	 * @param source		Launch source
	 */
	public static void onOpenSession(final Context context, final long startTime, final String source) {
		updateSession(context);

		String method = source;
		boolean resume = false;

		// A resume from background is reported with the launcher method and "Resume" set to "Yes".
		if ( method.equals("background") ) {
			method = "launcher";
			resume = true;
		}

		// "Landing Screen" reads m_screen when App Launch commits. When another builder replaces
		// App Launch, that is the new event's screen. The start time is the caller's, so the
		// duration covers the splash.
		new Event("App Launch").
				setStartTime(startTime).
				setScreen(StringUtils.camelize(method)).
				setAttribute("Method", StringUtils.camelize(method)).
				setAttributeOnCommit("Landing Screen", new Lambda() { @Override public Object getValue(final Event e) { return m_screen; } }).
				setAttribute("Resume", resume).  // ["Yes"/"No"]
				setAttribute("Time To Launch", getLaunchTimeRange((int) (System.currentTimeMillis()-startTime))).
				setAttribute("Orientation", (Config.isLandscape(context)) ? "Landscape" : "Portrait").  // ["Landscape", "Portrait"]
				setAttribute("Interstitial Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Network Name", (String) null).
				setAttribute("Interstitial Ad Fallback Time", getLaunchTimeRange(0)).
				push();
	}

	/**
	 * Close Session
	 */
	public static void onCloseSession() {
	}

	//-------------------------------------------------------------------------
	// HOME PAGE
	//-------------------------------------------------------------------------

	/**
	 * Open Home Page
	 */
	public static void onOpenHome() {
		// "Previous Screen" must be read before setScreen, which updates m_screen. The screen is
		// tagged while the event is built, before push. So it is tagged even if push drops this
		// event as a duplicate, and the commit-time lambdas of the event that push commits already
		// see the new screen.
		new Event("Home Viewed").
				setAttribute("Previous Screen", m_screen).
				setScreen("Home").
				setAttribute("Number Of Topics", getTopicsRange(getNbFavorites(m_activity))).  // Favorites number  // ["006-010", ...]
				setAttribute("Banner Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Network Name", (String) null).
				setAttribute("Interstitial Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Network Name", (String) null).
				push();
	}

	//-------------------------------------------------------------------------
	// TOPIC FEED
	//-------------------------------------------------------------------------

	/**
	 * Open Topic Feed
	 * @param tag	  Tag instance
	 * @param method   Sort filter
	 */
	public static void onOpenFlow(final Tag tag, final int method) {
		String screen = (tag.id == -1015) ? "News Digest" : (!tag.isRSS()) ? "Topic Feed" : "RSS Feed";

		// The tag joins the topic id and the sort method. Reopening the same topic with the same
		// sort in the same activity keeps the pending event, while changing the sort starts a new
		// one.
		new Event("Topic Viewed", tag.id+"-"+method).
				setAttribute("Previous Screen", m_screen).
				setScreen(screen).
				setAttribute("Type", getTagType(tag)).  // ["Licensed", "RSS", "Social"]
				setAttribute("Topic", Stats.name(tag)).
				setAttribute("Topic ID", API.getTagId(tag.id)).
				setAttribute("Favorite", ((BaseActivity) m_activity).isFavorite(tag)).  // ["Yes"/"No"]
				setAttribute("Sort By", getFilterType(method)).  // ["Mood", "Recommended", "Date", ...]
				setAttributeOnCommit("Time In Feed", new Lambda() { @Override public Object getValue(final Event e) { return getFlowTimeRange(e.getDuration()); } }).
				setAttribute("Notification State", ((BaseActivity) m_activity).hasNotifications(tag)).  // ["Yes"/"No"]
				setAttribute("Notification Activated", false).  // ["Yes"/"No"]
				setAttribute("Number Of Pages Viewed", 0).  // Pagination support
				setAttribute("Banner Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Network Name", (String) null).
				setAttribute("Medrec Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Medrec Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Medrec Ad Network Name", (String) null).
				setAttribute("Interstitial Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Network Name", (String) null).
				setAttribute("Number Of Clicks On Show More", 0).  // ["0", "1", ...]
				push();
	}

	//-------------------------------------------------------------------------
	// ARTICLE
	//-------------------------------------------------------------------------

	/**
	 * Open News
	 * @param news News instance
	 * @param tag  Tag instance
	 */
	public static void onOpenNews(final News news, final Tag tag) {
		new Event("Article Viewed", news.id+"").
				setAttribute("Previous Screen", m_screen).
				setScreen("Article").
				setAttribute("Article ID", news.id).
				setAttribute("Article Title", news.title).
				setAttribute("Content Provider", news.provName).
				setAttribute("Content Provider ID", news.provId).
				setAttribute("Type", getNewsType(news, tag)).  // ["Image Only", "Survey", "Sponsored", "RSS", "Social", "Licensed With Link", "Licensed Without Link"]
				setAttributeOnCommit("Time In Article", new Lambda() { @Override public Object getValue(final Event e) { return getNewsTimeRange(e.getDuration()); } }).
				setAttributeOnCommit("Read", new Lambda() { @Override public Object getValue(final Event e) { return (e.getDuration() >= 3000); } }).  // ["Yes"/"No"]
				setAttribute("Topic", Stats.name(tag)).
				setAttribute("Topic ID", API.getTagId(tag.id)).
				setAttribute("Edito Type", API.getEditoLabel(m_activity, news.editoType)).
				setAttribute("Mooded", (String) null).  // Only set if changes to a mood
				setAttribute("Shared", false).  // ["Yes"/"No"]
				setAttribute("Saved", false).  // ["Yes"/"No"]
				setAttribute("Font Size", getFontSize(((BaseActivity) m_activity).getFontSize())).  // ["Tiny", "Small", ...]
				setAttribute("Content Provider Blocked", false).  // Set means provider is blocked, else it's selected  // ["Yes"/"No"]
				setAttribute("Night Mode", ((BaseActivity) m_activity).isNightMode()).  // ["Yes"/"No"]
				setAttribute("Display Intext Links", ((BaseActivity) m_activity).hasLinks()).  // ["Yes"/"No"]
				setAttribute("Photo Zoomed", false).  // ["Yes"/"No"]
				setAttribute("Tag Cloud Viewed", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Banner Ad Network Name", (String) null).
				setAttribute("Has Video", news.isVideo()).  // ["Yes"/"No"]
				setAttribute("Read On The Web", false).  // ["Yes"/"No"]
				setAttributeOnCommit("Survey Answered", new Lambda() { @Override public Object getValue(final Event e) { return (news.type != 1) ? ((BaseActivity) e.m_context).getNewsRate(news) > 0 : false; } }).  // ["Yes"/"No"]
				setAttributeOnCommit(CLV_INCREMENT, new Lambda() { @Override public Object getValue(final Event e) { return (e.getDuration() >= 3000) ? 1 : 0; } }).  // ["0", "1"]
				push();
	}

	//-------------------------------------------------------------------------
	// ARTICLE SLIDESHOW
	//-------------------------------------------------------------------------

	/**
	 * Open Slideshow
	 */
	public static void onOpenSlideShow() {
		setScreen("Slideshow");
	}

	//-------------------------------------------------------------------------
	// VIDEOS
	//-------------------------------------------------------------------------

	/**
	 * Open video
	 * @param news News instance
	 * @param tag  Tag instance
	 */
	public static void onOpenVideo(final News news, final Tag tag) {
		new Event("Video Viewed", news.id+"").
				setAttribute("Previous Screen", m_screen).
				setScreen("Video").
				setAttribute("Article ID", news.id).
				setAttribute("Topic", Stats.name(tag)).
				setAttribute("Topic ID", API.getTagId(tag.id)).
				setAttribute("Content Provider", news.provName).
				setAttribute("Content Provider ID", news.provId).
				setAttribute("Mooded", (String) null).  // Only set if changes to a mood
				setAttribute("Shared", false).  // ["Yes"/"No"]
				setAttribute("Saved", false).  // ["Yes"/"No"]
				setAttribute("Completed", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Requested", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Displayed", false).  // ["Yes"/"No"]
				setAttribute("Interstitial Ad Network Name", (String) null).
				push();
	}

	//-------------------------------------------------------------------------
	// CLOUD
	//-------------------------------------------------------------------------

	/**
	 * Open Cloud section
	 * @param tag  Tag instance
	 * @param type Cloud shape
	 */
	public static void onOpenCloud(final Tag tag, final int type) {
		// Flags the pending article event before push commits it and makes the cloud event
		// current. In the other order, the flag would hit the cloud event, which does not declare
		// it.
		setAttribute("Tag Cloud Viewed", true);

		new Event("Tag Cloud Viewed").
				setAttribute("Previous Screen", m_screen).
				setScreen("Tag Cloud").
				setAttribute("Topic Selected", false).  // True if at least 1 topic was selected  // ["Yes"/"No"]
				setAttribute("Cloud Type", getCloudType(type)).  // ["Flat", "Sphere", "Barrel"]
				push();
	}

	//-------------------------------------------------------------------------
	// PROFILE
	//-------------------------------------------------------------------------

	/**
	 * Open Profile section
	 * @param recommend Tag cloud displayed flag
	 */
	public static void onOpenProfile(final boolean recommend) {
		new Event("News Profile Viewed").
				setAttribute("Previous Screen", m_screen).
				setScreen("News Profile").
				setAttribute("Trained", TagNav.isTrained(m_activity)).  // ["Yes"/"No"]
				setAttribute("Tag Cloud Displayed", recommend).  // ["Yes"/"No"]
				push();
	}

	//-------------------------------------------------------------------------
	// CATALOG
	//-------------------------------------------------------------------------

	/**
	 * Open Search results section
	 * @param search <code>true</code> for the catalog, <code>false</code> for the search
	 */
	public static void onOpenSearch(final boolean search) {
		new Event("Search").
				setAttribute("Previous Screen", m_screen).
				setScreen((search) ? "Catalog" : "Search").
				setAttribute("Search Term", (String) null).
				setAttribute("Topic", (String) null).
				setAttribute("Topic ID", (String) null).
				setAttribute("Licensed Content Results Returned", getTopicsRange(0)).  // Number results licensed  // Format: ["000", "001-005", ...]
				setAttribute("RSS Results Returned", getTopicsRange(0)).  // Number results RSS  // Format: ["000", "001-005", ...]
				setAttribute("Selection Type", (String) null).  // ["Licensed", "Social", "RSS"]
				push();
	}

	/**
	 * Open Catalog section
	 */
	public static void onOpenCatalog() {
		setScreen("Catalog");
	}

	//-------------------------------------------------------------------------
	// SETTINGS
	//-------------------------------------------------------------------------

	/**
	 * Open Settings screen
	 * @param screen Sub-screen name
	 */
	public static void onOpenSettings(final String screen) {
		switch (screen) {
			case "general"	   : setScreen("Settings"); break;
			case "account"	   : setScreen("Account")   ; break;
			case "editions"	  : setScreen("Editions"); break;
			case "providers"	 : setScreen("Content Providers"); break;
			case "subscription"  : setScreen("Ad Free Offer")  ; break;
			case "help"		  : setScreen("Help")	  ; break;
			default			  : setScreen("Settings"); break;
		}
	}

	//-------------------------------------------------------------------------
	// ONBOARDING
	//-------------------------------------------------------------------------

	/**
	 * Open onboarding screen
	 */
	public static void onOpenWizard() {
		new Event("Onboarding").
				setAttribute("Previous Screen", m_screen).
				setScreen("Onboarding").
				setAttribute("Number Of Pages Viewed", 1).
				setAttribute("Number Of Topics Selected", 0).
				setAttribute("Skipped", false).
				push();
	}

	//-------------------------------------------------------------------------
	// EVENTS
	//-------------------------------------------------------------------------

	/**
	 * Open Section (show more)
	 * @param tag Tag instance
	 * @param section Section instance
	 */
	public static void onOpenSection(final Tag tag, final Tag section) {
		addAttribute("Number Of Clicks On Show More", 1);
	}

	/**
	 * Open Flow Page (pagination)
	 * @param tag Tag instance
	 */
	public static void onFlowPage(final Tag tag) {
		addAttribute("Number Of Pages Viewed", 1);
	}

	/**
	 * Search results
	 * @param search Search keywords
	 * @param result Search result
	 */
	public static void onSearchResults(final String search, final ArrayList<Tag> result) {
		int standard = 0;
		int rss = 0;

		// Null entries are skipped, and every non-RSS tag counts as licensed.
		for (Tag tag : result) {
			if (tag == null) continue;
			if (tag.isRSS()) rss++;
			else standard++;
		}

		setAttribute("Search Term", search);
		setAttribute("Licensed Content Results Returned", getTopicsRange(standard));
		setAttribute("RSS Results Returned", getTopicsRange(rss));
	}

	/**
	 * Search selection
	 * @param tag Tag instance
	 */
	public static void onSearchSelection(final Tag tag) {
		setAttribute("Topic", Stats.name(tag));
		setAttribute("Topic ID", API.getTagId(tag.id));
		setAttribute("Selection Type", getTagType(tag));  // ["Licensed", "Social", "RSS"]
	}

	/**
	 * Tag cloud selection
	 * @param tag Tag instance
	 */
	public static void onCloudSelection(final Tag tag) {
		setAttribute("Topic Selected", true);
	}

	//-------------------------------------------------------------------------
	// ACTIONS
	//-------------------------------------------------------------------------

	/**
	 * "Add to Favorites"
	 * @param tag Tag instance
	 */
	public static void onAddFavorite(final Tag tag) {
		onSetFavorite(tag, true);
	}

	/**
	 * "Remove Favorites"
	 * @param tag Tag instance
	 */
	public static void onRemoveFavorite(final Tag tag) {
		onSetFavorite(tag, false);
	}

	private static void onSetFavorite(final Tag tag, final boolean favorite) {
		updateSession(m_activity);

		new Event("Topic Selection").
				setAttribute("Current Screen", m_screen).
				setAttribute("Topic Action", (favorite) ? "Added" : "Removed").
				setAttribute("Type", getTagType(tag)). // ["Licensed", "RSS", "Social"]
				setAttribute("Topic", Stats.name(tag)).
				setAttribute("Topic ID", API.getTagId(tag.id)).
				commit();
	}

	/**
	 * "Zoom News"
	 * @param news News instance
	 */
	public static void onZoomNews(final News news) {
		setAttribute("Photo Zoomed", true);
	}

	/**
	 * "Video Complete"
	 * @param news News instance
	 */
	public static void onVideoCompleted(final News news) {
		setAttribute("Completed", true);
	}

	/**
	 * "Share News"
	 * @param news		News instance
	 * @param appName Destination app
	 */
	public static void onShareNews(final News news, final String appName) {
		// Updates the pending article event. The Share event below is committed directly and
		// leaves the pending event in place.
		setAttribute("Shared", true);

		// A commit-only event is reported at once and never becomes m_event, so later attribute
		// updates cannot reach it. A null m_activity is reported as a share from a notification.
		new Event("Share").
				setAttribute("Current Screen", (m_activity != null) ? m_screen : "Notification").
				setAttribute("Method", appName).
				setAttribute("Button Location", (m_activity != null) ? "Header" : "Notification"). // no activity when sharing from a notification
				setAttribute("Article ID", news.id).
				setAttribute("Content Provider", news.provName).
				setAttribute("Content Provider ID", news.provId).
				commit();
	}

	/**
	 * "Mood News"
	 * @param news News instance
	 * @param rate Rate/mood
	 */
	public static void onRateNews(final News news, final int rate) {
		setAttribute("Mooded", Stats.name(rate));
	}

	/**
	 * "Unrate News"
	 * @param news News instance
	 * @param rate Rate/mood
	 */
	public static void onUnrateNews(final News news, final int rate) {
		setAttribute("Mooded", (String) null);  // Only set if changes to a mood
	}

	/**
	 * "Save"
	 * @param news News instance
	 */
	public static void onSaveNews(final News news) {
		setAttribute("Saved", true);  // ["Yes"/"No"]
	}

	/**
	 * "Delete"
	 * @param news News instance
	 */
	public static void onDeleteNews(final News news) {
		setAttribute("Saved", false);  // ["Yes"/"No"]
	}

	/**
	 * "Open Link"
	 * @param news News instance
	 */
	public static void onOpenLink(final News news) {
		setAttribute("Read On The Web", true);  // ["Yes"/"No"]
	}

	//-------------------------------------------------------------------------
	// SETTINGS
	//-------------------------------------------------------------------------

	/**
	 * "Activate Notification"
	 * @param tag Tag instance
	 */
	public static void onActivateNotification(final Tag tag) {
		onSetNotification(tag, true);
	}

	/**
	 * "Desactivate Notification"
	 * @param tag Tag instance
	 */
	public static void onDesactivateNotification(final Tag tag) {
		onSetNotification(tag, false);
	}

	private static void onSetNotification(final Tag tag, final boolean activated) {
		updateSession(m_activity);

		// Reaches only the pending event, which must be a "Topic Viewed" because that is the event
		// that declares this key.
		setAttribute("Notification Activated", activated);
	}

	/**
	 * "Selected 1 Provider"
	 * @param provider Provider instance
	 */
	public static void onSelectProvider(final Provider provider) {
		onSetProvider(provider, true);
	}

	/**
	 * "Unselected 1 Provider"
	 * @param provider Provider instance
	 */
	public static void onUnselectProvider(final Provider provider) {
		onSetProvider(provider, false);
	}

	private static void onSetProvider(final Provider provider, final boolean select) {
		updateSession(m_activity);

		setAttribute("Content Provider Blocked", !select);

		new Event("Content Provider Selection").
				setAttribute("Current Screen", m_screen).
				setAttribute("Action", (select) ? "Selected" : "Unselected").
				setAttribute("Content Provider", provider.name).
				setAttribute("Content Provider ID", provider.id).
				commit();
	}

	/**
	 * "Create Account"
	 * @param type  Account type (Facebook/Google/Weibo/MR)
	 */
	public static void onCreateAccount(final String type) {
		updateSession(m_activity);

		new Event("Registration").
				setAttribute("Previous Screen", m_screen).
				setAttribute("Method", getAccountType(type)).  // ["Google+", "Email", ...]
				commit();
	}

	/**
	 * "Connect Account"
	 * @param type  Account type (Facebook/Google/Weibo/MR)
	 */
	public static void onConnectAccount(final String type) {
		updateSession(m_activity);

		new Event("Sign In").
				setAttribute("Previous Screen", m_screen).
				setAttribute("Method", getAccountType(type)).  // ["Google+", "Email", ...]
				commit();
	}

	/**
	 * "Changed Edition"
	 * @param oldRegion Old edition region
	 * @param newRegion New edition region
	 */
	public static void onChangeEdition(final Region oldRegion, final Region newRegion) {
		new Event("Change Edition").
				setAttribute("Current Screen", m_screen).
				setAttribute("Old Edition ID", oldRegion.id).
				setAttribute("Old Edition Name", oldRegion.name).
				setAttribute("Edition ID", newRegion.id).
				setAttribute("Edition Name", newRegion.name).
				commit();
	}

	/**
	 * "Onboarding completed"
	 * @param nbPages	   Number of pages viewed
	 * @param nbFavorites   Number of favorites set
	 * @param skip	  Skip flag
	 */
	public static void onCloseWizard(final int nbPages, final int nbFavorites, final boolean skip) {
		// Replaces the declared defaults. nbPages overrides the initial 1.
		setAttribute("Number Of Pages Viewed", nbPages);
		setAttribute("Number Of Topics Selected", nbFavorites);
		setAttribute("Skipped", skip);
	}

	//-------------------------------------------------------------------------
	// ADVERTS
	//-------------------------------------------------------------------------

	/**
	 * Ad request
	 *
	 * @param advert   Advert
	 * @param success  Success flag
	 * @param network  Network name
	 * @param artime   Request time
	 */
	public static void onAdvertRequest(final Advert advert, final boolean success, final String network, final int artime) {
		// Other advert types are ignored. Each case needs the pending event to declare these keys,
		// or validateKey logs and drops them.
		switch (Advert.getType(advert.type)) {
			case 0 : // interstitial
				setAttribute("Interstitial Ad Requested", true);
				setAttribute("Interstitial Ad Displayed", success);
				setAttribute("Interstitial Ad Network Name", network);

				// Only while App Launch is still pending. The launch time is re-measured from the
				// splash start, so it includes the ad. For example, 12400 ms gives "012".
				if ( m_event != null && m_event.getName().equals("App Launch") ) {
					setAttribute("Time To Launch", getLaunchTimeRange(m_event.getDuration()));  // Splash time including ad display time
					setAttribute("Interstitial Ad Fallback Time", getLaunchTimeRange(artime));
				}
				break;

			case 1 : // banner
				setAttribute("Banner Ad Requested", true);
				setAttribute("Banner Ad Displayed", success);
				setAttribute("Banner Ad Network Name", network);
				break;

			case 2 : // medium rectangle
				setAttribute("Medrec Ad Requested", true);
				setAttribute("Medrec Ad Displayed", success);
				setAttribute("Medrec Ad Network Name", network);
				break;

			default			  : break;
		}
	}

	/**
	 * Patch push
	 * @param e Event
	 */
	private static void _patch_push(final Event e) {
		// This runs before StatsV3.push replaces m_event, so m_event is still the event being
		// left. Interstitial values gathered on "Home Viewed" are carried into the "Topic Viewed"
		// that follows it.
		if ( m_event != null && m_event.getName().equals("Home Viewed") && e.getName().equals("Topic Viewed") ) {
			e.setAttribute("Interstitial Ad Requested", m_event.getAttribute("Interstitial Ad Requested"));
			e.setAttribute("Interstitial Ad Displayed", m_event.getAttribute("Interstitial Ad Displayed"));
			e.setAttribute("Interstitial Ad Network Name", m_event.getAttribute("Interstitial Ad Network Name"));
		}
	}

	/**
	 * Patch commit
	 * @param e Event
	 */
	private static void _patch_commit(final Event e) {
		// This runs after the deferred attributes are evaluated, so "Home Viewed" never reports
		// these keys. They are declared on it only so that _patch_push can copy them.
		if ( e.getName().equals("Home Viewed") ) {
			e.removeAttribute("Interstitial Ad Requested");
			e.removeAttribute("Interstitial Ad Displayed");
			e.removeAttribute("Interstitial Ad Network Name");
		}
	}

	//-------------------------------------------------------------------------
	// FORMATTERS & TEST
	//-------------------------------------------------------------------------

	/**
	 * Validates context
	 * @param context Context
	 * @param method  Real caller method
	 * @return Validity flag
	 */
	private static boolean validateContext(final Context context, final String method) {
		boolean valid = true;

		// Skips the favorites lookup while no user id is set. It also skips any context that is
		// not a BaseActivity, because getFavorites and getNbFavorites cast to it.
		if (API.getUserId() == null) {
			Log.w(TAG, "Skipping "+method+"() call to avoid ANR");
			valid = false;
		}
		else if ( !(context instanceof BaseActivity) ) {
			Log.w(TAG, "Cannot call "+method+"() on " + context);
			valid = false;
		}

		return valid;
	}

	/**
	 * Returns the user favorite tag names
	 * @param context Context
	 * @return Favorite tag names
	 */
	private static String[] getFavorites(final Context context) {
		ArrayList<Tag> favorites = ((BaseActivity) context).getFavorites(true);
		String[] names = new String[favorites.size()];
		int index = 0;

		for (final Tag favorite : favorites) {
			names[index++] = favorite.name;
		}

		return names;
	}

	/**
	 * Returns the user number of favorites
	 * @param context Context
	 * @return Number of favorites
	 */
	private static int getNbFavorites(final Context context) {
		return ((BaseActivity) context).getFavorites(true).size();
	}

	/**
	 * @param value Time in minutes, wrapped into a single day
	 * @return Time formatted as HH:mm:00
	 */
	private static String formatTime(int value) {
		// Wraps by one day only once, so valid input is -1440 to 2879 minutes. That range covers
		// hour*60 plus any time zone offset. For example, -60 becomes 1380, giving "23:00:00".
		if (value < 0) value += DAY; else if (value >= DAY) value -= DAY;
		return String.format("%02d:%02d:00", (value/60), (value%60));
	}

	/**
	 * Returns <code>true</code> if breaking news is enabled, <code>false</code> otherwise
	 * @param context Context
	 * @return <code>true</code> if breaking news is enabled
	 */
	private static boolean isBreakingNewsEnabled(final Context context) {
		return Preferences.getSharedPreferences(context).getBoolean("breaking_news", true);
	}

	/**
	 * Returns <code>true</code> if silent hours is enabled, <code>false</code> otherwise
	 * @param context Context
	 * @return <code>true</code> if silent hours is enabled, <code>false</code> otherwise
	 */
	private static boolean isSilentHoursEnabled(final Context context) {
		return Preferences.getSharedPreferences(context).getBoolean("notifs_silent", true);
	}

	/**
	 * Returns silent hours string label
	 * @return Silent hours string label
	 */
	private static String getSilentHours() {
		int start   = Notifications.getSilentHoursStart() * 60;
		int end	 = Notifications.getSilentHoursEnd() * 60;
		// The local offset is negated and expressed in minutes. At UTC+2, a start of 22 gives 1320
		// - 120 = 1200, or "20:00:00". An end of 7 gives 420 - 120 = 300, or "05:00:00".
		int offset  = -TimeZone.getDefault().getOffset(System.currentTimeMillis())/(60*1000); // minutes

		return formatTime(start+offset) + " - " + formatTime(end+offset);
	}

	private static String getNewsType(final News news, final Tag tag) {
		// A gallery tag wins over the news type. Otherwise any type other than 1 is a survey, and
		// the remaining checks run in order: sponsored, RSS, social, link.
		if (tag.isGallery()) return "Image Only";
		else if (news.type != 1) return "Survey";
		else return (news.isSponsored()) ? "Sponsored" : (news.isRSS()) ? "RSS" : (news.isSocial()) ? "Social" : (news.link != null) ? "Licensed With Link" : "Licensed Without Link";
	}

	private static String getTagType(final Tag tag) {
		// RSS wins when a tag is both RSS and social.
		return (tag.isRSS()) ? "RSS" : (tag.isSocial()) ? "Social" : "Licensed";
	}

	private static String getFilterType(final int type) {
		String filter = null;

		switch ( type ) {
			case 1   : filter = "Date"; break;
			case 2   : filter = "Mood"; break;
			case 3   : filter = "Recommended"; break;
			case 257 : filter = "Videos"; break;
			// Unknown codes fall back to "Mood", the same as 2.
			default  : filter = "Mood"; break;
		}

		return filter;
	}

	/**
	 * Returns <code>null</code> if <tt>value</tt> is unknown
	 */
	private static String getCloudType(final int value) {
		// The null returned for unknown values is reported as "NA" by Event.setAttribute.
		String type = null;

		switch (value) {
			case 0 : type = "Flat"; break;
			case 1 : type = "Sphere"; break;
			case 2 : type = "Barrel"; break;
		}

		return type;
	}

	private static String getAccountType(final String type) {
		// A null type throws NullPointerException in the String switch. Unknown types pass through
		// unchanged.
		switch (type) {
			case "MR"	   : return "Email";
			case "Facebook" : return "Facebook";
			case "Google"   : return "Google+";
			case "Weibo"	: return "Sina Weibo";
			default		 : return type;
		}
	}

	/**
	 * Returns <code>null</code> if <tt>value</tt> is unknown
	 */
	private static String getFontSize(final int value) {
		String size = null;

		switch (value) {
			case 14 : size = "Tiny"; break;
			case 16 : size = "Small"; break;
			case 18 : size = "Medium"; break;
			case 20 : size = "Large"; break;
			case 22 : size = "Huge"; break;
		}

		return size;
	}

	/**
	 * Returns app launch time range
	 * @param time Time
	 * @return Time range
	 */
	private static String getLaunchTimeRange(final int time) {
		// Whole seconds, zero-padded to three digits. 0 gives "000", 3500 gives "003" and 12000
		// gives "012". Anything from 60000 up gives "060+".
		if (time < 10000)  return "00"+(time/1000);
		if (time < 60000)  return "0"+(time/1000);
		else			   return "060+";
	}

	/**
	 * Returns news time range
	 * @param time Time
	 * @return Time range
	 */
	private static String getNewsTimeRange(final int time) {
		      // Upper bounds are exclusive. 2999 gives "001-002" and 3000 gives "003-009".
		      if (time < 1000) 	return "000";
		else if (time < 3000) 	return "001-002";
		else if (time < 10000)	return "003-009";
		else if (time < 30000)	return "010-029";
		else if (time < 60000)	return "030-059";
		else if (time < 180000)   return "060-179";
		else					return "180+";
	}

	/**
	 * Returns flow time range
	 * @param time Time
	 * @return Time range
	 */
	private static String getFlowTimeRange(final int time) {
		      // Upper bounds are exclusive. For example, 95000 ms gives "090-119" and 120000 gives
		      // "120+".
		      if (time < 1000)  return "000";
		else if (time < 10000) return "001-009";
		else if (time < 20000) return "010-019";
		else if (time < 30000) return "020-029";
		else if (time < 40000) return "030-039";
		else if (time < 50000) return "040-049";
		else if (time < 60000) return "050-059";
		else if (time < 90000) return "060-089";
		else if (time < 120000) return "090-119";
		else					return "120+";
	}

	/**
	 * Returns topics number range
	 * @param nb Topics number
	 * @return Topics number range
	 */
	private static String getTopicsRange(final int nb) {
		      // Upper bounds are inclusive. 5 gives "001-005", 6 gives "006-010" and 100 gives
		      // "100+".
		      if (nb == 0)  return "000";
		else if (nb <= 5)   return "001-005";
		else if (nb <= 10)  return "006-010";
		else if (nb <= 15)  return "011-015";
		else if (nb <= 20)  return "016-020";
		else if (nb <= 30)  return "021-030";
		else if (nb <= 40)  return "031-040";
		else if (nb <= 50)  return "041-050";
		else if (nb <= 99)  return "051-099";
		else				return "100+";
	}

	/**
	 * Internal class Event
	 */
	private static class Event {

		private String m_name;
		private Map<String, String> m_attrs;
		private Map<String, Lambda> m_lambdas;
		private long m_start;
		/**
		 * Captured at construction. equals and onStopActivity use it to tie the event to its
		 * activity.
		 */
		private Activity m_context;
		private String m_tag;

		public Event(final String name) { this(name, ""); }

		public Event(final String name, final String tag) {
			m_name	= name;
			m_attrs   = new HashMap<>();
			m_lambdas = new HashMap<>();
			// Defaults to the construction time. App Launch replaces it with the caller's start
			// time.
			m_start   = System.currentTimeMillis();
			m_context = m_activity;
			m_tag	 = tag;
		}

		public String getName() {
			return m_name;
		}

		public Context getContext() {
			return m_context;
		}

		public Event setStartTime(final long time) {
			m_start = time;
			return this;
		}

		/**
		 * Milliseconds since the start, truncated to int.
		 */
		public int getDuration() {
			return (int) (System.currentTimeMillis() - m_start);
		}

		public Event setScreen(final String screen) {
			tagScreen(screen);
			return this;
		}

		public Event setAttribute(final String key, String value) {
			// Both "" and null are stored as "NA", so a stored attribute is never null or empty.
			if ( "".equals(value) ) {
				Log.w(TAG, "Attribute '" + key + "' is empty");
				value = null; // set it at null so it will be converted to "NA"
			}

			m_attrs.put(key, (value != null) ? value : "NA");

			return this;
		}

		public Event setAttribute(final String key, final int value) {
			setAttribute(key, value + "");
			return this;
		}

		public Event setAttribute(final String key, final boolean value) {
			setAttribute(key, (value) ? "Yes" : "No");
			return this;
		}

		public String getAttribute(final String key) {
			return m_attrs.get(key);
		}

		public int getIntAttribute(final String key) {
			return Integer.parseInt(getAttribute(key));
		}

		public boolean getBooleanAttribute(final String key) {
			return getAttribute(key).equals("Yes");
		}

		public Event setAttributeOnCommit(final String key, final Lambda l) {
			m_lambdas.put(key, l);
			return this;
		}

		public Event removeAttribute(final String key) {
			m_attrs.remove(key);
			return this;
		}

		public void push() {
			_patch_push(this);

			StatsV3.push(this);
		}

		public void commit() {
			int clvIncrement = 0;

			// Evaluate the deferred attributes
			for (String key : m_lambdas.keySet()) {
				Object value = m_lambdas.get(key).getValue(this);

				if (key.equals(CLV_INCREMENT))
					clvIncrement = (Integer) value;
				else if (value instanceof Integer)
					setAttribute(key, (Integer) value);
				else if (value instanceof Boolean)
					setAttribute(key, (Boolean) value);
				else
					setAttribute(key, (String) value);
			}

			_patch_commit(this);

			tagEvent(m_name, m_attrs, clvIncrement);
		}

		/**
		 * Overloads Object.equals rather than overriding it, so it is only picked where both sides
		 * are typed as Event. Two events match when they share the name, the activity they were
		 * created under, and the tag. For example, "Topic Viewed" with tag "42-2" created twice in
		 * one activity matches.
		 */
		public boolean equals(final Event e) {
			return m_name.equals(e.m_name) && m_context == e.m_context && m_tag.equals(e.m_tag);
		}
	}

	/**
	 * Internal interface Lambda (methods)
	 */
	private interface Lambda {
		Object getValue(Event e);
	}
}
