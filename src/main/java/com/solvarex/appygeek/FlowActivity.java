/*
 * Shows the feed for one tag, either as a flow (list, grid or magazine workspace) or as a reader
 * with a side list beside a ViewSlider of articles. onCreate reads the tag, filter, optional items
 * and current item id from extraData. It then picks the layout and display type and builds one
 * FlowTask that owns the flow adapter, loading data only when no items were supplied. Tab changes
 * go through onTabChanged, which swaps the FlowTask's tag or filter; slider changes go through
 * onViewChanged, which updates the action bar, stats, adverts and list selection. Tutorial flags
 * are loaded in onCreate, merged in onResume and written back in onSavePreferences.
 */
package com.solvarex.appygeek;

import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpUtils;
import android.ext.view.ViewUtils;
import android.ext.view.animation.SimpleAnimationListener;
import android.ext.webkit.DefaultWebViewClient;
import android.ext.widget.AlertUtils;
import android.ext.widget.Crouton;
import android.ext.widget.ListView;
import android.ext.widget.ScrollView;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.adapters.FlowAdapter;
import com.solvarex.appygeek.adapters.NewsAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Event;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Items;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Section;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tagnav.TagNav;
import com.solvarex.appygeek.tasks.FlowTask;
import com.solvarex.appygeek.tasks.TrendingTask;
import com.solvarex.appygeek.widget.RatingDialog;
import com.solvarex.appygeek.widget.ScrollHandler;

import java.util.ArrayList;

public class FlowActivity extends BaseActivity implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnViewChangeListener, Workspace.OnPageChangeListener, BaseActivity.NewsObserver {
	
	/**
	 * Passed to ScrollHandler on every scroll, together with the header preview view when there is
	 * one.
	 */
	private static final int[] VIEW_IDS = { R.id.img, R.id.play, R.id.img_progress };
	
	/**
	 * Created lazily by setupScroll, and only on phones; one instance serves every scroller, and
	 * its callback shows or hides the bottom bar.
	 */
	private ScrollHandler SCROLL_HANDLER = null;
	/**
	 * Non-null only in reader mode, so isNews() is defined by this field; it is assigned once in
	 * onCreate.
	 */
	private NewsAdapter m_adapter;
	/**
	 * Built in onCreate and set to null in onDestroy; tabs, stats, news observers and click
	 * handlers all act through it.
	 */
	public FlowTask m_flow;

	/**
	 * Taken from extraData[0]; its count is kept in step by saved/deleted news callbacks.
	 */
	private Tag m_tag;
	/**
	 * Filter passed to FlowTask; for tag -1006, 2 means the first tab and -n means mood tab n, and
	 * the subtitle is looked up with -m_index.
	 */
	private int m_index;
	/**
	 * Display type set once in onCreate: 0 list, 1 grid, 2 tablet gallery, 3 magazine.
	 */
	private int m_type;
	/**
	 * First visible grid position seen on the previous scroll, compared with the new one to tell
	 * scroll direction.
	 */
	private int m_lastVisibleItem = 0;

	/**
	 * Looked up lazily when the bottom bar animation starts, then reused to unblock layout at the
	 * end.
	 */
	private ListView m_list = null;
	
	/**
	 * False while the digest crouton is showing, which makes setActionBarOffset ignore offsets;
	 * clicking the crouton sets it back.
	 */
	private boolean m_move = true;
	
	/**
	 * Created lazily for event sections that carry a url; paused, resumed and destroyed with the
	 * activity.
	 */
	private WebView m_webview;
	
	/**
	 * Article shown in the slider, or null; the click handlers act only when it is set.
	 */
	private News m_news;
	/**
	 * Non-null only while the trending topics tab (index 1) is selected.
	 */
	private TrendingTask m_trending = null;
	
	/**
	 * Maps to the "tutorial2" key in flow mode and to "tutorial" in reader mode, so its meaning
	 * depends on isNews().
	 */
	private boolean m_tutorial;
	private boolean m_tutorial2;
	private boolean m_trained;
	
	/**
	 * Epoch milliseconds after which the notifications tutorial may show; Long.MAX_VALUE means
	 * never again.
	 */
	private long m_later;
	private boolean m_account;
		
	private boolean m_crouton;
	private boolean m_rss;
	
	/**
	 * Starts at -1 so that the first page reported by the workspace always differs and is
	 * recorded.
	 */
	private int m_currentPage = -1;
	
	/**
	 * Set once the account screen has been launched for tag -1026; a later resume still without an
	 * account finishes the activity.
	 */
	private boolean m_restart;
	/**
	 * When true, the next onStart calls update(false) instead of refresh(false), then clears it.
	 */
	private boolean m_refresh;
	
