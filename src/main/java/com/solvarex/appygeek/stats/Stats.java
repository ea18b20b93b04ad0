/*
 * Sends app events to several analytics trackers (StatsFlurry, StatsInfoc, StatsSocial,
 * StatsAdjust, StatsAppsFlyer) and to app helpers such as CompletionManager, TagNav and Blinkfeed.
 * The activity lifecycle callbacks keep static state: a count of started activities, the current
 * activity and start and stop timestamps. The count going from 0 to 1 runs the foreground path,
 * and going from 1 to 0 runs the background path. onCreateApplication must run first, because it
 * stores the Application in m_context, which many later event methods pass on. Network, location
 * and Flurry setup wait until the disclaimer is validated, either at application creation or later
 * through onDisclaimerValidated.
 */
package com.solvarex.appygeek.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.ext.location.LocationManager;
import android.ext.net.HttpCache;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;
import android.util.Log;

import com.facebook.android.helpers.FbClient;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeek.MoodsActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.ShareActivity;
import com.solvarex.appygeek.SplashActivity;
import com.solvarex.appygeek.WizardActivity;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.accounts.CompletionManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Region;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.social.ShareProvider;
import com.solvarex.appygeek.tagnav.TagNav;
import com.solvarex.appygeek.widget.Disclaimer;
import com.packetzoom.speed.PZLogLevel;
import com.packetzoom.speed.PacketZoomClient;

import java.util.ArrayList;

public final class Stats {

	/**
	 * Returns the activity most recently started, or null once every started activity has stopped
	 * or before any has started.
	 */
	public static Activity getCurrentActivity() {
		return m_activity;
	}

	public static int getActivityCount() {
		return m_count;
	}

	/**
	 * Milliseconds since the last activity stop that brought the count to 0. While m_stopTime is
	 * still 0, this returns the full current epoch time.
	 */
	public static long getIdleTime() {
		return System.currentTimeMillis() - m_stopTime;
	}

	/**
	 * The value is compared directly with getIdleTime, so it is read as milliseconds.
	 */
	public static int getSessionTimeout() {
		return API.getInt("session_timeout");
	}

	// Application flow

	public static void onCreateApplication(Application context) {
		// Stored before anything else so that later event methods that use m_context (video, read,
		// share, favorite) have an Application to pass on.
		m_context = context;

		// HTTP, PacketZoom and location stay off until the disclaimer is accepted;
		// onDisclaimerValidated turns them on later if it is accepted after launch.
		if (Disclaimer.isValidated(context)) {
			HttpClient.setEnabled(context, true);
			PacketZoom_init(context);
			LocationManager.setEnabled(context, true);
		}

		API.initialize(context);

		// Query the intent activities in the background.
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() {
				new ShareProvider(context, 0).queryIntentActivities();
			}
		}
		.execute();