	/**
	 * Collapses the expanded side list when the slider is touched in portrait; it returns false so
	 * the slider still handles the touch.
	 */
	private final View.OnTouchListener EXPAND = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				if (!isLandscape())
					if (isListExpanded())
						setListExpand(false, 300);
			return false;
		}
	};
	
	/**
	 * _postDelayed keeps at most one runnable pending on this handler, and m_lastMessage remembers
	 * it so it can be cancelled.
	 */
	private final Handler m_handler = new Handler();
	private Runnable m_lastMessage;
	
	/**
	 * Id of the last article reported to stats; onPause resets it to -1 so the same article is
	 * counted again after a resume.
	 */
	private int m_newsId = -1;
	/**
	 * Ensures the saved article scroll position is applied to one article view only.
	 */
	private boolean m_restore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] extraData) {
		// extraData[0] must be a Tag; indexes 1 to 3 are optional.
		m_tag = (Tag)extraData[0];
		
		// Default filter is 2 for tag -1006 (its first mood tab) and 1 otherwise; for example,
		// extraData of just a -1006 tag gives m_index 2.
		m_index = extraData.length > 1 ? (Integer)extraData[1] : (m_tag.id == -1006 ? 2 : 1);
		
		@SuppressWarnings("unchecked")
		ArrayList<Item> suppliedItems = extraData.length > 2 ? (ArrayList<Item>)extraData[2] : null;
		// A non-zero id together with a tablet selects the reader layout below.
		int currentId = extraData.length > 3 ? (Integer)extraData[3] : 0;
		
		int currentTab = 0;
		int currentPage = 0;
		
		// On recreation, retained items replace any supplied ones and the bundle overrides count,
		// current id, filter, tab and page.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Item> retainedItems = (ArrayList<Item>)getRetainedInstanceState();
			
			suppliedItems = retainedItems;
			m_tag.count = savedInstanceState.getInt("count");
			
			currentId = savedInstanceState.getInt("currentId");
			m_index = savedInstanceState.getInt("currentFilter");
			
			currentTab = savedInstanceState.getInt("currentTab");
			currentPage = savedInstanceState.getInt("currentPage");
		}
		else if (m_tag.count == -1 && suppliedItems != null) {
			if (!suppliedItems.contains(null))
				suppliedItems.add(null);
			m_tag.count = suppliedItems.size() - 1;
		}
		
		// Theme.Black.Toolbar
		if (isNightMode() || isGallery() || isChild() && isBlackByDefault())
			setTheme(R.style.Theme_Black_Toolbar);
		
		setupNavigationDrawer(m_tag);
		
		// Reader mode needs a tablet, an item to open and a tag not in gallery mode; this also
		// chooses the tablet layout.
		boolean isNews = isTablet() && currentId != 0 && !isGallery();
		
		setContentView(isNews ? R.layout.tablet : R.layout.flow);
		
		setActionBarCounterVisibility(isTablet());
		setActionBarButton(R.id.favorite, R.string.options_favorite, R.drawable.ic_btn_favorite);
		setActionBarButton(R.id.slideshow, R.string.options_slideshow, R.drawable.ic_btn_slideshow);
		setActionBarButton(R.id.gallery, R.string.options_gallery, R.drawable.ic_btn_grid);
		setActionBarButton(R.id.speak, R.string.options_speak, R.drawable.ic_btn_speak_play);
		setActionBarButton(R.id.save, R.string.options_save, R.drawable.ic_btn_save);
		setActionBarButton(R.id.tags, R.string.options_tags, R.drawable.ic_btn_tags);
		
		// An event's header images take precedence over the plain title and subtitle.
		Event event = API.getEvent(m_tag);
		
		if (event != null && event.headerUrl != null)
			setActionBarHeader(event.headerUrl, event.headerInverseUrl);
		else
			setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, -m_index));
		
		// The favorite button is shown only for favoritable tags, with its checked state read from
		// the favorites.
		if (!m_tag.isFavoritable())
			setActionBarButtonVisibility(R.id.favorite, false);
		else
			setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
		
		if (!m_tag.isPhotos())
			setActionBarButtonVisibility(R.id.slideshow, false);

		// For RSS photo tags the gallery button turns into a list button, so the same id toggles
		// back.
		if (!m_tag.isRSS())
			setActionBarButtonVisibility(R.id.gallery, false);
		else if (m_tag.isPhotos())
			setActionBarButton(R.id.gallery, R.string.options_list, R.drawable.ic_btn_list);

		if (!isNews)
			setActionBarButtonVisibility(R.id.speak, false);

		setActionBarButtonVisibility(R.id.save, false);
		
		if (!m_tag.isTaggable())
			setActionBarButtonVisibility(R.id.tags, false);

		setActionButton(R.id.share);
		setActionButtonVisibility(R.id.share, isNews);
		
		// 0 = list, 1 = grid, 3 = mag
		if (!isGallery())
			m_type = !isTablet() ? 0 : (!isNews ? 3 : 0);
		else
			if (m_tag.isPhotos())
				m_type = !isTablet() ? 1 : 2;
			else
				m_type = !isTablet() ? 0 : 2;
		
		ArrayList<Item> items = null;
		
		// FlowTask gets a copy. suppliedItems is then emptied but stays non-null, which is what keeps the
		// execute() call below from running.
		if (suppliedItems != null) {
			// The copy is taken before clearing, so FlowTask keeps the items while suppliedItems
			// stays non-null.
			items = new ArrayList<Item>();
			items.addAll(suppliedItems);
			suppliedItems.clear();
		}
		
		// The reader adapter receives the emptied supplied list, or null when no items were given.
		m_adapter = isNews ? new NewsAdapter(this, m_tag, m_index, suppliedItems) : null;

		// m_adapter was just set, so from here on isNews() reports reader mode.
		if (isNews()) {
			setActionBarCounter(0, 0);
			
			// The slider reports page changes to onViewChanged, visibility changes to the adapter,
			// and touches to EXPAND.
			ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
			slider.setAdapter(m_adapter, 0);
			slider.setOnViewChangeListener(this);
			slider.setOnVisibilityChangeListener(m_adapter);
			slider.setOnTouchListener(EXPAND);
			
			setupSwipeBack();
		}

		// This call only adds tabs; the tab listener is attached later by setupTabs(int), after
		// m_flow exists, because onTabChanged dereferences m_flow.
		if (!isNews()) {
			setupTabs();
		}
		
		// Bottom navigation selection: tag -1015 selects item 2, -1014 item 1, any other tag item
		// 0.
		switch (m_tag.id) {
			
			case -1015:
				setupBottomNavigation(2);
				break;
				
			case -1014:
				setupBottomNavigation(1);
				break;
				
			default:
				setupBottomNavigation(0);
				break;
		}
		
		// The task is always created, but it loads on its own only when no items were supplied.
		m_flow = new FlowTask(this, m_tag, m_index, m_type, m_adapter, items, currentId);
		
		if (suppliedItems == null) {
			m_flow.execute();
		}
		
		if (isMag()) {
			Workspace workspace = (Workspace)findViewById(R.id.workspace);
			workspace.setOverScrollMode(isChild() ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
			workspace.setCurrentPage(currentPage);
			workspace.setOnPageChangeListener(this);
		}
		
		// A first launch with supplied items, not started for a result, makes the first onStart
		// call update(false) instead of refresh.
		if (savedInstanceState == null && getCallingActivity() == null && suppliedItems != null)
			m_refresh = true;
		
		if (!isNews()) {
			setupTabs(currentTab);
		}
		
		if (isList()) {
			ListView list = (ListView)findViewById(R.id.list);
			// The bundle is null on first creation; otherwise it carries the list state saved in
			// onSaveInstanceState.
			list.onRestoreInstanceState(savedInstanceState);
			setupScroll(list);
		}
		
		if (isGrid()) {
			GridView grid = (GridView)findViewById(R.id.grid);
			setupScroll(grid);
		}
		
		if (isNews()) {
			// The saved preference is the default, and a saved bundle wins on recreation; duration
			// 0 applies it without visible motion.
			boolean expanded = getPreferences().getBoolean("expand", false);
			if (savedInstanceState != null)
				expanded = savedInstanceState.getBoolean("expand");
			setListExpand(expanded, 0);
		}
		
		if (!isNews()) {
			setNdefPushMessage(getUri(m_tag, null));
		}
		
		// List flows get a bottom banner and magazine flows a rectangle, in both cases targeted at
		// this tag only.
		if (isList() && !isNews() && m_tag.isAdvertisable()) {
			ArrayList<Tag> tags = new ArrayList<Tag>();
			tags.add(m_tag);
			setupAdvert(R.id.banner, API.getAdverts(this, "Bottom"), tags, true);
		}
		
		if (isMag() && m_tag.isAdvertisable()) {
			ArrayList<Tag> tags = new ArrayList<Tag>();
			tags.add(m_tag);
			setupAdvert(R.id.rectangle, API.getAdverts(this, "Mrect"), tags, true);
		}
		
		// At most one tutorial, warning or dialog is shown per creation; the digest crouton
		// ignores this flag.
		boolean tuto = false;
		
		if (!isNews()) {
			SharedPreferences preferences = getPreferences();
			
			m_tutorial = preferences.getBoolean("tutorial2", false);
			m_tutorial2 = preferences.getBoolean("tutorial3", false);
			m_trained = preferences.getBoolean("trained", false);
			m_crouton = preferences.getBoolean("crouton", false);
			m_rss = preferences.getBoolean("rss", false);
			
			// Flags are set as soon as a screen is launched so it is not shown again;
			// onSavePreferences persists them.
			if (!tuto && !m_tutorial && getSessionCount() >= 3 && !isChild() && m_tag.isTaggable()) {
				startActivity(TutorialActivity.class, new Object[] { 2, m_tag });
				m_tutorial = true;
				tuto = true;
			}
			
			// The favorite tutorial needs at least 5 sessions and is skipped when the tag is
			// already a favorite.
			if (!tuto && !m_tutorial2 && getSessionCount() >= 5 && !isChild() && m_tag.isFavoritable() && !isFavorite(m_tag)) {
				startActivity(TutorialActivity.class, new Object[] { 3, m_tag });
				m_tutorial2 = true;
				tuto = true;
			}
			
			if (!tuto && !m_trained && !isChild() && m_tag.isProfilable() && TagNav.isTrained(this)) {
				startActivity(TutorialActivity.class, 4);
				m_trained = true;
				tuto = true;
			}
			
			// m_crouton becomes true only when the crouton is clicked, so the digest hint
			// reappears on each creation until then.
			if (!m_crouton && isChild() && m_tag.id == -1015) {
				showCrouton(getString(R.string.tuto_digest, getString(R.string.tag_digest)));
			}
			
			if (!tuto && !m_rss && !isChild() && m_tag.isRSS()) {
				showWarningMessage(getString(R.string.rss_disclaimer, getAppName()), null);
				m_rss = true;
				tuto = true;
			}
		}
		else {
			SharedPreferences preferences = getPreferences();
			
			m_later = preferences.getLong("later", 0L);
			m_tutorial = preferences.getBoolean("tutorial", false);
			m_account = preferences.getBoolean("account", false);
			
			// Reader thresholds: notifications tutorial from 2 sessions, tutorial 5 from 3,
			// account prompt from 10.
			if (!tuto && getSessionCount() >= 2 && shouldShowNotificationsTutorial()) {
				showNotificationsTutorial();
				tuto = true;
			}
			
			if (!tuto && !m_tutorial && getSessionCount() >= 3) {
				startActivity(TutorialActivity.class, 5);
				m_tutorial = true;
				tuto = true;
			}
			
			if (!tuto && getSessionCount() >= 10 && shouldShowAccountTutorial()) {
				showAccountTutorial();
				tuto = true;
			}
		}

		// The rating dialog is shown only if nothing else appeared during this creation, and never
		// to a child activity.
		if (!tuto && RatingDialog.shouldShow(this) && !isChild())
			RatingDialog.show(this);
		
		// Enables onNewsSaved, onNewsDeleted and onNewsUpdated; onDestroy unregisters it.
		registerNewsObserver(this);
	}

	@Override
	protected void onStart() {
		// Task work runs only when isStarted() reports false; otherwise just the base call is
		// made.
		if (!isStarted()) {
			super.onStart();
			
			if (m_flow != null) {
				// A pending m_refresh triggers one full update; otherwise non-magazine flows are
				// refreshed and magazine flows are left as they are.
				if (m_refresh) {
					m_flow.update(false);
					m_refresh = false;
				}
				else if (!isMag())
					m_flow.refresh(false);
			}
			
			if (m_trending != null) {
				m_trending.touch();
				m_trending.refresh(false);
			}
			
			// Resumes the web view that onStop paused.
			if (m_webview != null)
				m_webview.onResume();			
		}
		else
			super.onStart();
	}
	
	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		
		if (isCreated()) {
			// Re-reads the favorite state, since it can change while this activity is in the
			// background.
			setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
			setBottomBarVisibility(true, false);
		}
		
		if (m_flow != null)
			m_flow.touch(true);
		
		// Stats_onOpenFlow also resets the adapter's viewed-items tracking.
		if (m_flow != null)
			Stats_onOpenFlow(m_flow.getTag(), m_flow.getIndex());
		
		// Stats_onOpenNews reports the article once per resume, because onPause cleared m_newsId.
		if (m_news != null)
			Stats_onOpenNews(m_news, m_tag);
		
		if (!isNews()) {
			SharedPreferences preferences = getPreferences();
			
			// OR-merging keeps flags already set in memory and picks up any set in preferences
			// meanwhile.
			m_tutorial |= preferences.getBoolean("tutorial2", false);
			m_tutorial2 |= preferences.getBoolean("tutorial3", false);
			m_trained |= preferences.getBoolean("trained", false);
			m_crouton |= preferences.getBoolean("crouton", false);
			m_rss |= preferences.getBoolean("rss", false);
			
			// On a restart, the profile tutorial can still appear once the user becomes trained.
			if (restart && !m_trained && !isChild() && m_tag.isProfilable() && TagNav.isTrained(this)) {
				startActivity(TutorialActivity.class, 4);
				m_trained = true;
			}
		}
		else {
			SharedPreferences preferences = getPreferences();
			
			// The later of the stored and in-memory deadlines wins, so a "never again"
			// (Long.MAX_VALUE) is never undone.
			m_later = Math.max(preferences.getLong("later", 0L), m_later);
			m_tutorial |= preferences.getBoolean("tutorial", false);
			m_account |= preferences.getBoolean("account", false);
		}
		
		// Tag -1026 needs an account: the first resume opens the account screen, and a later
		// resume still without one finishes.
		if (m_tag.id == -1026 && !AccountManager.isConnected(this)) {
			if (!m_restart) {
				startActivity(AccountActivity.class, 0);
				m_restart = true;
				m_refresh = true;
			}
			else
				finish();
		}
	}

	@Override
	protected void onStop() {
		// Releases task resources that onStart re-creates through refresh or update.
		if (m_flow != null)
			m_flow.recycle();
		if (m_trending != null)
			m_trending.recycle();

		if (m_webview != null)
			m_webview.onPause();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		unregisterNewsObserver(this);
		setNdefPushMessage(null);
		
		if (m_flow != null) {
			m_flow.destroy();
			m_flow = null;
		}

		if (m_trending != null) {
			m_trending.destroy();
			m_trending = null;
		}
		
		// A null message cancels the runnable still pending on m_handler.
		_postDelayed(null, 0L);
		
		// The web view is not set to null here, because the activity is being destroyed.
		if (m_webview != null) {
			m_webview.destroy();
		}

		super.onDestroy();
	}

	private boolean isList() {
		return m_type == 0;
	}

	private boolean isGrid() {
		return m_type == 1;
	}

	private boolean isMag() {
		return m_type == 3;
	}

	public boolean isNews() {
		return m_adapter != null;
	}

	private boolean shouldShowNotificationsTutorial() {
		// If notifications are already on for the -1003 favorite, the tutorial is suppressed for
		// good by setting m_later to Long.MAX_VALUE.
		Tag favorite = getFakeFavorite(-1003);		
		if (hasNotifications(favorite))
			m_later = Long.MAX_VALUE;
		
		// With the default m_later of 0, the tutorial is due as soon as the session threshold is
		// met.
		return m_later < System.currentTimeMillis();
	}
	
	private void showNotificationsTutorial() {
		// Any "@s" placeholder in the message is replaced by the OK button's text, so the message
		// can refer to that button.
		showDialog(AlertUtils.createDialog(this, getString(R.string.tuto_notifs_title), getString(R.string.tuto_notifs, getAppName()).replace("@s", getString(android.R.string.ok)), getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.never_again), false, new AlertUtils.AlertListener() {
			@Override
			public void onOk() {
				Tag favorite = getFakeFavorite(-1003);
				
				setNotifications(favorite, true);
				Stats.onActivateNotification(favorite);

				Stats.onOpenDialog("notifications", "OK");

				m_later = Long.MAX_VALUE;
			}
			
			@Override
			public void onCancel() {
				Stats.onOpenDialog("notifications", isChecked() ? "Never again" : "Cancel");

				// The 1000L factor forces long arithmetic: 30 days is 2,592,000,000 ms, which is
				// more than an int can hold.
				m_later = isChecked() ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30; // in 30 days
			}
		}), "notifications");
	}
	
	private boolean shouldShowAccountTutorial() {
		// m_account is set by either dialog button, so the prompt appears at most once unless the
		// preference is cleared.
		return !m_account && !AccountManager.isConnected(this);
	}
	
	private void showAccountTutorial() {
		showDialog(AlertUtils.createDialog(this, getString(R.string.tuto_account_title), getString(R.string.tuto_account), getString(android.R.string.ok), getString(android.R.string.cancel), new AlertUtils.AlertListener() {
			@Override
			public void onOk() {				
				startActivity(AccountActivity.class);

				Stats.onOpenDialog("registration", "OK");

				// Either answer marks the prompt as handled.
				m_account = true;
			}
			
			@Override
			public void onCancel() {
				Stats.onOpenDialog("registration", "Cancel");

				m_account = true;
			}
		}), "registration");
	}
	
	private void setupTabs() {
		// Child activities get no tabs, and tabs are added only in this method.
		if (!isChild()) {
			SliderTabStrip tabs = getTabsBar();
			
			if (m_tag.id == -1006) {
				// Adds count + 1 mood icons, for mood indexes 0 through count.
				int count = API.getMoods(this).size();
				for (int i = 0; i < count + 1; i++) {
					tabs.addIconTab(new BitmapDrawable(getResources(), API.getMood(this, i).icon));
				}
			}
			
			// The video tabs are added only when tag -1024 resolves to a non-zero id.
			if (m_tag.id == -1009 && API.getTagId(-1024) != 0) {
				tabs.addTextTab(getString(R.string.tab_videos));
				tabs.addTextTab(getString(R.string.tab_videos2));
			}
			
			if (m_tag.isTrending() && API.getTagId(-1019) != 0) {
				tabs.addTextTab(getString(R.string.tab_news));
				tabs.addTextTab(getString(R.string.tab_tags));
			}
			
			Event event = API.getEvent(m_tag);
			
			if (event != null && event.tagId == m_tag.id) {			
				for (Section section : event.sections) {
					tabs.addTextTab(section.name);
				}
			}
			
			// A single tab keeps the bar hidden; setupTabs(int) still attaches the listener when
			// there is at least one tab.
			if (tabs.getTabCount() > 1) {
				tabs.setVisibility(View.VISIBLE);
			}		
		}
	}

	private void setupTabs(int currentTab) {
		if (!isChild()) {
			SliderTabStrip tabs = getTabsBar();
			
			// For tag -1006 the tab comes from the filter, not the saved tab: filter 2 gives tab 0
			// and filter -3 gives tab 3, the inverse of onTabChanged.
			if (m_tag.id == -1006)
				if (m_index == 2)
					currentTab = 0;
				else
					currentTab = -m_index;
			
			// With several tabs, the content is pushed below the tab bar, the refresh spinner is
			// offset, and the pager slider is built.
			if (tabs.getTabCount() > 1) {
				View layout = (View)findViewById(R.id.list).getParent();
				fitsActionBarOverlay(layout, getTabsBarHeight());
				
				getRefreshLayout().setProgressViewOffset(getTabsBarHeight(), getActionBarHeight());
				setupSlider(tabs);
			}
			
			if (tabs.getTabCount() > 0) {
				tabs.setOnTabChangeListener(this);
				tabs.setCurrentTab(currentTab);
			}
		}
	}

	@Override
	public void onTabChanged(int index) {
		setActionBarVisibility(true);
		
		// Tab 0 maps to filter 2 and tab n to filter -n; for example, tab 2 loads filter -2 with
		// subtitle 2.
		if (m_tag.id == -1006)
			if (index == 0) {
				setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, 0));
				setFilter(2);
			}
			else {
				setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, index));
				setFilter(-index);
			}
		
		if (m_tag.id == -1009)
			setVideosTab(index);
		
		// For trending tags, tab 1 shows trending topics and any other tab shows the plain flow.
		if (m_tag.isTrending()) {
			setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, index));
			showTrendingTopics(index == 1);
		}
		
		Event event = API.getEvent(m_tag);
		
		// For an event whose tag is this tag, the tab index must be a valid index into
		// event.sections.
		if (event != null && event.tagId == m_tag.id)
			showSection(event, index);
		
		SliderTabStrip tabs = getTabsBar();
		
		// Moves the real list page into the selected slot of the slider.
		if (tabs.getTabCount() > 1)
			updateSlider(index);
		
		supportInvalidateOptionsMenu();
	}

	private void setupScroll(Scrollable scroller) {
		// Scroll-driven bottom bar hiding applies only on phones.
		if (!isTablet()) {
			if (SCROLL_HANDLER == null) {
				SCROLL_HANDLER = new ScrollHandler(this) {
					@Override
					protected void onActionButtonVisibilityChanged(Scrollable scroller, boolean visible) {
						setBottomBarVisibility(visible);				
					}
				};
			}
			
			scroller.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
				@Override
				public void onScrollChanged(Scrollable scroller, int delta) {
					// A child activity ignores scrolls while paused.
					if (!isChild() || !isPaused()) {
						ListView list = scroller instanceof ListView ? (ListView)scroller : null;
						View view = list != null && list.getFirstVisiblePosition() == 0 ? list.getChildAt(0) : null;
						// When the first row is visible and has view type 2, its preview view is
						// handed to the handler together with the ids in VIEW_IDS.
						boolean header = list != null && list.getCount() > 0 && list.getAdapter().getItemViewType(0) == 2;
						
						SCROLL_HANDLER.onScrollChanged(scroller, delta, header && view != null ? view.findViewById(R.id.preview) : null, VIEW_IDS);
					}
				}
			});
		}
	}
	
	private void setupScroll(GridView grid) {
		if (!isTablet()) {
			grid.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {				
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {				
					// Scrolling down hides the bottom bar and scrolling up shows it: a first
					// visible item going from 4 to 6 hides it, from 6 to 4 shows it.
					if (firstVisibleItem > m_lastVisibleItem)
						setBottomBarVisibility(false);
					else if (firstVisibleItem < m_lastVisibleItem)
						setBottomBarVisibility(true);
					m_lastVisibleItem = firstVisibleItem;
				}
			});
		}
	}

    @Override
	public void onBottomBarAnimationStart() {
        if (m_list == null)
            m_list = (ListView)findViewById(R.id.list);
        // Blocks list layout while the bottom bar animates.
        if (m_list != null)
            m_list.setBlockLayout(true);
	}

    @Override
	public void onBottomBarAnimationEnd() {
        if (m_list != null)
            post(new Runnable() {
                @Override
                public void run() {
                    m_list.setBlockLayout(false);
                }
            });
	}

	/**
	 * Builds a slider with one page per tab; the real list content sits in one page and the others
	 * hold loading placeholders.
	 */
	private void setupSlider(final SliderTabStrip tabs) {
		if (isList()) {
			if (isMag())
				((Workspace)findViewById(R.id.workspace)).setOverScrollMode(View.OVER_SCROLL_NEVER);				
			
			ViewGroup parent = (ViewGroup)findViewById(R.id.list).getParent();
			
			FrameLayout layout = new FrameLayout(this);
			
			// Walking backward while inserting at index 0 moves every child into the new frame in
			// its original order.
			for (int j = parent.getChildCount() - 1; j >= 0; j--) {
				View v = parent.getChildAt(j);
				parent.removeViewAt(j);
				layout.addView(v, 0);
			}
			
			ViewSlider slider = new ViewSlider(this);
			parent.addView(slider);
			
			// Page 0 gets the real content; later pages get progress views padded below the action
			// bar.
			for (int i = 0, count = tabs.getTabCount(); i < count; i++)
				if (i == 0)
					slider.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				else {
					View loading = getLayoutInflater().inflate(R.layout.progress, null, false);
					loading.setBackgroundDrawable(ResourcesUtils.getDrawable(this, R.attr.listBackground));
					
					loading.setPadding(0, getActionBarHeight(), 0, 0);
					slider.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			
			slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener() {
				@Override
				public void onViewChanged(int index) {
					tabs.setCurrentTab(index);
				}
			});
			
			slider.setTabs(tabs);
		}
	}

	private void updateSlider(int index) {
		if (isList()) {
			View layout = (View)findViewById(R.id.list).getParent();
			
			ViewSlider slider = (ViewSlider)layout.getParent();
			
			// Moves the single real page into the selected slot: with [list, p1, p2] and index 2,
			// the list is removed and reinserted to give [p1, p2, list].
			int currentIndex = slider.indexOfChild(layout);
			if (currentIndex != index) {
				slider.removeView(layout);
				slider.addView(layout, index);
				slider.setCurrentView(index, true);
			}
			
			// Calling with null arguments resets the scroll handler after the content has moved.
			if (SCROLL_HANDLER != null)
				SCROLL_HANDLER.onScrollChanged(null, 0, null, null);
		}
	}
	
	private void showCrouton(String message) {
		Crouton crouton = Crouton.makeText(this, message);
		crouton.setGravity(Gravity.TOP, getActionBarHeight());
		
		crouton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal shifts the list back up by the crouton's height, animates it from that
				// offset to 0, and redraws the flow.
				m_crouton = true;
				m_move = true;
				
				ViewGroup layout = (ViewGroup)findViewById(R.id.list).getParent();
				fitsActionBarOverlay(layout, -v.getHeight(), true);
				
				TranslateAnimation animation = new TranslateAnimation(0, 0, v.getHeight(), 0);
				animation.setDuration(300);
				layout.startAnimation(animation);
				
				notifyDataSetChanged();
			}
		});
		
		crouton.show();
		
		// Action bar offsets are ignored until the crouton is clicked.
		m_move = false;
		// The crouton is measured with AT_MOST window bounds so that its height is known before
		// layout and the list can be shifted down by it.
		int width = View.MeasureSpec.makeMeasureSpec(getWindowWidth(), View.MeasureSpec.AT_MOST);
		int height = View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST);		
		crouton.getView().measure(width, height);
		
		ViewGroup layout = (ViewGroup)findViewById(R.id.list).getParent();
		fitsActionBarOverlay(layout, crouton.getView().getMeasuredHeight(), true);				
	}

	@Override
	public void setActionBarOffset(int offset) {
		if (m_move)
			super.setActionBarOffset(offset);
	}

	private void setVideosTab(int index) {
		// The flow shows the base tag exactly when tab 0 is selected; work is done only when the
		// two disagree.
		boolean selected = m_flow.getTag() == m_tag;
		
		if (selected != (index == 0)) {
			Tag tag = m_tag;
			int filter = m_index;
	
			if (index == 1) {
				tag = Tag.makeTag(this, -1024, null, 0, null);
				filter = m_index;
			}
			
			m_flow.setTag(tag, filter, true);
	
			Stats_onOpenFlow(tag, filter);
		}
	}

	private void showTrendingTopics(boolean show) {
		// Acts only when the requested state differs from whether a trending task exists.
		if (show != (m_trending != null)) {
			Tag tag = m_tag;
			int filter = m_index;
			
			if (show) {
				// Trending topics use the -1019 tag with filter 1, and the third argument to
				// setTag is false when showing them.
				tag = Tag.makeTag(this, API.getTagId(-1019), null, 0, null);
				filter = 1;
			}
			
			m_flow.setTag(tag, filter, !show);
	
			Stats_onOpenFlow(tag, filter);
	
			if (show) {
				m_trending = new TrendingTask(this, tag, isTablet() ? 1 : 0);
				m_trending.execute();
			}
			else {
				m_trending.reset();
				m_trending = null;
			}
		}
	}

	private void showSection(Event event, int index) {
		Section section = event.sections.get(index);
		
		// Acts only when the flow is not already on this section's tag; a section with this
		// activity's tag keeps the current filter, any other uses filter 1.
		if (m_flow.getTag().id != section.tagId) {
			Tag tag = m_tag;
			int filter = m_index;
			
			if (m_tag.id != section.tagId) {
				tag = section.getTag();
				filter = 1;
			}
			
			m_flow.setTag(tag, filter, true);
	
			Stats_onOpenFlow(tag, filter);
			
			if (section.url != null) {
				// In reader mode, an event with a single web section hides the side flow list.
				if (isNews() && event.sections.size() == 1)
					findViewById(R.id.flow).setVisibility(View.GONE);
				
				View anchor = findViewById(isNews() ? R.id.slider : R.id.list);
				showWebView((ViewGroup)anchor.getParent(), section.url);
			}
			else
				hideWebView();
		}
	}

	private void showWebView(ViewGroup parent, String url) {
		if (m_webview == null) {
			// The parent must contain an R.id.progress view, which stays visible until the first
			// page finishes loading.
			final View progress = parent.findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);

			m_webview = new WebView(this);
			m_webview.setBackgroundColor(Color.WHITE);
			m_webview.setWebViewClient(new DefaultWebViewClient(true) {
				@Override
				public void onPageFinished(WebView view, String url) {
					progress.setVisibility(View.GONE);
					super.onPageFinished(view, url);
				}
				@Override
				public boolean shouldOpenUrlLocally(String url) {
					// Google Play links are not opened inside the web view.
					return !HttpUtils.match(url, "play.google.com");
				}
			});

			m_webview.getSettings().setAppCacheEnabled(true);
			m_webview.getSettings().setDatabaseEnabled(true);
			m_webview.getSettings().setDomStorageEnabled(true);
			m_webview.getSettings().setJavaScriptEnabled(true);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, getActionBarHeight(), 0, 0);
			// Inserted just beneath the parent's last child, with a top margin equal to the action
			// bar height.
			parent.addView(m_webview, parent.getChildCount() - 1, params);

			m_webview.loadUrl(url);
		}
		else {
			m_webview.setVisibility(View.VISIBLE);
			m_webview.loadUrl(url);
		}
		// Pull to refresh is off while the web view shows; hideWebView turns it back on.
		getRefreshLayout().setEnabled(false);
	}

	private void hideWebView() {
		if (m_webview != null)
			m_webview.setVisibility(View.GONE);
		getRefreshLayout().setEnabled(true);
	}

	private void setFilter(int filter) {
		// The flow reloads only on a real change, but m_index is assigned in every case.
		if (m_index != filter) {
			m_flow.setTag(m_flow.getTag(), filter, true);
	
			Stats_onOpenFlow(m_flow.getTag(), filter);
		}
		
		m_index = filter;
	}

	private void Stats_onOpenFlow(Tag tag, int filter) {
		// Flow stats are sent only outside reader mode; magazine flows also record the current
		// page.
		if (!isNews())
			Stats.onOpenFlow(tag, filter);

		if (isMag()) {
			Workspace workspace = (Workspace)findViewById(R.id.workspace);
			m_currentPage = workspace.getCurrentPageIndex();
			Stats.onOpenFlowPage(tag, m_currentPage);
		}
		// Requires m_flow to be non-null.
		m_flow.getAdapter().resetItemsViewed();
	}

	@Override
	public void onPageChanged(Workspace workspace, int index) {
		// A page is reported only when it differs from the last one reported.
		if (m_flow != null && m_currentPage != index) {
			Tag tag = m_flow.getTag();
			
			m_currentPage = index;
			Stats.onOpenFlowPage(tag, index);
		}
		
		// The workspace adapter must be a FlowAdapter.
		FlowAdapter adapter = (FlowAdapter)workspace.getAdapter();
		adapter.onPageChanged(workspace, index);
	}
	
	private void setListExpand(boolean expand, final int duration) {
		// Only list types have the side list. Example with width 300 in portrait: collapsing moves
		// the list from 0 to -300 and the news pane from 300 to 0, and expanding swaps both
		// ranges.
		if (isList()) {
			final View list = findViewById(R.id.flow);
			final View news = findViewById(R.id.news);

			int width = list.getLayoutParams().width;
			
			// In landscape the news pane is padded by the list width, and collapsing moves it from
			// 0 to -150 for a width of 300.
			int padding = isLandscape() ? width : 0;
			int listX1 = 0;
			int listX2 = -width;
			int newsX1 = isLandscape() ? 0 : width;
			int newsX2 = isLandscape() ? -width / 2 : 0;
			
			if (expand) {
				int tempX1 = listX1;
				listX1 = listX2;
				listX2 = tempX1;

				tempX1 = newsX1;
				newsX1 = newsX2;
				newsX2 = tempX1;
			}
			
			TranslateAnimation listAnimation = new TranslateAnimation(listX1, listX2, 0f, 0f);
			listAnimation.setDuration(duration);
			list.startAnimation(listAnimation);
			list.setVisibility(expand ? View.VISIBLE : View.GONE);

			TranslateAnimation newsAnimation = new TranslateAnimation(newsX1, newsX2, 0f, 0f);
			newsAnimation.setDuration(duration);
			newsAnimation.setFillAfter(true);
			// The news pane starts padded on the left, and its final padding is applied once the
			// animation ends.
			setMargins(news, padding, 0, false);
			final boolean finalExpand = expand;
			final int finalNewsX2 = newsX2;
			final int capturedPadding = padding;
			newsAnimation.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					news.setAnimation(null);
					// Final padding, width 300: portrait expand gives (300, -300) on the news
					// view; portrait collapse gives (0, 0) on the slider; landscape collapse gives
					// (150, 150) on the slider; landscape expand gives (300, 0) on the news view.
					setMargins(news, finalNewsX2 + capturedPadding, -finalNewsX2, !finalExpand);
				}
			});
			news.startAnimation(newsAnimation);
			news.setVisibility(View.VISIBLE);
			
			setActionButton(R.id.expand);
			setActionButtonVisibility(R.id.expand, true);

			View expandButton = findViewById(R.id.expand);
			int main_left = ViewUtils.getMarginLeft(expandButton);
			int main_margin = getResources().getDimensionPixelSize(R.dimen.float_button_radius);

			// The expand button travels with the list and rotates 180 degrees when expanded,
			// ending width minus its left margin minus the button radius to the right.
			expandButton.animate().setInterpolator(listAnimation.getInterpolator()).setDuration(listAnimation.getDuration()).translationX(expand ? width - main_left - main_margin : 0).rotation(expand ? 180 : 0).start();

			// The favorite button is visible only while the list is expanded and the tag is
			// favoritable.
			setActionBarButtonVisibility(R.id.favorite, expand && m_tag.isFavoritable());
		}
	}

	private void setMargins(View view, int left, int right, boolean fill_parent) {
		// Padding goes either on the outer view or on its slider, never both; the other one gets
		// zero.
		view.setPadding(fill_parent ? 0 : left, 0, fill_parent ? 0 : right, 0);
		view.findViewById(R.id.slider).setPadding(!fill_parent ? 0 : left, 0, !fill_parent ? 0 : right, 0);
	}

    private boolean isListExpanded() {
		// The list counts as expanded exactly when the flow view is visible, which setListExpand
		// controls.
		if (isList()) {
			View list = findViewById(R.id.flow);
			return list.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	private void _postDelayed(Runnable message, long delay) {
		// A null message only cancels the pending runnable, as onDestroy does.
		if (m_lastMessage != null) {
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage = null;
		}
		if (message != null) {
			m_handler.postDelayed(message, delay);
			m_lastMessage = message;
		}
	}

	private void setGallery(Tag tag, boolean enable) {
		API.setGalleryTagId(this, tag.id, enable);
	}

	private boolean isGallery() {
		return m_tag.isGallery();
	}

	@Override
	public void onViewChanged(int currentViewIndex) {
		// Index -1 means no view; otherwise the slot's item is cast to News and may be null.
		m_news = currentViewIndex != -1 ? (News)m_adapter.getItem(currentViewIndex) : null;
		
		setActionBarVisibility(true);
		
		if (m_news != null) {
			if (m_news.section != null)
				setActionBarTitle(m_tag.name, m_news.section.name);
			// The counter is 1-based: view index 4 with 30 items shows 5 of 30.
			setActionBarCounter(currentViewIndex + 1, m_tag.count);
			
			setActionBarButtonVisibility(R.id.speak, true);

			setActionBarButton(R.id.save, R.string.options_save, isSavedNews(m_news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save);
			setActionBarButtonVisibility(R.id.save, m_news.isSaveable(m_tag));
			
			setActionBarButtonVisibility(R.id.tags, m_news.isTaggable(m_tag));

			setActionButtonVisibility(R.id.share, m_news.isShareable(m_tag));
			
			setActionButtonVisibility(R.id.expand, true);
			
			readNews(m_news, m_tag);
			// While paused, the open-news stat is left to onResume, which reports m_news then.
			if (!isPaused())
				Stats_onOpenNews(m_news, m_tag);
			setNdefPushMessage(getUri(m_tag, m_news));
			
			// Adverts are targeted at this tag first, then at the article's own tags.
			ArrayList<Tag> tags = new ArrayList<Tag>(m_news.tags);
			tags.add(0, m_tag);
			
			setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), tags, false);
			
			ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
			
			ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "HTMLInjection");
			setupAffiliation(slider.getCurrentView(), R.id.affiliation, adverts, m_news);
			
			// The saved article scroll position is applied only to the first article shown after
			// restoring.
			if (getState() != null && !m_restore) {
				ScrollView scroller = (ScrollView)slider.getCurrentView().findViewById(R.id.scroller);
				scroller.onRestoreInstanceState(getState());
				m_restore = true;
			}
		}
		else {
			setActionBarCounter(0, 0);

			setActionBarButtonVisibility(R.id.speak, false);
			setActionBarButtonVisibility(R.id.save, false);
			setActionBarButtonVisibility(R.id.tags, false);

			setActionButtonVisibility(R.id.share, false);
			setActionButtonVisibility(R.id.expand, true);

			// A slot without an article (index other than -1) asks the flow to update.
			if (m_flow != null && currentViewIndex != -1)
				m_flow.update(true);
			setNdefPushMessage(getUri(m_tag, null));
			
			setupAdvert(R.id.banner, null, null, false);
		}
		
		ListView list = (ListView)findViewById(R.id.list);
		// Keeps the side list's selection in step with the slider.
		setSelection(list, currentViewIndex);
		
		if (m_tag.id != -1002) {
			m_adapter.updateComments();
		}
		
		// Reading aloud continues with the newly shown article.
		if (isSpeaking())
			startSpeak(m_news, m_tag);
		
		setBottomBarVisibility(true);
	}

	private void Stats_onOpenNews(News news, Tag tag) {
		// Stats are deduplicated by article id until onPause resets m_newsId.
		if (news.id != m_newsId) {
			Stats.onOpenNews(news, tag);
			m_newsId = news.id;
		}
	}

	@Override
	protected void onPause() {
		m_newsId = -1;
		
		super.onPause();
	}
	
	public void setCurrentIndex(int pagerIndex) {
		ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
		
		// Changes page only when needed, then collapses the expanded list in portrait.
		if (slider.getCurrentViewIndex() != pagerIndex)
			slider.setCurrentView(pagerIndex);
		
		if (!isLandscape())
			if (isListExpanded())
				setListExpand(false, 300);
	}

	private void setSelection(ListView list, int index) {
		FlowAdapter adapter = (FlowAdapter)list.getAdapter();
		
		// Scrolls only when the selection actually changes.
		if (adapter.getSelectedItemPosition() != index) {
			adapter.setSelection(index);
			
			int offset = getActionBarHeight();
			
			// Moving forward past the last visible row places it near the bottom: list height 1000
			// and first child 200 give offset 800. A row already visible keeps its current top; a
			// row at or before the first visible one lands just below the action bar.
			if (index > list.getFirstVisiblePosition()) {
				if (index >= list.getLastVisiblePosition()) {
					View child = list.getChildAt(0);
					
					if (child != null) {
						offset = list.getHeight() - child.getHeight();
						
						if (list.getFirstVisiblePosition() == 0)
							offset += getActionBarHeight();
					}
				}
				else {
					View child = list.getChildAt(index - list.getFirstVisiblePosition());
					
					if (child != null)
						offset = child.getTop();
				}
			}
			
			list.setSelectionFromTop(index, offset);
		}
	}

	@Override
	protected void onFontSizeChanged() {
		notifyDataSetChanged();
	}
	
	private void notifyDataSetChanged() {
		// Touching the flow makes it redraw its items, for example after a font change or a
		// saved-state toggle.
		m_flow.touch(true);		
	}

	@Override
	public boolean onNavigateUp() {
		navigateUp(false);
		
		return true;
	}

	private void navigateUp(boolean back) {
		// Back first closes an open drawer. Back otherwise finishes unless the source forces
		// navigating up, and forced-back sources finish on Up as well.
		if (back && isNavigationDrawerOpened())
			closeNavigationDrawer();
		else
			if (back && !shouldForceNavigateUp() || shouldForceBack())
				finish();
			else if (isNews())
				navigateUpTo(FlowActivity.class, m_tag);
			else
				navigateUpTo(HomeActivity.class);
	}
	
	private boolean shouldForceBack() {
		return "trending".equals(getSource()) || "activities".equals(getSource()) || m_tag.id == -1025;
	}
	
	private boolean shouldForceNavigateUp() {
		// Any source ending in "notification", or the widget source, makes Back behave like Up.
		return getSource() != null && getSource().endsWith("notification") || "widget".equals(getSource());
	}

	@Override
	protected boolean onClick(int id) {
		boolean checked = true;
		
		switch (id) {
			case R.id.favorite:
				toggleFavorite(m_tag, new Runnable() {
					@Override
					public void run() {
						setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
					}
				});
				
				return true;
				
			case R.id.slideshow:
				startActivity(SlideShowActivity.class, m_tag);
				
				return true;
				
			case R.id.gallery:
				// Toggles gallery mode for this tag, then recreates the activity so that onCreate
				// picks a new layout and type.
				setGallery(m_tag, !m_tag.isPhotos());
				m_flow.getAdapter().clear();
				
				recreate();
				
				return true;
			
			case R.id.tags:
				if (m_news != null)
					startActivity(CloudActivity.class, m_news);
				else
					startActivity(CloudActivity.class, m_tag);
				
				return true;
			
			case R.id.image:
				if (m_news != null)
					startActivity(GalleryActivity.class, new Object[] { m_news, m_tag, 0 });
				
				return true;
			
			case R.id.save:
				if (m_news != null)
					toggleSavedNews(m_news, new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				
				return true;
				
			case R.id.share:
				if (m_news != null) {
					startActivity(ShareActivity.class, m_news);
				}
				
				return true;
				
			case R.id.filter:
				if (m_news != null) {
					toggleProvider(m_news, new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
				return true;
			
			case R.id.rate:
				if (m_news != null)
					showMoods(m_news);
				
				return true;
				
			case R.id.speak:
				if (m_news != null)
					if (!isSpeaking())
						startSpeak(m_news, m_tag);
					else
						stopSpeak();
				
				return true;
			
			case R.id.expand:
				setListExpand(!isListExpanded(), 300);
			
				return true;
				
			case R.id.comment:
			case R.id.reply:
				if (m_news != null) {
					m_adapter.showComments(m_news);
				}
				
				return true;
			
			case R.id.provider:
				if (m_news != null) {
					Tag tag = m_news.getProviderTag();
					if (tag != null) {
						startActivity(FlowActivity.class, tag);
					}
				}
				
				return true;
			
			case R.id.more:
				if (m_news != null) {
					Stats.onOpenLink(m_news);
					openBrowser(m_news.link);
				}
				
				return true;
				
			default:
				// Unhandled ids return false.
				checked = false;
		}
		
		return checked;
	}
	
	@Override
	public void onBackPressed() {
		navigateUp(true);
	}

	@Override
	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}

	@Override
	public void onNewsSaved(News news) {
		// Only the tag with id -1002 mirrors saves: it bumps the count and adds the item to both
		// adapters.
		if (m_tag.id == -1002) {
			m_tag.count++;
			m_flow.getAdapter().add(news);
			
			if (m_adapter != null)
				m_adapter.add(news);
		}
	}

	@Override
	public void onNewsDeleted(News news) {
		if (m_tag.id == -1002) {
			m_tag.count--;
			m_flow.getAdapter().remove(news);
			
			if (m_adapter != null)
				m_adapter.remove(news);
		}
	}

	@Override
	public void onNewsUpdated(News updated) {
		// Copies the update into the first matching flow item.
		for (News news : Items.filter(m_flow.getItems()))
			if (updated.equals(news)) {
				News.updateNews(news, updated);
				break;
			}
		
		// In reader mode, survey updates trigger a flow touch with false.
		if (isNews() && updated.isSurvey()) {
			m_flow.touch(false);
		}
	}

	@Override
	protected Object onRetainInstanceState() {
		// Items are retained only when the flow has some; onCreate reads them back as the supplied
		// items.
		return m_flow != null && m_flow.getCount() > 0 ? m_flow.getItems() : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("count", m_tag.count);
		
		// Saves 0 when no article is open, which makes onCreate choose flow mode on recreation.
		outState.putInt("currentId", m_news != null ? m_news.id : 0);
		outState.putInt("currentFilter", m_index);
		
		// The tab index is saved only for non-child activities, the only ones with tabs.
		if (!isChild())
			outState.putInt("currentTab", getTabsBar().getCurrentTab());
		
		ListView list = (ListView)findViewById(R.id.list);
		list.onSaveInstanceState(outState);
		
		outState.putInt("currentPage", ((Workspace)findViewById(R.id.workspace)).getCurrentPageIndex());
		
		ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
		// Saves the open article's scroll position into the same bundle.
		if (slider != null && slider.getViewCount() > 0) {
			ScrollView scroller = (ScrollView)slider.getCurrentView().findViewById(R.id.scroller);
			if (scroller != null)
				scroller.onSaveInstanceState(outState);
		}
		
		if (isNews())
			outState.putBoolean("expand", isListExpanded());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		// The keys depend on the mode, matching those read in onCreate and onResume.
		if (!isNews()) {
			editor.putBoolean("tutorial2", m_tutorial);
			editor.putBoolean("tutorial3", m_tutorial2);
			editor.putBoolean("trained", m_trained);
			editor.putBoolean("crouton", m_crouton);
			editor.putBoolean("rss", m_rss);
		}
		else {
			editor.putLong("later", m_later);
			editor.putBoolean("tutorial", m_tutorial);
			editor.putBoolean("account", m_account);
			editor.putBoolean("expand", isListExpanded());
		}
		
		super.onSavePreferences(editor);
	}
}