		// Flurry is gated the same way, while the other three trackers below always start.
		if (Disclaimer.isValidated(context)) {
			StatsFlurry.       onCreateApplication(context);
		}
		StatsInfoc.                onCreateApplication(context);
		StatsSocial.               onCreateApplication(context);
		StatsAdjust.               onCreateApplication(context);
	}

	public static void onTerminateApplication(Application context) {
	}

	public static void onApplicationBackground(Context context) {
		StatsInfoc.                onApplicationBackground(context);
		StatsSocial.               onApplicationBackground(context);

		// The order here puts tracker notifications first, then the disclaimer reset and profile
		// upload, and flushes the HTTP cache last.
		Disclaimer.onReset(context);

		// A profile update is only sent for a connected account.
		if (AccountManager.isConnected(context)) {
			API.updateProfile(context);
		}

		HttpCache.flush();
	}

	public static void onApplicationForeground(Context context, boolean restart) {
		// Only a restart checks the session; a plain startup does nothing here.
		if (restart) {
			// Verify if the session expired.
			boolean sessionExpired = getIdleTime() >= getSessionTimeout();

			// When the activity being started is already the splash screen, the else branch runs
			// instead, so the splash is not launched on top of itself.
			if (sessionExpired && !(context instanceof SplashActivity)) {
				// Reopen a new session.
				Intent intent = new Intent(context, SplashActivity.Transparent.class);
				intent.putExtra("source", "background");
				context.startActivity(intent);
			}
			else {
				// Session time extension.
				long time = System.currentTimeMillis();
				onOpenSession(context, time, "background");
			}
		}
	}

	public static void onCreateActivity(Activity context) {
		StatsInfoc.                onCreateActivity(context);
		StatsAppsFlyer.            onCreateActivity(context);
	}

	public static void onDestroyActivity(Activity context) {
	}

	/**
	 * Shared lifecycle state; m_count goes up in onStartActivity and down in onStopActivity, so
	 * each start must be matched by exactly one stop.
	 */
	private static Application m_context = null;
	private static Activity m_activity = null;
	private static int m_count = 0;
	/**
	 * Set when the count leaves 0 but not read anywhere in this class.
	 */
	private static long m_startTime = 0;
	private static long m_stopTime = 0;

	public static void onStartActivity(Activity context, boolean startup) {
		long time = System.currentTimeMillis();

		// The start time is recorded only for the first visible activity, not for
		// activity-to-activity switches.
		if (m_count == 0) {
			m_startTime = time;
		}

		m_activity = context;

		m_count += 1;

		if (Disclaimer.isValidated(context)) {
			StatsFlurry.       onStartActivity(context);
		}

		// The foreground path runs only on the 0 to 1 transition, after the count and current
		// activity are updated. Its restart argument is the startup flag given by the caller.
		if (m_count == 1) {
			onApplicationForeground(context, startup);
		}
	}

	public static void onStopActivity(Activity context) {
		long time = System.currentTimeMillis();

		m_count -= 1;

		// When the last activity stops, the current activity is cleared and the stop time is
		// stamped, so getIdleTime measures time spent fully in the background.
		if (m_count == 0) {
			m_activity = null;
		}

		if (m_count == 0) {
			m_stopTime = time;
		}

		if (Disclaimer.isValidated(context)) {
			StatsFlurry.       onStopActivity(context);
		}

		// The background path runs only once the last started activity has stopped.
		if (m_count == 0) {
			onApplicationBackground(context);
		}
	}

	public static void onPauseActivity(Activity context) {
		StatsInfoc.                onPauseActivity(context);
		StatsAdjust.               onPauseActivity(context);
	}

	public static void onResumeActivity(Activity context) {
		StatsInfoc.                onResumeActivity(context);
		StatsAdjust.               onResumeActivity(context);

		// After the trackers resume, CompletionManager may show its dialog on the resumed
		// activity.
		CompletionManager.showDialog(context);
	}

	/**
	 * startTime is accepted but not forwarded to either tracker.
	 */
	public static void onOpenSession(Context context, long startTime, String source) {
		StatsFlurry.       onOpenSession(context, source);
		StatsInfoc.                onOpenSession(context, source);
	}

	public static void onCloseSession() {
		StatsFlurry.       onCloseSession();
	}

	public static void onInstall(Context context) {
		StatsFlurry.		onInstall(context);

		// Any failure creating the client or publishing the install, including a Throwable, is
		// only logged under the "Facebook" tag.
		try {
			final FbClient fbClient = new FbClient(API.getString("facebook"));
			fbClient.publishInstall(context);
		}
		catch (Throwable e) { Log.e("Facebook", "" + e.getMessage()); }
	}

	public static void onTracker(Context context, Intent intent) {
		StatsAdjust.               onTracker(context, intent);
		StatsAppsFlyer.            onTracker(context, intent);
	}

	// Disclaimer flow

	public static void onDisclaimerValidated(Context context) {
		// This repeats the gated setup from onCreateApplication for the case where the disclaimer
		// is accepted after launch.
		HttpClient.setEnabled(context, true);
		PacketZoom_init(context);
		LocationManager.setEnabled(context, true);

		// The application context is cast to Application, so it must be the app's Application
		// object.
		Application app = (Application)context.getApplicationContext();

		// Reinitialize Flurry if it was not
		StatsFlurry.       onCreateApplication(app);
		StatsInfoc.        onCreateApplication(app);

		// The context must be an Activity, or this cast throws ClassCastException; Flurry is then
		// started for that activity because its earlier onStartActivity call was skipped.
		Activity activity = (Activity) context;
		StatsFlurry.       onStartActivity(activity);

		Blinkfeed.onSubscriptionChanged(context, true);
	}

	// Screen flow

	public static void onOpenSplash() {
	}

	public static void onOpenHome() {
		StatsFlurry.       onOpenHome();
	}

	public static void onOpenFlow(Tag tag, int count) {
		StatsFlurry.       onOpenFlow(tag, count);
	}

	public static void onOpenFlowPage(Tag tag, int page) {
		StatsFlurry.       onOpenFlowPage(tag, page);
	}

	public static void onOpenNews(News news, Tag tag) {
		StatsFlurry.       onOpenNews(news, tag);
		StatsInfoc.                onReadItem(news, tag);
		// Also fires the news item's trackerNews URL through StatsSocial.
		StatsSocial.               onTrackerUrl(news.trackerNews);
	}

	public static void onOpenImage(News news, Tag tag) {
		StatsFlurry.onOpenImage(news);
	}

	public static void onOpenSlideShow() {
		StatsFlurry.onOpenSlideShow();
	}

	public static void onOpenVideo(News news, Tag tag, int position, boolean auto) {
		StatsFlurry.       onOpenVideo(news);
		StatsSocial.               onTrackerUrl(news.trackerVideo);
		// Uses the stored Application rather than a caller context.
		Blinkfeed.onVideoViewed(m_context, news, tag);
	}

	public static void onOpenCloud(Tag tag, int view) {
		StatsFlurry.       onOpenCloud(view);
	}

	public static void onOpenSearch() {
		StatsFlurry.       onOpenSearch();
	}

	public static void onOpenCatalog(String type) {
		StatsFlurry.       onOpenCatalog(type);
	}

	public static void onOpenAccount(String id, Account account, int flags) {
		StatsFlurry.       onOpenSettings(id);
	}

	public static void onOpenSettings(String id) {
		StatsFlurry.       onOpenSettings(id);
	}

	public static void onOpenAbout() {
		StatsFlurry.       onOpenAbout();
	}

	public static void onOpenDialog(String type, boolean auto) {
		StatsFlurry.       onOpenDialog(type, auto);
	}

	public static void onOpenDialog(String id, String type) {
	}

	public static void onOpenWizard(int step, boolean auto) {
		StatsFlurry.       onOpenWizard();
	}

	public static void onOpenSection(Tag section, Tag tag) {
	}

	// Article flow

	public static void onSearchResults(String query, ArrayList<Tag> results) {
	}

	public static void onSearchSelection(Tag type) {
	}

	public static void onCloudSelection(Tag tag) {
	}

	public static void onAddFavorite(Tag tag) {
		final int LINK_FAVORITE = 1;

		// Inside WizardActivity, adding a favorite does not mark the completion step or show its
		// dialog, and StatsSocial is not told; Flurry is told in every case.
		if (!(getCurrentActivity() instanceof WizardActivity)) {
			CompletionManager.setDone(m_context, LINK_FAVORITE);
			CompletionManager.showDialog(getCurrentActivity());
		}

		StatsFlurry.       onAddFavorite(tag);
		if (!(getCurrentActivity() instanceof WizardActivity)) {
			StatsSocial.               onAddFavorite(tag);
		}
	}

	public static void onRemoveFavorite(Tag tag) {
		StatsFlurry.       onRemoveFavorite(tag);
		StatsSocial.               onRemoveFavorite(tag);
	}

	public static void onDisplayItem(Item item, Tag tag) {
		StatsInfoc.                onDisplayItem(item, tag);
		// Only News items carry a trackerFlow URL, so other Item types just go to StatsInfoc.
		if (item instanceof News) {
			StatsSocial.               onTrackerUrl(((News)item).trackerFlow);
		}
	}

	public static void onClickItem(Item item, Tag tag) {
		StatsInfoc.                onClickItem(item, tag);
	}

	public static void onReadNews(News news, Tag tag) {
		TagNav.read(m_context, news);

		StatsSocial.               onReadNews(news, tag);
		Blinkfeed.onArticleRead(m_context, news, tag);
	}

	public static void onShareNews(News news, String application) {
		final int LINK_SHARE = 3;

		// Unlike favorites and ratings, the share step is always marked done; only the dialog is
		// skipped while ShareActivity is in front.
		CompletionManager.setDone(m_context, LINK_SHARE);

		if (!(getCurrentActivity() instanceof ShareActivity)) {
			CompletionManager.showDialog(getCurrentActivity());
		}

		TagNav.share(m_context, news);

		StatsFlurry.       onShareNews(news, application);
		StatsSocial.               onShareNews(news, application);
	}

	public static void onShareApplication(String application) {
		StatsFlurry.       onShareApplication(application);
	}

	public static void onRateNews(News news, int symbol) {
		final int LINK_RATE = 2;

		// Survey items still reach Flurry and StatsSocial but do not count as a completed rating
		// and are not passed to TagNav.rate.
		if (!news.isSurvey()) {
			CompletionManager.setDone(m_context, LINK_RATE);

			if (!(getCurrentActivity() instanceof MoodsActivity)) {
				CompletionManager.showDialog(getCurrentActivity());
			}

			TagNav.rate(m_context, news);
		}

		StatsFlurry.       onRateNews(news, symbol);
		StatsSocial.               onRateNews(news, symbol);
	}

	public static void onUnrateNews(News news, int symbol) {
		StatsFlurry.       onUnrateNews(news, symbol);
		StatsSocial.               onUnrateNews(news, symbol);
	}

	public static void onCommentNews(News news) {
		StatsSocial.               onCommentNews(news);
	}

	public static void onSaveNews(News news) {
		StatsFlurry.       onSaveNews(news);
		StatsSocial.               onSaveNews(news);
	}

	public static void onDeleteNews(News news) {
		StatsFlurry.       onDeleteNews(news);
		StatsSocial.               onDeleteNews(news);
	}

	public static void onOpenLink(News news) {
		StatsFlurry.       onOpenLink(news);
	}

	public static void onVideoCompleted(News news, boolean auto) {
	}

	// Account flow

	public static void        onSubscribe(String package_name, String section, String response) {
		StatsFlurry.       onSubscribe(package_name, section, response);
	}

	public static void onActivateNotification(Tag tag) {
		StatsFlurry.       onActivateNotification(tag);
	}

	public static void onDesactivateNotification(Tag tag) {
		StatsFlurry.       onDesactivateNotification(tag);
	}

	public static void onSelectProvider(Provider provider) {
		StatsFlurry.       onSelectProvider(provider);
	}

	public static void onUnselectProvider(Provider provider) {
		StatsFlurry.       onUnselectProvider(provider);
	}

	public static void onCreateAccount(Account account) {
		// StatsFlurry receives only the account's provider; StatsAdjust receives only the stored
		// Application.
		StatsFlurry.       onCreateAccount(account.provider);
		StatsAdjust.               onCreateAccount(m_context);
	}

	public static void onConnectAccount(Account account) {
		StatsFlurry.       onConnectAccount(account.provider);
	}

	public static void onSyncAccount(Account account, boolean auto) {
		TagNav.syncAccount(m_context, account, auto);
		CompletionManager.syncAccount(m_context, account, auto);
	}

	public static void onAddFollowing(Account account) {
		final int LINK_FOLLOW = 4;

		// The follow step is marked done and the dialog is shown on the current activity
		// unconditionally, which may be null if no activity is started.
		CompletionManager.setDone(m_context, LINK_FOLLOW);
		CompletionManager.showDialog(getCurrentActivity());
	}

	public static void onRemoveFollowing(Account account) {
	}

	public static void onSendFriends(String type) {
	}

	public static void onInviteFriends(String type) {
	}

	public static void onStarUser(Account account) {
	}

	public static void onReportUser(Account account) {
	}

	public static void onRequestExpertStatus() {
	}

	// Offline flow

	public static void onStartOffline(int count, boolean images, boolean background) {
		StatsFlurry.       onStartOffline(count, images, background);
	}

	// Region flow

	public static void onChangeEdition(Region from, Region to) {
	}

	// Wizard flow

	public static void onCloseWizard(int favorites, String edition) {
		StatsFlurry.       onCloseWizard(favorites);
	}

	// Advert

	public static void onAdvertRequest(Advert advert, boolean success, String error, int duration) {
		// Area defaults to 0 in this overload.
		onAdvertRequest(advert, 0, success, error, duration);
	}

	public static void onAdvertRequest(Advert advert, int area, boolean success, String error, int duration) {
		// Nothing is reported when error is null. Otherwise Flurry gets (error, "OK") on success
		// and ("None", error) on failure, and StatsInfoc gets only the success flag.
		if (error != null) StatsFlurry.       onAdvertRequest(advert, success ? error : "None", success ? "OK" : error);
		if (error != null) StatsInfoc.                onAdvertRequest(advert, success);
	}

	///////////////////////////// Helpers

	private static final String[] NAMES = new String[] {
		"All News",
			"All my topics",
				"Saved articles",
				"Breaking News",
				null,
			"Top Stories",
			"Moods",
			null,
		"Photos",
		"Videos",
			null,
		null,
			null,
				null,
				"One Feed",
				"My news digest",
				"Recommended for you",
				"Trending articles",
				"Most commented",
			"Trending topics",
			"Daily top 10 (articles)",
			"Daily top 10 (topics)",
		"Video news",
			"Startup news",
			"Videos tab2",
		"Activities",
		"Social",
	};

	/**
	 * For fake tags, the negated id minus 1000 indexes NAMES: id -1000 gives index 0 "All News",
	 * and id -1005 gives index 5 "Top Stories". Null entries come back as null. Other tags use
	 * their name, or the id as text when the name is empty.
	 */
	static String name(Tag tag) {
		return tag.isFake() ? NAMES[-tag.id-1000] : (tag.name.length() > 0) ? tag.name : "" + tag.id;
	}

	/**
	 * Looks up the mood for the id through API.getMood with a null first argument and returns that
	 * mood's id field.
	 */
	static String name(int id) {
		return API.getMood(null, id).id;
	}

	private static void PacketZoom_init(Context context) {
		final String APP_ID = context.getString(R.string.packetzoom_app_id);
		final String API_KEY = context.getString(R.string.packetzoom_api_key);
		// PacketZoom starts only when the app id resource is non-empty; the API key is not
		// checked. This runs both at launch and on disclaimer validation.
		if (!APP_ID.isEmpty()) {
			PacketZoomClient.init(context, APP_ID, API_KEY);
			PacketZoomClient.setLogLevel(PZLogLevel.pzlogINFO);
			PacketZoomClient.setEnabled(true);
		}
	}
}
