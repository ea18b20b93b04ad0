/*
 * Shared base for the app's screens. It builds the navigation drawer, bottom tab bar and action
 * bar from the content view, and sends clicks and menu items to hooks that subclasses override. It
 * runs the advert, affiliation and native-ad request chains. It also holds static caches of
 * favorite tags, saved news, per-news flags and the provider filter, each loaded from Database on
 * first use and shared by every activity instance. Changes to these are broadcast through static
 * observer sets. setupNavigationDrawer must be called before setContentView, and overrides must
 * call through to onResume(boolean).
 */
package com.solvarex.appygeek;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.app.Application;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.ColorUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.graphics.drawable.ResizeDrawable;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.nfc.NfcManager;
import android.ext.os.ParcelableReference;
import android.ext.os.ParcelableUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.DrawableCompat;
import android.ext.text.Html;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayMap;
import android.ext.util.ArrayUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.view.WindowUtils;
import android.ext.view.animation.AnimationUtils;
import android.ext.view.animation.SimpleAnimatorListener;
import android.ext.webkit.DefaultWebViewClient;
import android.ext.widget.BottomNavigation;
import android.ext.widget.DecorView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.NavigationDrawer;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.SwipeBackLayout;
import android.ext.widget.SwipeRefreshLayout;
import android.ext.widget.ViewSlider;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.util.TimeAdder;
import com.facebook.android.helpers.FbCommentsBox;
import com.google.market.Market;
import com.google.youtube.YouTubeActivity;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.accounts.ConnectionManager;
import com.solvarex.appygeek.accounts.DefaultIconDrawable;
import com.solvarex.appygeek.adapters.cards.CardNativeAd;
import com.solvarex.appygeek.advert.AdvertListener;
import com.solvarex.appygeek.advert.AdvertView;
import com.solvarex.appygeek.advert.AffiliationView;
import com.solvarex.appygeek.advert.NativeAd;
import com.solvarex.appygeek.advert.NativeAdListener;
import com.solvarex.appygeek.advert.NativeAdLoader;
import com.solvarex.appygeek.advert.NativeAds;
import com.solvarex.appygeek.billing.BillingClient;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Activity_;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.notifs.Notifications;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.InternalBrowser;
import com.solvarex.appygeek.widget.MoodsDialog;
import com.samsung.Rainbow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements the drawer, bottom bar and swipe-back listeners itself, so each setup method
 * registers this as the listener. The one View.OnClickListener serves both custom action bar
 * buttons and views registered with setActionButton.
 */
public abstract class BaseActivity extends Activity
	implements	BottomNavigation.OnItemClickListener, NavigationDrawer.DrawerListener, SwipeBackLayout.OnBackListener, View.OnClickListener
{
	/**
	 * Set by onRestart and passed to onResume(boolean), then cleared, so a subclass can tell a
	 * return from the stopped state from a first resume.
	 */
	private boolean				 m_restart	= false;
	/**
	 * Reset before onResume(boolean) runs and set at the end of this class's version of it; the
	 * final onResume throws when an override left it false.
	 */
	private boolean				 m_called	= false;
	public TimeAdder			 INFOC_TRACKER = new TimeAdder();
	/**
	 * Non-null only when _setupNavigationDrawer built a drawer (top-level activity, API level
	 * above 15); the drawer and status bar methods fall back to the plain window when it is null.
	 */
	private NavigationDrawer	 m_drawer	= null;
	/**
	 * Receives addContentView calls once set; it is the drawer itself on newer API levels, or a
	 * plain DecorView otherwise.
	 */
	private DecorView			 m_decor	= null;
	/**
	 * One-element array, so null means no drawer was requested, while an element that is null
	 * still means a drawer with no selected tag.
	 */
	private Tag[]				 m_tag 		= null;
	
// Accessors

	/* Activity */

		@Override
	protected final void		onRestart()
		{
			// The night-mode check runs before resume; it compares the value recorded by the last
			// isNightMode call with the current preference.
			super.onRestart();
			m_restart	= true;
			
			if (onNightModeChangedNeeded())
			onNightModeChanged();
		}
		
		@Override
	protected final void		onResume()
		{
			// Cleared before the call so a true left over from an earlier resume cannot hide a
			// missing super call.
			m_called	= false;
			onResume(m_restart);
			
			if (!m_called)
			throw new RuntimeException("Activity " + getComponentName().toShortString() + " did not call through to super.onResume(boolean)");
			
			// Cleared after dispatch so only the first resume after onRestart sees restart as
			// true.
			m_restart	= false;
		}
	
	/* Flavor */
	
	public boolean				isDialog()				{ return DrawableCompat.getAlpha(getWindowBackground()) == 0; }
	/**
	 * Theme checks read the window background: black counts as the black theme, and isDialog above
	 * treats a fully transparent background as a dialog window.
	 */
	public boolean				isBlack()				{ return DrawableCompat.getColor(getWindowBackground()) == Color.BLACK; }
	
	public boolean				isBlackByDefault()		{ return getPackageName().contains("appygeek"); }
	
	/**
	 * Reads the activity's shared preferences; a missing key counts as false.
	 */
	public boolean				isDebug()				{ return getSharedPreferences().getBoolean("debug", false); }
	/**
	 * The source checks compare getSource() against fixed strings; calling equals on the literal
	 * makes a null source return false instead of throwing.
	 */
	public boolean				isLeftpage()			{ return "acer".equals(getSource()); }
	public boolean				isBlinkfeed()			{ return "blinkfeed".equals(getSource()); }
	public boolean				isRainbow()				{ return Rainbow.isRainbow(this); }
	public boolean				isWiko()				{ return "wiko".equals(getSource()); }

	/**
	 * isChina reads the API content locale, while isChinese and isSimplifiedChinese read the
	 * device default locale, so the two kinds of check can disagree.
	 */
	public static boolean		isChina()				{ return API.getLocale().getLanguage().equals("zh"); }
	public static boolean		isChinese()				{ return Locale.getDefault().getLanguage().equals("zh"); }
	public static boolean		isSimplifiedChinese()	{ return Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE); }
	public static boolean		isIndia()				{ return API.getRegionId() == 15; }
	public static boolean		isJapan()				{ return API.getRegionId() == 45; }
		
	/**
	 * Images load unless the data_control preference is on and NetworkUtils.isData() is true; with
	 * data_control on and isData() false, images still load.
	 */
	public boolean		    	shouldLoadImages()		{ return !Preferences.getSharedPreferences(this).getBoolean("data_control", false) || !NetworkUtils.isData(); }
	public boolean				shouldUseWebView()		{ return Preferences.getSharedPreferences(this).getBoolean("webview", false); }
	
	/* Display */

	public int				    getWindowWidth()		{ return getWindowRect().width(); }
	/**
	 * The action bar height is subtracted, so this is the space below the bar, not the full window
	 * height.
	 */
	public int				    getWindowHeight()		{ return getWindowRect().height() - getActionBarHeight(); }
	/**
	 * Scales by display density and truncates toward zero; at density 2.75, dip(24) gives 66
	 * pixels.
	 */
	public int					dip(int size)			{ return (int) (size * getResources().getDisplayMetrics().density); }
	
	private void				updateBackground()
		{
			// Reads the background the inflated content view carries, so it only has an effect
			// after a layout is set.
			View contentView = getContentView();
			Drawable background = contentView.getBackground();
			
			updateBackground(background);
		}

	void						updateBackground(Drawable background)
		{ // Wraps the center, centerCrop and centerInside layers into CenterDrawables
		
			// Only layered backgrounds are changed. Each matching layer is replaced in place by
			// its id, so layer order and every other layer are kept.
			if (background instanceof LayerDrawable)
			{
				Drawable d;
				Drawable dc;
				Drawable di;
				
				if ((d = ((LayerDrawable) background).findDrawableByLayerId(R.id.center)) != null)
				((LayerDrawable) background).setDrawableByLayerId(R.id.center, new CenterDrawable(d, 0));
				
				if ((dc = ((LayerDrawable) background).findDrawableByLayerId(R.id.centerCrop)) != null)
				((LayerDrawable) background).setDrawableByLayerId(R.id.centerCrop, new CenterDrawable(dc, 1));
				
				if ((di = ((LayerDrawable) background).findDrawableByLayerId(R.id.centerInside)) != null)
				((LayerDrawable) background).setDrawableByLayerId(R.id.centerInside, new CenterDrawable(di, 2));
			}
		}
		
		@Override
	public void					setContentView(int resourceId)
		{
			// The -3, WRAP_CONTENT and true values only reach the dialog variant. A full-screen activity
			// ignores width, height and title.
			setContentView(resourceId, -3, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		
	/**
	 * Dialog windows use the sized dialog variant and skip drawer and action bar setup.
	 * Full-screen windows get the drawer, when one was requested earlier, and then the action bar.
	 * The background is wrapped last, once the layout exists.
	 */
	public void					setContentView(int resourceId, int width, int height, boolean title)
		{
			if (isDialog())
			super.setDialogContentView(resourceId, width, height, title);
			else super.setContentView(resourceId);
			
			// Drops views cached for the previous layout, so findViewById cannot return views or
			// NULL markers that no longer belong to this window.
			VIEWS_HOLDER.clear();
			
			if (!isDialog())
			{
				// The drawer is built here, not in setupNavigationDrawer, so that call only has an
				// effect when it comes before setContentView.
				if (m_tag != null) _setupNavigationDrawer(m_tag[0]);
				initActionBar();
			}
			
			updateBackground();
		}
			
		@Override
	public void					addContentView(View view, ViewGroup.LayoutParams params)
		{
			// Once a decor view exists, extra content goes into it, so it sits inside the drawer
			// layout rather than next to it.
			if (m_decor != null) m_decor.addContentView(view, params);
			else super.addContentView(view, params);
		}
		
		@Override
	public void					setStatusBarColor(int color)
		{
			// With a drawer, the status bar color is set and read through the drawer instead of
			// the window.
			if (m_drawer != null) m_drawer.setStatusBarColor(color);
			else super.setStatusBarColor(color);
		}
		
		@Override
	public int					getStatusBarColor()
		{
			return m_drawer != null ? m_drawer.getStatusBarColor() : super.getStatusBarColor();
		}
		
	/* Navigation drawer */
	
	public void					setupNavigationDrawer(Tag tag)
		{
			// Only stores the tag; nothing is built until the next setContentView.
			m_tag = new Tag[] { tag };
		}
	
	private void				_setupNavigationDrawer(Tag tag)
		{
			// Child activities, hosted inside another activity, get neither a drawer nor a decor.
			if (!isChild())
			{
				// Newer API levels get a full NavigationDrawer, which also serves as the decor;
				// older levels get a plain DecorView with no drawer items.
				if (Config.API_LEVEL > 15)
				{
					m_drawer = new NavigationDrawer(this);
					m_drawer.setup();
					m_drawer.setDrawerEnabled(true);
					m_drawer.setDrawerToggleEnabled(false);
					m_drawer.setDrawerListener(this);
					
					// The saved-news fake tag (-1002) is shown under the R.id.save item, so it
					// selects that item. Every other tag id is used directly as the item id, the
					// same id that onPrepareItems gives each favorite.
					if (tag != null)
					switch (tag.id)
					{						
						case -1002: m_drawer.setSelectedItem(R.id.save); break;
						
						default: m_drawer.setSelectedItem(tag.id); break;
					}
					
					m_decor = m_drawer;
				}
				else
				{
					m_decor = new DecorView(this);
					m_decor.setup();
				}
				
				// When a tag is passed, the layout must contain R.id.rainbow; its visibility
				// follows tag.isRainbow().
				if (tag != null)
				{
					final View rainbow = findViewById(R.id.rainbow);
					
					rainbow.setVisibility(tag.isRainbow() ? View.VISIBLE : View.GONE);
				}
			}
		}
		
	public boolean				isNavigationDrawerOpened()
		{
			return m_drawer != null ? m_drawer.isOpened() : false;
		}
	
	public void					openNavigationDrawer()
		{
			if (m_drawer != null)
			m_drawer.open();
		}
	
	public void					closeNavigationDrawer()
		{
			if (m_drawer != null)
			m_drawer.close();
		}
		
	@Override
	public void					onCreateItems() {}
	
	@Override
	public void					onPrepareItems()
		{
			// Rebuilds every drawer item from scratch on each call, so added or renamed favorites
			// appear the next time the drawer is prepared; before creation finishes, nothing is
			// done.
			if (isCreated())
			{
				// Profile & Account
				
				m_drawer.removeAllItems();
				
				// A signed-in account is shown as a profile header with an edit action; without
				// one, a plain account item is shown. onItemSelected sends both to the account
				// tab.
				Account account = AccountManager.getAccount(this);
				
				if (account != null)
				{
					Drawable d = new DefaultIconDrawable(account);
					
					// Expert accounts get a 20dp badge layered over the default icon.
					if (account.isExpert())
					d = new LayerDrawable(new Drawable[] { d, new ResizeDrawable(getResources().getDrawable(R.drawable.ic_expert), dip(20), dip(20)) });
					
					String url = API.getImageUrl(this, account.icon, dip(64), dip(64), 18);
					m_drawer.setProfile(R.id.profile, account.name(), d, url, account.rank(), new int[] { R.id.edit }, false);
				}
				else m_drawer.addItem(R.id.account, R.string.options_account, R.drawable.ic_btn_account, null, false);
				
				// Home
				
				m_drawer.addDivider(false);
				m_drawer.addSubheader(R.string.tab_home);
				
				// Includes fake tags such as saved news, sorted by each tag's stored position so
				// the drawer follows the user's ordering.
				ArrayList<Tag> favorites = getFavorites(true);
				Collections.sort(favorites, new Tag.ORDER_BY_POSITION(this));
				
				for (Tag tag : favorites)
				{
					String url = tag.isInternational() ? API.getTagFlagIconUrl(tag) : tag.getMediaUrl();
					// A badge appears only when counters are enabled, the tag has new items and
					// the tag is not sorted; the count is formatted by NumberFormat.ellipsize with
					// limit 100.
					String badge = hasCounters() && tag.newCount > 0 && !tag.isSorted() ? NumberFormat.ellipsize(tag.newCount, 100) : null;
					m_drawer.addItem(tag.id, tag.name, API.getImageUrl(this, url, dip(24), dip(24), 34), badge, false);
				}
				
				// Saved news is appended after the favorites under R.id.save, which onItemSelected
				// maps back to the -1002 fake tag.
				m_drawer.addItem(R.id.save, R.string.tag_saved_news, R.drawable.ic_btn_save, null, false);
				
				// Base
				
				m_drawer.addDivider(true);
				m_drawer.addItem(R.id.catalog, R.string.options_catalog, R.drawable.ic_btn_catalog, null, false);
				m_drawer.addItem(R.id.settings, R.string.options_settings, R.drawable.ic_btn_settings, null, false);
			}
		}
	
	@Override
	public void					onItemSelected(int id)
		{
			// Drawer item ids double as tag ids: any id not matched by a fixed resource id is
			// looked up as a favorite and opened in FlowActivity.
			switch (id)
			{
				case R.id.catalog:	startActivity(CatalogActivity.class); break;
				case R.id.settings:	startActivity(SettingsActivity.class); break;
				case R.id.account:
				// The account item and the profile header both switch to bottom tab 3, which is
				// the account tab in LABEL_IDS.
				case R.id.profile:	setCurrentItem(3); break;
				case R.id.edit:		startActivity(AccountActivity.Dialog.class, Integer.valueOf(2)); break;
				
				case R.id.save:		startActivityWithInterstitial(FlowActivity.class, getFakeFavorite(-1002)); break;
				
				// getFavorite returns null for an unknown id, and startActivityWithInterstitial
				// then does nothing.
				default:			startActivityWithInterstitial(FlowActivity.class, getFavorite(id)); break;
			}
		}
		
	/* ISwipeable */
	
	public void					setupSwipeBack()
		{
			// Tablets host the swipe layout under R.id.news and phones under R.id.swipe_back.
			// shouldUseSwipeBack returns false on tablets by default, so tablets normally just get
			// the header and footer turned off.
			SwipeBackLayout layout = (SwipeBackLayout) findViewById(isTablet() ? R.id.news : R.id.swipe_back);
			
			if (shouldUseSwipeBack())
			{
				layout.setHeaderOffset(getActionBarHeight());
				layout.setOnBackListener(this);
				
				if (isBlinkfeed())
				{
					layout.setHeaderText(getAppName());
					layout.setFooterText(getAppName());
				}
			}
			else
			{
				layout.setHeaderEnabled(false);
				layout.setFooterEnabled(false);
			}
		}
		
	/**
	 * Subclasses may override this; the default turns swipe-back off on tablets.
	 */
	public boolean				shouldUseSwipeBack()
		{
			return !isTablet();
		}
			
	@Override
	public void					onBack()
		{
			// In isBlinkfeed mode, swiping back returns straight to HomeActivity instead of the
			// usual up navigation.
			if (isBlinkfeed())	navigateUpTo(HomeActivity.class);
			else				onNavigateUp();
		}
		
	/* IActionBarButton */
	
		private final SparseArray<View>		BUTTONS	= new SparseArray<View>();
	
	/**
	 * Registers a plain view as an action button: it is kept in BUTTONS, its clicks go to
	 * onClick(View), and its tag holds its current visibility as a Boolean, which
	 * setActionButtonVisibility reads back.
	 */
	public void					setActionButton(int id)
		{
			View button = findViewById(id);
			
			if (button != null)
			{
				BUTTONS.put(id, button);
				button.setOnClickListener(this);
				button.setTag(true);
			}
		}
		
	public void					setActionButtonVisibility(int id, boolean visible)
		{
			View button = BUTTONS.get(id);
			
			if (button != null)
			{
				// Before the activity is created, visibility changes apply at once, without
				// animation.
				if (!isCreated())
				{
					button.setVisibility(visible ? View.VISIBLE : View.GONE);
					button.setTag(visible);
				}
				else
				{
					// Compares with the Boolean tag from setActionButton, so a repeated call with
					// the same value does not restart the animation.
					boolean old = (Boolean) button.getTag();
					
					if (visible != old)
					{
						// Left and right buttons slide horizontally by 2.5 times their own width,
						// left from the left side and right from the right side; all other buttons
						// slide vertically by 2.5 times their height, from below.
						boolean lr	= id == R.id.left || id == R.id.right;
						float dx	= !lr ? 0 : id == R.id.left ? -2.5f : 2.5f;
						float dy	= !lr ? 2.5f : 0;
						
						if (visible)
						{
							// Showing animates from the offset position back to zero; the view is
							// made visible before the animation starts so it is drawn.
							Animation anim	= new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, dx, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, dy, TranslateAnimation.ABSOLUTE, 0);
										  anim.setDuration(300);
							button.setVisibility(View.VISIBLE);
							button.startAnimation(anim);
						}
						else
						{
							// Hiding animates from zero out to the offset position, over the same
							// 300 ms.
							Animation anim	= new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, dx, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, dy);
										  anim.setDuration(300);
							button.startAnimation(anim);
							button.setVisibility(View.GONE);
						}
						
						button.setTag(visible);
					}
				}
			}
		}
		
		@Override
	public View					findViewById(int id) // Caches frequently used views
		{
			View view = VIEWS_HOLDER.get(id);
			
			// NULL marks an id known to be absent, and is turned back into null for callers.
			if (view != null)
			view = view != NULL ? view : null;
			else
			{
				view = super.findViewById(id);
				
				if (view != null			&& IntArray.indexOf(CACHEABLE_IDS, id) != -1)
				VIEWS_HOLDER.put(id, view);
				if (view == null			&& IntArray.indexOf(NULLABLE_IDS, id) != -1)
				VIEWS_HOLDER.put(id, NULL);
			}
			
			return view;
		}
		
		private void				addContentOverlay()
			{
				// With a decor view the overlay already exists and is only shown; otherwise
				// WindowUtils adds one.
				if (m_decor != null) getContentOverlay().setVisibility(View.VISIBLE);
				else WindowUtils.addContentOverlay(this, 0);
			}
			
		private View				getContentOverlay()
			{
				return WindowUtils.getContentOverlay(this);
			}
			
	/* Tabs */
	
		public SliderTabStrip		getTabsBar()
			{
				return (SliderTabStrip) findViewById(R.id.tabs_bar);
			}
			
		public int					getTabsBarHeight()
			{
				return getResources().getDimensionPixelSize(R.dimen.tabs_bar_height);
			}
			
		public boolean				hasTabs()
			{
				return getTabsBar() != null && getTabsBar().getVisibility() == View.VISIBLE;
			}
			
	/* Bottom navigation */
	
		private static final int[]	ICON_IDS	= { R.drawable.ic_btn_home, R.drawable.ic_btn_one_feed, R.drawable.ic_btn_digest, R.drawable.ic_btn_account };
		/**
		 * LABEL_IDS and ICON_IDS are parallel: index i is one tab, and indices 0 to 3 are the
		 * values used by onItemClicked and setCurrentItem.
		 */
		private static final int[]	LABEL_IDS	= { R.string.tab_home, R.string.tab_one_feed, R.string.tab_digest, R.string.tab_account };
		
		/**
		 * Builds the four tabs in array order. HomeActivity also calls onItemClicked for the
		 * starting tab, which in this class navigates to HomeActivity with that index; other
		 * screens only mark the tab as current.
		 */
		public void					setupBottomNavigation(int index)
			{
				if (!isChild())
				{
					BottomNavigation bottom = getBottomBar();
					bottom.setShifting(true);
					
					for (int i = 0; i < ICON_IDS.length; ++i)
					bottom.addItem(getResources().getDrawable(ICON_IDS[i]), getString(LABEL_IDS[i]));
					
					if (this instanceof HomeActivity)
					onItemClicked(index);
					
					bottom.setCurrentItem(index);
					bottom.setOnItemClickListener(this);
				}
			}
			
		public boolean				hasBottomNavigation()
			{
				return getBottomBar() != null && getBottomBar().getVisibility() == View.VISIBLE;
			}
			
		public void					setBottomBarVisibility(boolean visible)
			{
				setBottomBarVisibility(visible, true);
			}
			
		public void					setBottomBarVisibility(boolean visible, boolean animate)
			{
				// Child activities forward to their parent, which owns the bottom bar.
				if (isChild())		((BaseActivity) getParent()).setBottomBarVisibility(visible, animate);
				else
				{
					final BottomNavigation bottom = getBottomBar();
					// The tag holds the last requested visibility; when no tag is set yet, the bar
					// is taken as visible.
					boolean old = bottom.getTag() != null ? (Boolean) bottom.getTag() : true;
					
					if (visible != old)
					{
						// Animates the layout height: showing goes from 0 to the bar height and
						// hiding goes back to 0. With a 56px bar, hiding runs from 56 down to 0
						// over 300 ms.
						int from	= 0;
						int to		= getBottomBarHeight();
						
						if (!visible)
						{
							from	= to;
							to		= 0;
						}
						
						if (animate)
						{
							// The start and end hooks wrap only the animated path; a change
							// without animation calls neither.
							onBottomBarAnimationStart();
							
							ValueAnimator animator = ValueAnimator.ofInt(from, to);
								animator.setDuration(300);
								animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
									{
										@Override
										public void onAnimationUpdate(ValueAnimator animator)
										{
											ViewGroup.LayoutParams lp = bottom.getLayoutParams();
												lp.height = (Integer) animator.getAnimatedValue();
												
											bottom.setLayoutParams(lp);
										}
									});
								animator.addListener(new SimpleAnimatorListener()
									{
										@Override
										public void onAnimationEnd(Animator animator)
										{
											onBottomBarAnimationEnd();
										}
									});
								animator.start();
						}
						else
						{
							ViewGroup.LayoutParams lp = bottom.getLayoutParams();
								lp.height = to;
								
							bottom.setLayoutParams(lp);
						}
						
						// Stored as soon as the change begins, so a repeated call with the same
						// value during the animation does nothing.
						bottom.setTag(visible);
					}
				}
			}
			
		public BottomNavigation		getBottomBar()
			{
				return (BottomNavigation) findViewById(R.id.bottom_bar);
			}
			
		public int					getBottomBarHeight()
			{
				return getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
			}
			
		public void					setCurrentItem(int index)
			{
				// Runs the tab's click action before moving the bar's highlight.
				onItemClicked(index);
				getBottomBar().setCurrentItem(index);
			}
			
		public int					getCurrentItem()
			{
				// Returns -1 when the layout has no bottom bar.
				return getBottomBar() != null ? getBottomBar().getCurrentItem() : -1;
			}
			
		@Override
	public void					onItemClicked(int index)
			{
				// Default tab action for every screen: go back to HomeActivity and pass it the tab
				// index.
				navigateUpTo(HomeActivity.class, Integer.valueOf(index));
			}
			
		/**
		 * Empty hooks that subclasses override to react around the bottom bar height animation.
		 */
		public void					onBottomBarAnimationStart() {}
		
		public void					onBottomBarAnimationEnd() {}
		
		public SwipeRefreshLayout	getRefreshLayout()
			{
				// A child activity reads the refresh layout from its parent's window.
				return (SwipeRefreshLayout) (isChild() ? (Activity) getParent() : this).findViewById(R.id.refresh_layout);
			}
		
		/**
		 * Ids looked up often enough to cache; a cached view stays until the next setContentView
		 * or onDestroy clears VIEWS_HOLDER.
		 */
		private static final int[]	CACHEABLE_IDS =
		{
			R.id.content_overlay,
			R.id.action_bar_container,
				R.id.action_bar,
				R.id.action_bar_,
				R.id.action_bar_scrim,
				R.id.action_bar_overflow_button,
				R.id.tabs_bar,
			R.id.bottom_bar,
			R.id.refresh_layout,
				
			R.id.profile,
			R.id.flow,
			
			R.id.news,
			R.id.slider,
			R.id.banner
		};
		
		/**
		 * Ids that may be missing from a layout; a miss is cached as NULL so repeated lookups stay
		 * cheap.
		 */
		private static final int[] NULLABLE_IDS	= { R.id.action_bar, R.id.action_bar_, R.id.action_bar_overflow_button };
		private final SparseArray<View>		VIEWS_HOLDER	= new SparseArray<View>();
		/**
		 * Marker view, never attached, that stands for a cached miss. SparseArray.get returns null
		 * for unknown keys, so a separate object is needed to tell a known miss from an id not
		 * looked up yet.
		 */
		private final View					NULL			= new View(Application.getInstance());
		
		/**
		 * Long-click handler for custom action bar buttons: shows the button's tag, which
		 * setActionBarButton sets to the label, as a toast near the button.
		 */
		private final View.OnLongClickListener	TOOLTIP	= new View.OnLongClickListener()
			{
				public boolean	onLongClick(View view)
				{
					showTooltip(view, "" + view.getTag());
				
					return true;
				}
			};
			
		/**
		 * Current tint of the toolbar icons; 0 means not yet set, so the first real color passed
		 * to setTitleIconsColor repaints them.
		 */
		private int					m_color	= 0;
		/**
		 * Support action items declared through the _setActionBar* methods, keyed by view id;
		 * onCreateActionItems turns them into menu items each time the menu is prepared.
		 */
		private final ArrayMap<Integer, OptionsItem>	
									ITEMS	= new ArrayMap<Integer, OptionsItem>();
		
		/**
		 * Elevation at full opacity; _setActionBarAlpha scales it by the cube of the alpha.
		 */
		private float				m_elevation = 0;
		/**
		 * Last alpha applied, reused when the elevation changes.
		 */
		private float				m_alpha		= 1;
		/**
		 * Mutated copy of the theme's title background, so alpha changes stay off other drawables
		 * loaded from the same resource.
		 */
		private Drawable			m_background= null;
		private ImageView			m_scrim		= null;
		/**
		 * Two-image header from _setActionBarHeader whose images crossfade with the alpha; cleared
		 * by _initActionBar.
		 */
		private FrameLayout			m_header	= null;
		/**
		 * Menu from the last onCreateOptionsMenu, recolored when the icon tint changes.
		 */
		private Menu				m_menu = null;
		/**
		 * Set when the menu callbacks arrive before creation finishes; onPostCreate then asks for
		 * a new menu.
		 */
		private boolean				m_invalidateOptionsMenuNeeded = false;
		/**
		 * -1 until isNightMode is first called, then 1 or 0 for the value that call saw.
		 */
		private int					m_lastNight = -1;
		
		protected void				onCreateActionItems(Menu menu)
			{
				// Adds the visible items in ITEMS order; items with a stateful icon are added as
				// checkable and show their checked state.
				for (int i = 0, l = ITEMS.size(); i < l; ++i)
				{
					OptionsItem item = ITEMS.valueAt(i);
					
					if (item.visible)
					if (item.checkable)	addCheckableActionItem	(menu, item.id, item.label, item.icon, item.checked);
					else				addActionItem			(menu, item.id, item.label, item.icon);
				}
			}
			
		/**
		 * Hook for subclasses to add overflow items; it runs right after the action items on a
		 * freshly cleared menu.
		 */
		protected void				onCreateMenuItems(Menu menu)
			{}
			
		private Drawable			colorize(Drawable icon, int color)
			{
				// Returns null for null. A stateful icon is replaced by the drawable for its
				// current state before tinting, so the checked or unchecked frame is fixed in the
				// tinted icon; mutate keeps the color filter off other drawables from the same
				// resource.
				if (icon == null) return null;
				
				if (icon.isStateful()) icon = icon.getCurrent();
				icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				
				return icon;
			}
			
		public MenuItem				addActionItem(Menu menu, int id, String label, Drawable icon)
			{
				// Group 1 with SHOW_AS_ACTION_ALWAYS keeps these items in the bar rather than the
				// overflow; the icon takes the current tint m_color.
				MenuItem item = menu.add(1, id, Menu.NONE, label);
						 MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
						 item.setIcon(colorize(icon, m_color));
						 
				return item;
			}
			
		public MenuItem				addCheckableActionItem(Menu menu, int id, String label, Drawable icon, boolean checked)
			{
				// The state has to be set before addActionItem, because colorize takes the current
				// frame; STATE_UNCHECKED is the empty state set. icon must be non-null here.
				icon.setState(checked ? STATE_CHECKED : STATE_UNCHECKED);
				
				return addActionItem(menu, id, label, icon);
			}
			
		/**
		 * Hook for subclasses: return true when the id was handled. Action bar buttons, action
		 * buttons and menu items all end up here.
		 */
		protected boolean			onClick(int id)
			{
				return false;
			}
			
		@Override
	public final void			onClick(View view)
			{
				// The up arrow of the custom action bar is handled here; every other id goes to
				// onClick(int), whose result is ignored.
				switch (view.getId())
				{
					case R.id.home_as_up: onNavigateUp(); break;
					
					default: onClick(view.getId()); break;
				}
			}
			
		private void				setTitleIconsColor(int color)
			{
				// Skips repainting the navigation, menu and overflow icons when the color has not
				// changed.
				if (color != m_color)
				{
					m_color = color;
					
					setNavigationIconColor(color);
					if (m_menu != null) setActionMenuIconsColor(m_menu, color);
					setOverflowIconColor(color);
				}
			}
			
		private void				setNavigationIconColor(int color)
			{
				Drawable icon = getSupportToolbar().getNavigationIcon();
				getSupportToolbar().setNavigationIcon(colorize(icon, color));
			}
			
		private void				setActionMenuIconsColor(Menu menu, int color)
			{
				for (int i = 0, l = menu.size(); i < l; ++i)
				{
					MenuItem item = menu.getItem(i);
					item.setIcon(colorize(item.getIcon(), color));
				}
			}
			
		private void				setOverflowIconColor(int color)
			{
				// The overflow button may be missing, so it is looked up through the cache and
				// null-checked.
				ImageView overflow = (ImageView) findViewById(R.id.action_bar_overflow_button);
				if (overflow != null) overflow.setColorFilter(color);
			}
			
		/**
		 * Two kinds of action bar: a support toolbar, set up by _initActionBar, or a custom layout
		 * under R.id.action_bar_ that is wired up by hand here.
		 */
		private void				initActionBar()
			{
				if (getSupportToolbar() != null)
				{
					_initActionBar();
				}
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						View view = actionBar.findViewById(R.id.home_as_up);
						if (view  != null)
						view.setOnClickListener(this);
						
						TextView title = (TextView) actionBar.findViewById(R.id.title);
						if (title  != null)
						title.setText(getTitle());
						
						// The scrim gets a top-to-bottom cubic gradient and is made twice the
						// action bar height.
						ImageView scrim = (ImageView) findViewById(R.id.action_bar_scrim);
						if (scrim != null)
						scrim.setImageDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM));
						
						if (scrim  != null)
						scrim.getLayoutParams().height = 2 * getActionBarHeight();
					}
				}
			}
			
		public boolean				isActionBarEnabled()
			{
				// The support action bar API is used only by top-level activities that have a
				// toolbar; the other cases fall back to the custom layout or do nothing.
				return !isChild() && getSupportToolbar() != null;
			}
			
		public void					setActionBarHomeVisibility(boolean visible)
			{
				if (isActionBarEnabled())
				_setActionBarHomeVisibility(visible);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						View view = actionBar.findViewById(R.id.home_as_up);
						view.setVisibility(visible ? View.VISIBLE : View.GONE);
						// With the up arrow hidden, 12dp of left padding takes its place.
						ViewUtils.setPaddingLeft(actionBar, visible ? 0 : dip(12));
					}
				}
			}
			
		public void					setActionBarElevation(float elevation)
			{
				// Has no effect on the custom action bar.
				if (isActionBarEnabled())
				_setActionBarElevation(elevation);
			}
			
		public void					setActionBarAlpha(float alpha)
			{
				if (isActionBarEnabled())
				_setActionBarAlpha(alpha);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						Drawable background = actionBar.getBackground();
								 // On the custom bar the background alpha changes linearly from 0
								 // to 255, while the title and scrim use alpha cubed; at alpha 0.5
								 // the background is 127 and the title 0.125.
								 background.mutate().setAlpha((int) (255 * alpha));
							
						TextView title = (TextView) actionBar.findViewById(R.id.title);
								 title.setAlpha(alpha * alpha * alpha);
								 
						ImageView scrim = (ImageView) findViewById(R.id.action_bar_scrim);
						if (scrim != null) scrim.setAlpha(alpha * alpha * alpha);
					}
				}
			}
			
		public void					setActionBarLogo(Drawable logo)
			{
				if (isActionBarEnabled())
				_setActionBarLogo(logo);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						ImageView _logo = (ImageView) actionBar.findViewById(R.id.logo);
								  _logo.setImageDrawable(logo);
					}
				}
			}
			
		public void					setActionBarTitle(String title)
			{
				setActionBarTitle(title, null);
			}
			
		public void					setActionBarTitle(String title, String subtitle)
			{
				if (isActionBarEnabled())
				_setActionBarTitle(title, subtitle);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						TextView _title = (TextView) actionBar.findViewById(R.id.title);
								 _title.setText(title);
					}
				}
			}
			
		/**
		 * url and _url are two image variants: the custom bar shows _url when isBlack() is true,
		 * and hides the title so the image takes its place.
		 */
		public void					setActionBarHeader(String url, String _url)
			{
				if (isActionBarEnabled())
				_setActionBarHeader(url, _url);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						ImageView header = (ImageView) actionBar.findViewById(R.id.header);
								  ImageViewUtils.setImageBitmap(header, isBlack() ? _url : url);
								  header.setVisibility(View.VISIBLE);
								  
						TextView title = (TextView) actionBar.findViewById(R.id.title);
								 title.setVisibility(View.INVISIBLE);
					}
				}
			}
			
		public void					setActionBarVisibility(boolean visible)
			{
				setActionBarVisibility(visible, true);
			}
			
		public void					setActionBarVisibility(boolean visible, boolean animate)
			{
				if (isActionBarEnabled())
				_setActionBarVisibility(visible, animate);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					int			visibility	= visible ? View.VISIBLE : View.GONE;
					
					if (actionBar != null)
					{
						ImageView scrim = (ImageView) findViewById(R.id.action_bar_scrim);
						
						if (!animate)
						{
							actionBar.setVisibility(visibility);
							if (scrim != null) scrim.setVisibility(visibility);
						}
						else
						if (visibility == View.VISIBLE)
						{
							AnimationUtils.show(actionBar, false);
							if (scrim != null)AnimationUtils.show(scrim, false);
						}
						else
						{
							AnimationUtils.hide(actionBar, true);
							if (scrim != null)AnimationUtils.hide(scrim, true);
						}
					}
				}
			}
			
		public void					setActionBarOffset(int offset)
			{
				// Child activities forward to the parent, which owns the bar; the custom bar has
				// no offset.
				if (isChild())		((BaseActivity) getParent()).setActionBarOffset(offset);
				else
				if (isActionBarEnabled())
				_setActionBarOffset(offset, false);
			}
			
		public int					getActionBarOffset()
			{
				// Returns 0 when neither a parent nor a support action bar supplies an offset.
				return isChild() ? ((BaseActivity) getParent()).getActionBarOffset() : isActionBarEnabled() ? _getActionBarOffset() : 0;
			}
			
		public void					setActionBarCounter(int index, int size)
			{
				if (isActionBarEnabled())
				_setActionBarCounter(index, size);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						TextView count = (TextView) actionBar.findViewById(R.id.count);
								 // Shows index/size, with size formatted by NumberFormat.ellipsize
								 // and limit 1000, so index 3 of 12 reads 3/12; a size of 0 or
								 // less shows placeholders.
								 count.setText(size > 0 ? index + "/" + NumberFormat.ellipsize(size, 1000) : "…/…");
					}
				}
			}	
			
		public void					setActionBarCounterVisibility(boolean visible)
			{
				if (isActionBarEnabled())
				_setActionBarCounterVisibility(visible);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						TextView count = (TextView) actionBar.findViewById(R.id.count);
								 count.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			}
			
		public void					setActionBarButton(int id, int labelId, int iconId)
			{
				Drawable icon = getResources().getDrawable(iconId);
				
				setActionBarButton(id, getString(labelId), icon);
			}
			
		public void					setActionBarButton(int id, String label, Drawable icon)
			{
				// On the support bar the button becomes a menu item. On the custom bar the
				// existing ImageButton with that id is reused, and its tag holds the label for the
				// long-click tooltip.
				if (isActionBarEnabled())
				_setActionBarButton(id, label, icon);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						ImageButton button = (ImageButton) actionBar.findViewById(id);
						
						if (button != null)
						{
							button.setImageDrawable(icon);
							button.setOnClickListener(this);
							button.setTag(label);
							button.setOnLongClickListener(TOOLTIP);
						}
					}
				}
			}
			
		public void					setActionBarButtonVisibility(int id, boolean visible)
			{
				if (isActionBarEnabled())
				_setActionBarButtonVisibility(id, visible);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						ImageButton button = (ImageButton) actionBar.findViewById(id);
						
						if (button != null)
						button.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			}
			
		public void					setActionBarButtonChecked(int id, boolean checked)
			{
				if (isActionBarEnabled())
				_setActionBarButtonChecked(id, checked);
				else
				{
					ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_);
					
					if (actionBar != null)
					{
						ImageButton button = (ImageButton) actionBar.findViewById(id);
						
						if (button != null)
						button.setImageState(checked ? STATE_CHECKED : STATE_UNCHECKED, true);
					}
				}
			}
			
	/* Support action bar */
	
		private void				_initActionBar()
			{
				// Child activities hide their own action bar; the parent's bar is used through the
				// forwarding methods.
				if (isChild()) getSupportActionBar().hide();
				else
				{
					// Items from a previous layout are dropped and the menu rebuilt; this is
					// skipped when there are none, to avoid a needless invalidate.
					if (ITEMS.size() > 0)
					{
						ITEMS.clear();
						supportInvalidateOptionsMenu();
					}
					
					// Reset so the first alpha pass below repaints the icons and no old header is
					// crossfaded.
					m_color		= 0;
					m_header	= null;
					
					_setActionBarHomeVisibility(true);
					getSupportActionBar().setDisplayShowCustomEnabled(false);
					getSupportActionBar().setDisplayShowTitleEnabled(true);
					getSupportActionBar().setDisplayUseLogoEnabled(false);
					
					// Mutated so later setAlpha calls change only this copy.
					m_background	= ResourcesUtils.getDrawable(this, R.attr.windowTitleBackground).mutate();
					// From API 25 the fractional dimension is kept; older levels use the pixel
					// offset.
					m_elevation		= Config.API_LEVEL >= 25 ? getResources().getDimension(R.dimen.action_bar_elevation) : getResources().getDimensionPixelOffset(R.dimen.action_bar_elevation);
					m_scrim			= (ImageView) findViewById(R.id.action_bar_scrim);
					
					// Below API 21 the content overlay is added, and later alpha, elevation and
					// offset changes are applied to it as well.
					if (Config.API_LEVEL < 21)
					addContentOverlay();
					
					// Applying full opacity once makes the status bar, title, subtitle and icon
					// colors start from the theme values.
					setActionBarAlpha(1);
				}
			}
			
		private void				_setActionBarHomeVisibility(boolean visible)
			{
				getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
				getSupportActionBar().setDisplayShowHomeEnabled(visible);
				getSupportActionBar().setHomeButtonEnabled(visible);
			}
			
		private void				_setActionBarElevation(float elevation)
			{
				m_elevation = elevation;
				
				// With zero elevation, no decor and an API level below 21, the overlay is pushed
				// down by the tabs bar height.
				if (elevation == 0 && m_decor == null && Config.API_LEVEL < 21)
				ViewUtils.setMargins(getContentOverlay(), 0, getTabsBarHeight(), 0, 0);
				
				// Reapplies the current alpha so the new elevation takes effect at once.
				setActionBarAlpha(m_alpha);
			}
			
		private void				_setActionBarAlpha(float alpha)
			{
				// a is the bar's opacity from 0 to 255 and _a its complement, used for the scrim
				// and the first header image; alpha 0.5 gives a = 127 and _a = 128.
				int a	= (int) (255 * alpha);
				int _a	= 255 - a;
				
				// The status bar color is blended by alpha toward status_background_inverse,
				// starting from whatever color is currently set, not from a fixed base.
				int statusBarColor = getStatusBarColor();
					statusBarColor = ColorUtils.lerp(getResources().getColor(R.color.status_background_inverse), statusBarColor, alpha);
				setStatusBarColor(statusBarColor);
				
				m_background.setAlpha(a);
				getSupportActionBar().setBackgroundDrawable(m_background);
				
				if (m_scrim != null) m_scrim.setAlpha(_a);
				
				// Elevation scales with alpha cubed, so the shadow fades faster than the
				// background: alpha 0.5 keeps 12.5 % of m_elevation.
				float alpha3 = alpha * alpha * alpha;
				getSupportActionBar().setElevation(m_elevation * alpha3);
				
				if (Config.API_LEVEL < 21)
				getContentOverlay().setAlpha(alpha3);
				
				// The header's two images crossfade: child 1 gets the bar's opacity a and child 0
				// gets _a, and the frame is installed again as the custom view.
				if (m_header != null)
				{
					((ImageView) m_header.getChildAt(0)).setAlpha(_a);
					((ImageView) m_header.getChildAt(1)).setAlpha(a);
					getSupportActionBar().setCustomView(m_header);
				}
				
				// The title, subtitle and icons each blend by alpha between white and their theme
				// color.
				int titleColor = ResourcesUtils.getColor(this, R.attr.windowTitleTextColor);
					titleColor = ColorUtils.lerp(Color.WHITE, titleColor, alpha);
				getSupportToolbar().setTitleTextColor(titleColor);
				
				// Keeps the RGB of the title color and forces alpha 0x80, because & binds tighter
				// than |; a theme color 0xFF202020 becomes 0x80202020.
				int subtitleColor = 0x80000000 | ResourcesUtils.getColor(this, R.attr.windowTitleTextColor) & 0xFFFFFF;
					subtitleColor = ColorUtils.lerp(Color.WHITE, subtitleColor, alpha);
				getSupportToolbar().setSubtitleTextColor(subtitleColor);
				
				int iconColor = ResourcesUtils.getColor(this, R.attr.windowTitleButtonColor);
					iconColor = ColorUtils.lerp(Color.WHITE, iconColor, alpha);
				setTitleIconsColor(iconColor);
				
				// Stored only after every part is updated, for _setActionBarElevation to reuse.
				m_alpha = alpha;
			}
			
		private void				_setActionBarLogo(Drawable logo)
			{
				// Replaces the title with an image view of the logo, padded 8dp at top and bottom.
				ImageView custom = new ImageView(this);
						  custom.setImageDrawable(logo);
						  custom.setScaleType(ImageView.ScaleType.FIT_START);
						  custom.setAdjustViewBounds(true);
						  custom.setPadding(0, dip(8), 0, dip(8));
						  
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayUseLogoEnabled(false);
				getSupportActionBar().setCustomView(custom);
			}
			
		private void				_setActionBarTitle(String title, String subtitle)
			{
				// In isBlinkfeed mode with no subtitle, the given title moves to the subtitle and
				// the app name becomes the title.
				if (isBlinkfeed() && subtitle == null)
				{
					subtitle	= title;
					title		= getAppName();
				}
				
				getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setDisplayUseLogoEnabled(false);
				getSupportActionBar().setTitle(title);
				getSupportActionBar().setSubtitle(subtitle);
			}
			
		private void				_setActionBarHeader(String url, String _url)
			{
				// Builds a frame holding two stacked full-size images. The second starts fully
				// opaque and the first fully transparent, which matches alpha 1 in
				// _setActionBarAlpha. Both images are loaded after the frame is installed.
				FrameLayout custom = new FrameLayout(this);
							custom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							custom.setPadding(0, dip(8), 0, dip(8));
							
				ImageView header = new ImageView(this);
						  header.setScaleType(ImageView.ScaleType.FIT_START);
				custom.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				ImageView _header = new ImageView(this);
						  _header.setScaleType(ImageView.ScaleType.FIT_START);
				custom.addView(_header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				header.setAlpha(0);
				_header.setAlpha(255);
				
				m_header = custom;
				
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayUseLogoEnabled(false);
				getSupportActionBar().setCustomView(custom);
				
				ImageViewUtils.setImageBitmap(header, _url);
				ImageViewUtils.setImageBitmap(_header, isBlack() ? _url : url);
			}
			
		private void				_setActionBarVisibility(boolean visible, boolean animate)
			{
				// Visible means offset 0, and hidden moves the bar up by its own height; nothing
				// happens when the bar is already at that offset.
				int offset = visible ? 0 : -getActionBarHeight();
				
				if (offset != getActionBarOffset())
				_setActionBarOffset(offset, animate);
			}
			
		private void				_setActionBarOffset(int offset, boolean animate)
			{
				View actionBar = findViewById(R.id.action_bar_container);
				ViewUtils.setTranslationY(actionBar, offset, animate);
				
				// Below API 21, without a decor, the overlay moves along with the bar.
				if (m_decor == null && Config.API_LEVEL < 21)
				ViewUtils.setTranslationY(getContentOverlay(), offset, animate);
			}
			
		private int					_getActionBarOffset()
			{
				View actionBar = findViewById(R.id.action_bar_container);
				
				// Truncated to int; a bar in the middle of an animation reports its current
				// position.
				return (int) actionBar.getTranslationY();
			}
			
		private void				_setActionBarCounter(int index, int size)
			{
				OptionsItem item = ITEMS.get(R.id.count);
				
				if (item != null)
				{
					// Only an existing counter item is updated; when the counter is not shown,
					// nothing is stored.
					item.label = size > 0 ? index + "/" + NumberFormat.ellipsize(size, 1000) : "…/…";
					supportInvalidateOptionsMenu();
				}
			}
			
		private void				_setActionBarCounterVisibility(boolean visible)
			{
				if (visible)
				{
					// Added at index 0 so the counter comes before the other action items; its
					// label stays empty until _setActionBarCounter fills it.
					OptionsItem item = new OptionsItem(0, "", null);
					ITEMS.add(0, Integer.valueOf(R.id.count), item);
					supportInvalidateOptionsMenu();
				}
				else
				{
					ITEMS.remove(R.id.count);
					supportInvalidateOptionsMenu();
				}
			}
			
		private void				_setActionBarButton(int id, String label, Drawable icon)
			{
				// Replaces any item with the same id, so a repeated call, such as the speech
				// methods swapping the speak icon, resets visible to true and checked to false.
				OptionsItem item = new OptionsItem(id, label, icon);
				ITEMS.put(id, item);
				supportInvalidateOptionsMenu();
			}
			
		private void				_setActionBarButtonVisibility(int id, boolean visible)
			{
				OptionsItem item = ITEMS.get(id);
				
				if (item != null)
				{
					item.visible = visible;
					supportInvalidateOptionsMenu();
				}
			}
			
		private void				_setActionBarButtonChecked(int id, boolean checked)
			{
				OptionsItem item = ITEMS.get(id);
				
				if (item != null)
				{
					item.checked = checked;
					supportInvalidateOptionsMenu();
				}
			}
			
		/**
		 * Drawable state sets for checkable icons; the empty set selects the default, unchecked
		 * frame.
		 */
		private static final int[]
					STATE_CHECKED	= { android.R.attr.state_checked },
					STATE_UNCHECKED	= {};
					
		/**
		 * Mutable description of one support action item. checkable is decided once, from the
		 * icon: only a non-null, stateful icon makes the item checkable.
		 */
		private static class OptionsItem
		{
			public int			id;
			public String		label;
			public Drawable		icon;
			public boolean		checkable	= false;
			public boolean		checked		= false;
			public boolean		visible		= true;
			
			public OptionsItem(int id, String label, Drawable icon)
			{
				this.id			= id;
				this.label		= label;
				this.icon		= icon;
				this.checkable	= icon != null && icon.isStateful();
				this.checked	= false;
			}
		}
		
		public void					showTooltip(View view, String text)
			{
				// Centers a short toast on the view's center point, with x measured from the right
				// edge because of Gravity.RIGHT: in a 1080px window, a 100px view at x 900 gives
				// an x offset of 1080 − 950 = 130.
				int[] xy = new int[2];
				view.getLocationOnScreen(xy);
				int w = view.getWidth (),
					h = view.getHeight();
					
				Toast tooltip = Toast.makeText(this, text, Toast.LENGTH_SHORT);
				tooltip.setGravity(Gravity.TOP | Gravity.RIGHT, getWindowWidth() - (xy[0] + w / 2), xy[1] + h / 2);
					
				tooltip.show();
			}
		
		public void					fitsActionBarOverlay(View view)
			{
				fitsActionBarOverlay(view, getActionBarHeight());
			}
		
		public void					fitsActionBarOverlay(View view, int height)
			{
				// Dialog windows are left as they are. For a ViewGroup, clipToPadding is turned
				// off so its content also draws in the added top padding.
				if (!isDialog())
				{
					ViewUtils.addPadding(view, 0, height, 0, 0);
					if (view instanceof ViewGroup)
					((ViewGroup) view).setClipToPadding(false);
				}
			}
		
		public void					fitsActionBarOverlay(ViewGroup view, boolean children, int... resourceIds)
			{
				fitsActionBarOverlay(view, getActionBarHeight(), children, resourceIds);
			}
			
		public void					fitsActionBarOverlay(ViewGroup view, int height, boolean children, int... resourceIds)
			{
				// With children true, each direct child whose id is not in resourceIds gets the
				// padding, instead of the group itself.
				if (children)
				{
					for (int i = 0, l = view.getChildCount(); i < l; ++i)
					{
						View child = view.getChildAt(i);
						
						if (IntArray.indexOf(resourceIds, child.getId()) == -1)
						fitsActionBarOverlay(child, height);
					}
				}
				else fitsActionBarOverlay(view, height);
			}
			
		public boolean				hasCounters()
			{
				// The counters and links preferences both default to true when never set.
				return getSharedPreferences().getBoolean("newCounts", true);
			}
			
		public boolean				hasLinks()
			{
				return getSharedPreferences().getBoolean("links", true);
			}
			
		public boolean				isNightMode()
			{
				// Also records the value in m_lastNight, which onNightModeChangedNeeded compares
				// on the next restart.
				boolean night = getSharedPreferences().getBoolean("night", false);
							m_lastNight = night ? 1 : 0;
							
				return night;
			}
			
		private boolean           	onNightModeChangedNeeded()
			{
				// Parsed as (m_lastNight != 0) != isNightMode(). Java evaluates the left side
				// first, so the stored value is read before isNightMode overwrites it; recorded 0
				// with the preference now true gives false != true, a change.
				return m_lastNight != -1 && m_lastNight != 0 != isNightMode();
			}
	
			
		protected void				onNightModeChanged()
			{
				// Only top-level activities recreate themselves here.
				if (!isChild())
				recreate();
			}
			
		public int					getFontSize()
			{
				SharedPreferences prefs = getSharedPreferences();
				int oldSize = prefs.getInt("fontSize", 18);
				
				// The string preference fontSize_ takes priority; the older int preference,
				// default 18, only supplies the fallback text. A stored non-numeric string makes
				// parseInt throw NumberFormatException.
				return Integer.parseInt(prefs.getString("fontSize_", "" + oldSize));
			}
			
		protected void				onFontSizeChanged()
			{}
			
	/* Notifications */
	
		public void					setNotifications(Tag tag, boolean enabled)
			{
				Notifications.setNotificationsEnabled(this, tag.id, enabled);
				onNotificationsChanged();
			}
			
		public boolean				hasNotifications(Tag tag)
			{
				return Notifications.isNotificationsEnabled(this, tag.id);
			}
			
		protected void				onNotificationsChanged()
			{
				// Called after each notification setting change; it starts the notifications
				// service.
				Notifications.startService(this);
			}
			
	/* Video */
	
		public void					playVideo(final News news, Tag tag, int index)
			{
				// Items that are not videos show the platform's generic video error. The first
				// media's contentType picks the player: "you" opens YouTubeActivity for a result,
				// anything else opens VideoActivity.
				if (!news.isVideo())
				showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), false);
				else
				if (news.medias.get(0).contentType.equals("you"))
				{
					readNews(news, tag);
					Stats.onOpenVideo(news, tag, 0, true);
					
					// One-shot listener: it removes itself after the first result and reports
					// completion to Stats only for RESULT_OK.
					addOnActivityResultListener
					(
						new Activity.OnActivityResultListener()
						{
							public void	onActivityResult(int requestCode, int resultCode, Intent data)
							{
								if (resultCode == Activity.RESULT_OK)
								Stats.onVideoCompleted(news, true);
								
								removeOnActivityResultListener(this);
							}
						}
					);
					
					startActivityForResult(YouTubeActivity.createPlayVideoIntent(this, news.medias.get(0).link), 0);
				}
				else startActivity(VideoActivity.class, new Object[] { tag, Integer.valueOf(index), news });
			}
			
	/* SystemUiModes */
	
	@SuppressWarnings("deprecation")
	public void					setNavigationBarVisibility(boolean visible)
		{
			// Showing clears every flag. From API 19, hiding uses immersive fullscreen; earlier
			// levels only switch to low profile.
			if (visible)
				setSystemUiVisibility(0);
			else
			if (Config.API_LEVEL >= 19)
				setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
			else
				setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		
		public void				fitsSystemWindows(View actionBar, View bottomBar)
		{
			// Below API 19 nothing is padded. The action bar gets top and side insets and the
			// bottom bar gets bottom and side insets, so their content stays clear of the system
			// bars.
			if (Config.API_LEVEL >= 19)
			{
				Rect insets = WindowUtils.getWindowInsets(this);
				
				if (actionBar != null)
				ViewUtils.addPadding(actionBar, insets.left, insets.top, insets.right, 0);
				
				if (bottomBar != null)
				ViewUtils.addPadding(bottomBar, insets.left, 0, insets.right, insets.bottom);
			}
		}
		
	/* Advert */
		
		public int					getSessionCount()
			{
				return SplashActivity.getSessionCount(this);
			}
			
		public boolean				isUpdateSession()
			{
				return SplashActivity.isUpdateSession(this);
			}
			
		public static boolean		isMarketSupported(Context context)
			{
				return Market.isInstalled(context);
			}
			
		public static void			openDetails(Context context)
			{
				platformRequest(context, Market.getDetailsUri(context));
			}
			
		public boolean				isPremium()
			{
				// Any one condition grants premium: an update session, a session count at or below
				// the premium_sessions setting, an active subscription, or the premium preference.
				// With premium_sessions 3, session 2 shows no adverts.
				return isUpdateSession() || getSessionCount() <= API.getInt("premium_sessions") || BillingClient.getInstance(this).isSubscribed() || Preferences.getSharedPreferences(this).getBoolean("premium", false);
			}
			
		public void					startActivityWithInterstitial(Class activityClass, Tag tag)
			{
				// Only FlowActivity is accepted and any other class throws; a null tag does
				// nothing.
				if (!activityClass.equals(FlowActivity.class)) throw new IllegalArgumentException();
				
				if (tag != null)
				{
					// The interstitial is skipped for premium users, for the saved-news tag, when
					// InterstitialActivity reports capping, or when the tag has no
					// FlowInterstitial adverts; the flow then opens directly.
					if (isPremium() || tag.id == -1002 || InterstitialActivity.isCapping()) onActivityResult(Activity.RESULT_OK, tag);
					else
					{
						ArrayList<Advert> adverts = API.getAdverts(this, "FlowInterstitial", tag);
						
						if (adverts.size() > 0)
						startActivityForResult(InterstitialActivity.class, adverts, tag);
						else onActivityResult(Activity.RESULT_OK, tag);
					}
				}
			}
			
		private void				startActivityForResult(Class activityClass, Object arg, final Tag tag)
			{
				// Starts activityClass with arg wrapped in a ParcelableReference under arg0; the
				// one-shot listener passes any result code to onActivityResult(int, Tag) and
				// removes itself.
				addOnActivityResultListener
				(
					new Activity.OnActivityResultListener()
					{
						public void	onActivityResult(int requestCode, int resultCode, Intent data)
						{
							BaseActivity.this.onActivityResult(resultCode, tag);
							removeOnActivityResultListener(this);
						}
					}
				);
				
				Intent intent = new Intent(this, activityClass);
					   intent.putExtra("arg0", new ParcelableReference(this, arg));
					   
				startActivityForResult(intent, 0);
			}
			
		private void				onActivityResult(int resultCode, Tag tag)
			{
				// Any result other than RESULT_CANCELED opens the flow. When this is already a
				// FlowActivity it finishes, so the new flow takes its place.
				if (resultCode != Activity.RESULT_CANCELED)
				{
					startActivity(FlowActivity.class, tag);
					
					if (this instanceof FlowActivity)
					finish();
				}
			}
			
		private static ArrayList<String>	getKeywords(ArrayList<Tag> tags)
			{
				// Names of non-special tags, without duplicates, in first-seen order.
				ArrayList<String> keywords = new ArrayList<String>();
				
				for (Tag tag : tags)
				if (!tag.isSpecial() && !keywords.contains(tag.name))
				keywords.add(tag.name);
				
				return keywords;
			}
			
		/**
		 * The resource id, autorefresh flag and tags of the last public setupAdvert call, kept so
		 * an aborted or restarted request can be replayed.
		 */
		private int					m_resourceId;
		private boolean				m_autorefresh;
		private ArrayList<Tag>		m_keywords;
		/**
		 * The advert view whose request is in flight, or null when idle; listener callbacks
		 * compare against it to detect stale views.
		 */
		private AdvertView			m_running;
		/**
		 * Advert list queued while a request runs; an empty list means clear the advert once the
		 * running request ends.
		 */
		private ArrayList<Advert>	m_pending;
		/**
		 * The advert view currently shown after a successful request.
		 */
		private AdvertView			m_adview;
		/**
		 * List used by the last request that finished, success or failure, reused by
		 * onResume(true) when autorefresh is on.
		 */
		private ArrayList<Advert>	m_adverts;
		/**
		 * Default tile sizes for favorites as width, height pairs: 10 tiles per row and one row
		 * per page. SAVED_PORTRAIT_SIZES keeps a reference to the original first portrait row,
		 * because setDefaultSizes overwrites row 0.
		 */
		private static final int[][]
									DEFAULT_LANDSCAPE_SIZES	= {
																{ 2, 2,  1, 2,  1, 1,  1, 2,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1 },
																{ 1, 1,  1, 1,  1, 1,  1, 2,  1, 2,  2, 2,  1, 1,  1, 1,  1, 1,  1, 1 },
																{ 1, 1,  2, 2,  1, 1,  1, 1,  1, 1,  1, 2,  1, 2,  1, 1,  1, 1,  1, 1 }
															  },
									DEFAULT_PORTRAIT_SIZES	= {
																{ 2, 2,  1, 1,  1, 1,  1, 1,  2, 1,  2, 1,  1, 1,  1, 1,  1, 1,  1, 1 },
																{ 1, 1,  2, 1,  2, 2,  1, 1,  1, 1,  1, 1,  2, 1,  1, 1,  1, 1,  1, 1 },
																{ 1, 1,  2, 2,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1,  2, 1,  2, 1,  1, 1 }
															  },
											SAMSUNG_PORTRAIT_SIZES	= {
																{ 2, 2,  1, 1,  1, 1,  3, 1,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1 }
															  },
											SAVED_PORTRAIT_SIZES = { DEFAULT_PORTRAIT_SIZES[0] };

		/**
		 * Returns true when a request was started or queued. Premium users are treated as having
		 * no adverts, which clears any advert shown. Child activities do nothing and return false.
		 */
		public boolean				setupAdvert(int resourceId, ArrayList<Advert> adverts, ArrayList<Tag> tags, boolean autorefresh)
			{
				boolean prepared = false;
				
				if (isPremium()) adverts = null;
				
				if (!isChild())
				{
					m_resourceId		= resourceId;
					m_autorefresh		= autorefresh;
					m_keywords			= tags;
					
					// While a request is in flight the new list is only queued: an older queued
					// list is reported as aborted and replaced, and the running view is dropped
					// when its callback arrives.
					if (m_running != null)
					{
						if (m_pending != null && m_pending.size() > 0)
						{
							Log.w("[AD] Pending advert aborted!");
							Stats.onAdvertRequest(m_pending.get(0), false, "Abort", 0);
						}
						
						Log.d("[AD] Pending advert request...");
						m_pending = adverts == null ? new ArrayList<Advert>() : adverts;
						
						prepared = true;
					}
					else
					{
						// An empty list removes the current advert; an offline request is only
						// reported to Stats and leaves the current advert in place.
						if (adverts == null || adverts.size() == 0)
						clearAdvert();
						else
						if (!NetworkUtils.isConnected())
						{
							Log.d("[AD] Offline advert request!");
							Stats.onAdvertRequest(adverts.get(0), false, "Offline", 0);
						}
						else
						{
							// Starts at the first advert with the current time, so the reported
							// time covers every fallback attempt.
							setupAdvert(resourceId, adverts, tags != null ? getKeywords(tags) : null, 0, System.currentTimeMillis());
							prepared = true;
						}
					}
				}
				
				return prepared;
			}
			
		/**
		 * Requests adverts[ofs]; on failure the listener moves on to ofs + 1 with the same start
		 * time. Views are attached hidden and shown only on success.
		 */
		private void				setupAdvert(final int resourceId, final ArrayList<Advert> adverts, final ArrayList<String> keywords, final int ofs, final long start)
			{
				AdvertListener listener = new AdvertListener()
					{
						public void	onSuccess(final AdvertView adview)
						{
							// A callback from a view that is no longer m_running is stale, so the
							// view is detached and reported as destroyed.
							if (m_running != adview)
							{
								adview.detach();
								onAdvertDestroyed(adview);
							}
							else
							if (m_pending != null)
							{
								adview.detach();
								onAdvertAborted(adview);
							}
							else
							{
								// The old advert is removed only now, so it stays on screen until
								// its replacement has loaded.
								clearAdvert();
								
								adview.setVisibility(View.VISIBLE);
								
								m_adview	= adview;
								m_adverts	= adverts;
								
								onAdvertLoaded(adview, getRequestTime(start));
							}
						}
						
						public void	onFailure(final AdvertView adview)
						{
							if (m_running != adview)
							{
								adview.detach();
								onAdvertDestroyed(adview);
							}
							else
							if (m_pending != null)
							{
								adview.detach();
								onAdvertAborted(adview);
							}
							else
							if (ofs + 1 < adverts.size())
							{
								adview.detach();
								
								Log.w("[AD] Advert " + (adview.isTimeout() ? "timeout!" : "KO (" + adview.getRequestTime() + "ms)"));
								
								setupAdvert(resourceId, adverts, keywords, ofs + 1, start);
							}
							else
							{
								// Every advert failed: the old advert is cleared as well, and
								// m_adverts keeps the list for a later autorefresh.
								clearAdvert();
								adview.detach();
								
								m_adview	= null;
								m_adverts	= adverts;
								
								onAdvertFailed(adview, getRequestTime(start));
							}
						}
					};
				
				final Advert advert = adverts.get(ofs);
				// m_running is set before the request is posted; the listener and the posted
				// runnable both compare against it.
				final AdvertView adview = m_running = AdvertView.createAdvertView(this, advert.id, Advert.getType(advert.type));
				
								adview.setBackgroundColor(isBlack() ? Color.BLACK : Color.WHITE);
								adview.setKeywords(keywords);
								adview.setListener(listener);
								adview.setVisibility(View.GONE);
								adview.setTag(advert);
				
				// When the container is missing, the view stays detached but the request still
				// goes out.
				ViewGroup parent = (ViewGroup) findViewById(resourceId);
				
				if (parent != null)
				adview.attach(parent);
				
				// Deferred through post; the check skips the request when another setupAdvert has
				// replaced m_running in between.
				post
				(
					new Runnable()
					{
						public void run()
						{
							if (m_running == adview)
							{
								Log.d("[AD] Requesting advert " + (ofs + 1) + "/" + adverts.size() + " (" + m_running.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
								Stats.onAdvertRequest(advert, false, null, 0);
								m_running.request(advert.info1, advert.info2);
							}
						}
					}
				);
			}
			
		public Advert				getAdvert()
			{
				// The Advert is stored as the view's tag.
				return m_adview != null ? (Advert) m_adview.getTag() : null;
			}
			
		private void				pauseAdvert()
			{
				if (m_adview != null)
				m_adview.pause();
			}
			
		private void				clearAdvert()
			{
				if (m_adview != null)
				{
					m_adview.detach();
					
					m_adview = null;
					m_adverts = null;
				}
			}
			
		private int					getRequestTime(long start)
			{
				// Milliseconds elapsed since start, cast to int.
				return (int) (System.currentTimeMillis() - start);
			}
			
		/**
		 * Overrides must call super, because it clears m_running; otherwise later setupAdvert
		 * calls keep queuing and onResume never refreshes.
		 */
		protected void				onAdvertLoaded(AdvertView adview, int time)
			{
				Log.d("[AD] Advert OK (" + adview.getRequestTime() + "ms) -> " + time + "ms");
				
				Advert advert = (Advert) adview.getTag();
					   Stats.onAdvertRequest(advert, true, adview.getName(), time);
				
				m_running = null;
			}
			
		/**
		 * Replays the queued list with the stored resource id, tags and autorefresh flag; an empty
		 * queued list ends in clearAdvert.
		 */
		protected void				onAdvertAborted(AdvertView adview)
			{
				Log.w("[AD] Advert aborted!");
				Stats.onAdvertRequest((Advert) adview.getTag(), false, "Abort", 0);
				
				m_running = null;
				
				ArrayList<Advert> adverts = m_pending;
								  m_pending	= null;
					setupAdvert(m_resourceId, adverts, m_keywords, m_autorefresh);
			}
			
		protected void				onAdvertFailed(AdvertView adview, int time)
			{
				// Reports a timeout or a plain failure to Stats and frees m_running.
				Log.w("[AD] Advert " + (adview.isTimeout() ? "timeout!" : "KO (" + adview.getRequestTime() + "ms)") + " -> " + time + "ms");
				
				Advert advert = (Advert) adview.getTag();
					   Stats.onAdvertRequest(advert, false, adview.isTimeout() ? "Timeout" : "Failure", time);
					   
				m_running = null;
			}
			
		protected void				onAdvertDestroyed(AdvertView adview)
			{
				Log.w("[AD] Advert already aborted...");
				m_running = null;
			}
			
		@Override
	protected void				onCreate(Bundle state)
			{
				super.onCreate(state);
				Stats.onCreateActivity(this);
			}
	
		@Override
	protected void				onStart()
			{
				super.onStart();
				// Tells Stats whether this start follows a restart.
				Stats.onStartActivity(this, m_restart);
			}
	
		@Override
	protected void				onStop()
			{
				super.onStop();
				Stats.onStopActivity(this);
			}
	
		@Override
	protected void				onPause()
			{
				// Pauses the shown advert and stops any speech before the platform pause runs.
				pauseAdvert();
				stopSpeak();
				
				super.onPause();
				// HomeActivity reports its home tab itself.
				if (!(this instanceof HomeActivity)) Stats.onPauseActivity(this);
			}
	
		/**
		 * Subclasses override this instead of onResume() and must call super, which sets m_called.
		 * On a restart with autorefresh and no request in flight, the last advert list is
		 * requested again.
		 */
		protected void				onResume(boolean restart)
			{
				super.onResume();
				if (!(this instanceof HomeActivity)) Stats.onResumeActivity(this);
				
				if (restart && m_autorefresh && m_running == null)
				setupAdvert(m_resourceId, m_adverts, m_keywords, m_autorefresh);
				
				WizardActivity.setRequired(this, false);
					m_called = true;
			}
			
		@Override
	protected void				onDestroy()
			{
				// Passing null adverts queues an empty list when a request runs, and otherwise
				// clears the shown advert. A running view is then detached and aborted, which
				// replays the empty queue into clearAdvert.
				setupAdvert(m_resourceId, null, null, false);
				if (m_running != null) { AdvertView adview = m_running; adview.detach(); onAdvertAborted(adview); }
					// Shuts down the speech engine and cancels any pending delayed task, such as a
					// read-news report.
					stopSpeak(true);
					_postDelayed(null, 0);
				
				super.onDestroy();
				// Cleared after the platform teardown so no cached views outlive the window.
				VIEWS_HOLDER.clear();
				Stats.onDestroyActivity(this);
			}

		/* Affiliation */
	
		public interface AffiliationListener
			{
				/**
				 * Receives true when the affiliation view finishes and false when it fails.
				 */
				void		onResult(boolean success);
			}
	
		public boolean			setupAffiliation(View view, int resourceId, ArrayList<Advert> adverts, News news)
			{
				return setupAffiliation(view, resourceId, adverts, news, null);
			}
			
		/**
		 * Returns whether the affiliation slot is used. The layout tag remembers which news it
		 * shows, so the same news with adverts present is not loaded again. Otherwise any previous
		 * view is detached and a new request starts.
		 */
		public boolean			setupAffiliation(View view, int resourceId, ArrayList<Advert> adverts, News news, AffiliationListener listener)
			{
				ViewGroup layout = (ViewGroup) view.findViewById(resourceId);
				boolean success;
				
				if (layout == null) success = false;
				else
				if (adverts != null && news.equals(layout.getTag())) success = true;
				else
				{
					AffiliationView.detach(layout);
					
					if (adverts != null)
					for (Advert advert : adverts)
					if (advert.id == 53) // This advert receives the news deep link, if any
					advert.info2 = DeepLinkActivity.isLink(this, news.shareLink) ? news.shareLink : null;
					
					// success only means a request was posted; the real outcome arrives later
					// through the listener.
					success = setupAffiliation(layout, adverts, listener);
					
					if (success)
					{
						layout.setTag(news);
						layout.setVisibility(View.VISIBLE);
					}
					else
					{
						layout.setTag(null);
						layout.setVisibility(View.GONE);
					}
				}
				
				return success;
			}
			
		private boolean			setupAffiliation(ViewGroup layout, ArrayList<Advert> adverts, final AffiliationListener listener)
			{
				// Uses only the first advert, with no fallback chain as in setupAdvert; returns
				// false for premium users, an empty list or no connection.
				if (isPremium()) adverts = null;
				
				if (adverts == null || adverts.size() == 0 || !NetworkUtils.isConnected()) return false;
				
				final Advert advert = adverts.get(0);
				final AffiliationView adview = AdvertView.createAffiliationView(this, advert.id, Advert.getType(advert.type));
				final long start = System.currentTimeMillis();
				
				adview.setListener
					(
						new com.solvarex.appygeek.advert.AffiliationListener()
						{
							public void	onSuccess(final AffiliationView adview)
							{
								// Success is only reported to Stats; the listener hears true from
								// onFinish and false from onFailure. A Preroll advert type also
								// resets VideoActivity's capping.
								int time = getRequestTime(start);
								
								Log.d("[AD] Affiliation OK (" + time + "ms)");
								Stats.onAdvertRequest(advert, true, adview.getName(), time);
								if (advert.type.equalsIgnoreCase("Preroll")) VideoActivity.resetCapping();
							}
						
							public void	onFailure(final AffiliationView adview)
							{
								int time = getRequestTime(start);
								
								Log.w("[AD] Affiliation KO (" + time + "ms)");
								Stats.onAdvertRequest(advert, false, "Failure", time);
								notifyResult(listener, false);
							}
							
							public void	onFinish(final AffiliationView adview)
							{
								notifyResult(listener, true);
							}
						}
					);
				
				adview.attach(layout);
				post
				(
					new Runnable()
					{
						public void run()
						{
							Log.d("[AD] Requesting affiliation (" + adview.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
							Stats.onAdvertRequest(advert, false, null, 0);
							adview.request(advert.info1, advert.info2);
						}
					}
				);
				
				return true;
			}
			
		private void			notifyResult(final AffiliationListener listener, final boolean success)
			{
				// The listener is called from a posted runnable rather than inside the view
				// callback; a null listener is ignored.
				if (listener != null) post(new Runnable()
				{
					public void run()
					{
						listener.onResult(success);
					}
				});
			}
	
		public void				prefetchNativeAds(ArrayList<Advert> adverts)
			{
				// Starts a fallback chain at the first advert unless the user is premium, the list
				// is empty or there is no connection.
				if (isPremium()) adverts = null;
				
				if (adverts != null && adverts.size() != 0 && NetworkUtils.isConnected())
				prefetchNativeAds(adverts, 0, System.currentTimeMillis());
			}
			
		public void				prefetchNativeAds(final ArrayList<Advert> adverts, final int ofs, final long start)
			{
				// Each loader prefetches as many ads as NativeAds.getPositions yields for a flow
				// of flow_size + 1 items; a failure moves to the next advert, and the last failure
				// is only logged.
				NativeAdListener listener = new NativeAdListener()
					{
						public void	onSuccess(NativeAdLoader loader, List<NativeAd> ads)
						{
							Log.d("[AD] Native ads OK (" + loader.getRequestTime() + "ms) -> " + getRequestTime(start) + "ms");
						}
						
						public void	onFailure(NativeAdLoader loader)
						{
							if (ofs + 1 < adverts.size())
							{
								Log.w("[AD] Native ads KO (" + loader.getRequestTime() + "ms)");
								prefetchNativeAds(adverts, ofs + 1, start);
							}
							else
							{
								Log.w("[AD] Native ads KO (" + loader.getRequestTime() + "ms) -> " + getRequestTime(start) + "ms");
							}
						}
					};
				
				Advert advert = adverts.get(ofs);
				NativeAdLoader loader = NativeAds.createNativeAdLoader(this, advert.id);
				int[] pos = NativeAds.getPositions(0, getResources().getInteger(R.integer.flow_size) + 1);
				
				Log.d("[AD] Prefetching native ads " + (ofs + 1) + "/" + adverts.size() + " (" + loader.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
				loader.prefetch(advert.info1, advert.info2, pos.length, listener);
			}
			
		public boolean			setupNativeAds(ArrayList<Item> items, ArrayList<Advert> adverts)
			{
				// Inserts native ad cards into items and returns true once a request was made.
				// Premium, no adverts, no connection or any sponsored news in the list returns
				// false.
				if (isPremium()) adverts = null;
				
				if (adverts == null || adverts.size() == 0) return false;
				if (!NetworkUtils.isConnected()) return false;
				
				for (Item item : items)
				if (item instanceof News && ((News) item).isSponsored())
				return false;
				
				// New positions start after the highest position already taken by a native ad card
				// in the list.
				int max = 0;
				
				for (Item item : items)
				if (item instanceof CardNativeAd)
				max = Math.max(((CardNativeAd) item).position + 1, max);
				
				long start = System.currentTimeMillis();
				Advert advert = null;
				int[] pos = NativeAds.getPositions(max, items.size());
				NativeAdLoader loader = null;
				List<NativeAd> ads = null;
				
				// Tries each advert's loader in turn and stops at the first non-empty result; when
				// all come back empty, ads ends as null.
				for (int ofs = 0; ofs < adverts.size(); ++ofs)
				{
					advert = adverts.get(ofs);
					loader = NativeAds.createNativeAdLoader(this, advert.id);
					
					Log.d("[AD] Requesting native ads " + (ofs + 1) + "/" + adverts.size() + " (" + loader.getName() + " info1=" + advert.info1 + " info2=" + advert.info2 + ")");
					ads = loader.request(advert.info1, advert.info2, pos.length);
					
					if (ads.size() > 0)
					{
						Log.d("[AD] Native ads OK -> " + ads.size() + " ads");
						break;
					}
					else
					if (ofs + 1 < adverts.size())
					{
						Log.w("[AD] Native ads KO");
						continue;
					}
					else
					{
						Log.w("[AD] Native ads KO");
						ads = null;
						break;
					}
				}
				
				final Advert _advert = advert;
					final int[] _pos = pos;
					final NativeAdLoader _loader = loader;
					final List<NativeAd> _ads = ads;
					final long _start = start;
					
					// Stats are posted once per requested position: position i + 1 is reported
					// with the loader name when an ad filled it, and as Failure otherwise.
					post
					(
						new Runnable()
						{
							public void run()
							{
								for (int i = 0; i < _pos.length; i++)
								Stats.onAdvertRequest(_advert, i + 1, _ads != null, _ads != null && i < _ads.size() ? _loader.getName() : "Failure", getRequestTime(_start));
							}
						}
					);
				
				// Cards go in at pos[i] − 1, and each insert shifts the later items. For positions
				// 5 and 12 in 10 items, the first card goes at index 4; the list grows to 11,
				// index 11 is past the end, and the loop stops.
				if (ads != null)
				for (int i = 0; i < ads.size(); ++i)
				{
					CardNativeAd card = new CardNativeAd(ads.get(i));
								 card.position = pos[i] - 1;
					if		 (card.position > items.size() - 1)
					break;
					else	 items.add(card.position, card);
				}
				
				// A prefetch chain starts after every attempt, whether or not any ads were
				// inserted.
				prefetchNativeAds(adverts, 0, System.currentTimeMillis());
				
				return true;
			}
			
		/* Navigation */
		
		public void				setNdefPushMessage(Uri uri)
			{
				NfcManager.setNdefPushMessage(this, uri);
			}
			
		public Uri			getUri(Tag tag, News news)
			{
				return DeepLinkActivity.getUri(this, tag, news, "beam");
			}
			
		/* Dialogs */
		
		@Override
	public void				showDialog(Dialog dlg)
			{
				// List dialogs get the theme's list selector and no dividers before they are
				// shown.
				ListView listView = dlg instanceof AlertDialog ? ((AlertDialog) dlg).getListView() : null;
				if (listView != null)
				{
					listView.setSelector(ResourcesUtils.getDrawable(this, android.R.attr.listSelector));
					listView.setDivider(null);
				}
			
				super.showDialog(dlg);
				
				// After showing, the custom panel's parent has its minimum height set to 0, so a
				// short custom view is not padded out.
				ViewGroup custom = (ViewGroup) dlg.findViewById(android.R.id.custom);
				if (custom != null)
				((ViewGroup) custom.getParent()).setMinimumHeight(0);
			}
			
		public void				showDialog(Dialog dlg, String name) // For stats
			{
				Stats.onOpenDialog(name, false);
				showDialog(dlg);
			}
		
		public void				openBrowser(String url) // For InternalBrowser
			{
				openBrowser(this, url, null);
			}
		
		public static void		openBrowser(Context context, String url, String redirect) // For InternalBrowser
			{
				// A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. With a
				// redirect, the browser is started for a result, which casts context to Activity,
				// so a caller passing a redirect must pass an activity. A null url is passed on as
				// is.
				Intent intent = new Intent(context, InternalBrowser.class);
				
				if (!(context instanceof android.app.Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
								intent.putExtra("browser.intent.extra.URL", url != null ? url.trim() : url);
								intent.putExtra("browser.intent.extra.REDIRECT", redirect);
								
				if (redirect != null)
								((Activity) context).startActivityForResult(intent, 0);
				else context.startActivity(intent);
			}
			
		public void				showWebView(final String title, String url, String name)
			{
				// The dialog shows the loading text until onPageFinished sets the real title; the
				// negative button only closes it.
				final WebView webview = new WebView(this);
										  webview.setBackgroundColor(Color.WHITE);
										  if (Config.API_LEVEL >= 16) webview.setScrollBarSize(dip(4));
										  
				final AlertDialog dlg =	  new AlertDialog.Builder(this)
											.setTitle(getString(R.string.loading))
											.setView(webview)
											.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int which) {}
												})
											.create();
										  webview.setWebViewClient
											(
												new DefaultWebViewClient(false)
												{
								  					@Override
									  		public void onPageFinished(WebView view, String url)
								  					{
								  						dlg.setTitle(title);
								  						
								  						super.onPageFinished(view, url);
								  					}
								  				}
								  			);
			  				showDialog(dlg, name);
			  				
			  				webview.loadUrl(url);
			}
			
		/* Moods */
		
		public void				showMoods(News news)
			{
				// Anchors the dialog on the rate view of the slider's current page, so R.id.slider
				// must be in the layout.
				final ViewSlider pager	= (ViewSlider) findViewById(R.id.slider);
				final View		anchor	= pager.getCurrentView().findViewById(R.id.rate);
				
				Stats.onOpenDialog("moods", false);
				new MoodsDialog(this).show(news, anchor);
			}
			
		public void				onMoodsChanged()
			{
				onFontSizeChanged();
			}
			
		/* Comments */
		
		public void				showComments(final News news, final Runnable next)
			{
				// When offline, only a network error toast is shown.
				if (!NetworkUtils.isConnected())
				makeToast(NetworkError.getLocalizedMessage(3));
				else
				{
					Tag tag = Tag.makeTag(this, -1018, null, 0, null);
					
					// Query parameters are appended to the configured facebook_comments URL; text
					// values are encoded with Uri.encode, while numeric ids and the timestamp are
					// appended as they are.
					String url = API.getUrl("facebook_comments");
					
									url+= "?version=" + API.getApiVersion();
									url+= "&package_id=" + API.getPackageId();
									url+= "&region_id=" + API.getRegionId();
									url+= "&article_id=" + news.id;
									url+= "&provider_id=" + news.provId;
									url+= "&provider_name=" + Uri.encode(news.provName);
									url+= "&title=" + Uri.encode(news.title);
									url+= "&timestamp=" + news.pubDate;
									url+= "&deeplink_title=" + Uri.encode(getString(R.string.comments_link).toUpperCase());
									url+= "&deeplink_url=" + Uri.encode(DeepLinkActivity.getLink(this, tag, null, "comments"));
				
					FbCommentsBox dlg = new FbCommentsBox(this, url);
					dlg.setApplicationId(API.getString("facebook"));
					dlg.setUrl(news.shareLink);
					dlg.setWidth(isTablet() ? 500 : 300);
					dlg.setNumPosts(10);
					dlg.setMobile(!isTablet());
					dlg.setOnDismissListener
						(
							new DialogInterface.OnDismissListener()
							{
								// On dismiss the comment counts are fetched again, and a count
								// higher than before opening is reported as a comment; next runs
								// after that fetch, not at dismiss.
								public void onDismiss(DialogInterface dialog)
								{
									final int _nbComments = news.nbComments;
									ArrayList<News> flow = new ArrayList<News>() {{ add(news); }};
									
									API.getComments(BaseActivity.this, flow, new Runnable()
									{
										public void run()
										{
											if (news.nbComments > _nbComments)
											Stats.onCommentNews(news);
													
											next.run();
										}
									});
								}
							}
						);
						
					Stats.onOpenDialog("comments", false);
					dlg.show();
				}
			}
			
		public void				updateComments(Iterable<News> flow, Runnable next)
			{
				// Fetches only news without loaded comments whose share link DeepLinkActivity
				// accepts; when comments are off or no news qualifies, nothing is fetched and next
				// is not run.
				if (canComment())
				{
					ArrayList<News> tmp = new ArrayList<News>();
					
					for (News news : flow)
					if (news != null && news.comments == null && canComment(news))
					tmp.add(news);
					
					if (tmp.size() > 0) API.getComments(this, tmp, next);
				}
			}
			
		public boolean			canComment()
			{
				return !API.getUrl("facebook_comments").equals("http://");
			}
		
		public boolean			canComment(News news)
			{
				return canComment() && DeepLinkActivity.isLink(this, news.shareLink);
			}
		
	/* Options menu */
	
		@Override
	public final boolean		onCreateOptionsMenu(Menu menu)
		{
			// Before creation finishes the menu is not built; onPostCreate asks for a new one
			// instead.
			if (!isCreated()) m_invalidateOptionsMenuNeeded = true;
			else
			{
				m_menu = menu;
			
				onCreateActionItems(menu);
				
				// Tinting the overflow button is posted, so it runs after the current menu
				// creation.
				post
				(
					new Runnable()
					{
						public void run()
						{
							setOverflowIconColor(m_color);
						}
					}
				);
			}
			
			return true;
		}
		
		@Override
	public final boolean		onPrepareOptionsMenu(Menu menu)
		{
			if (!isCreated()) m_invalidateOptionsMenuNeeded = true;
			else
			{
				// The menu is rebuilt from ITEMS on every prepare, so the _setActionBar* methods
				// only change ITEMS and invalidate. Preparing the menu also closes the drawer.
				menu.clear();
				
				onCreateActionItems(menu);
				onCreateMenuItems(menu);
				
				closeNavigationDrawer();
			}
			
			return true;
		}
		
		@Override
	protected void				onPostCreate(Bundle state)
		{
			if (m_invalidateOptionsMenuNeeded)
			supportInvalidateOptionsMenu();
			
			super.onPostCreate(state);
		}
		
		@Override
	public final boolean		onOptionsItemSelected(MenuItem item)
		{
			// Menu items go to the same onClick(int) hook as action bar buttons; unhandled ids
			// reach the platform handler.
			if (onClick(item.getItemId())) return true;
			else
			return super.onOptionsItemSelected(item);
		}
		
	/* Speech */
	
	private boolean 		m_speaking = false;
	/**
	 * Created on first use by startSpeak(String, Locale), and released only by stopSpeak(true) in
	 * onDestroy.
	 */
	private TextToSpeech 	m_tts = null;
	/**
	 * Controller buttons: previous and next move the slider one page, stop ends the speech.
	 */
	private View.OnClickListener
							MEDIA_LISTENER = new View.OnClickListener()
								{
									public void onClick(View view)
									{
					
										switch (view.getId())
										{
											case R.id.previous:
											case R.id.next: 	startSpeak(view.getId() == R.id.next); break;
											case R.id.stop: 	stopSpeak(); break;
										}
									}
								};
		
	/* Telephony */
	
	private TelephonyManager 				m_manager  = null;
	/**
	 * Call-state listener registered while speaking on API 23 and above; removed by
	 * stopSpeak(boolean).
	 */
	private PhoneStateListener 				m_listener = null;
		
	/* Speak */
		
	private void 			startSpeak(final String text, final Locale locale)
		{
			// With no engine yet, one is created and this method runs again from onInit with the
			// same text, so the first call only initializes.
			if (m_tts != null)
			{
				// Stops the current speech and drops the call listener before the new text is
				// queued.
				stopSpeak(false);
		
				// A locale the engine rejects, signalled by a negative result, ends here with a
				// toast and nothing is spoken.
				if (!locale.equals(m_tts.getLanguage()))
				{
					int result = m_tts.setLanguage(locale);
					if (result < 0)
					{
						makeToast("Language not supported");
						return;
					}
				}
				
				// The platform limit is used from API 18, 4000 characters before that; longer
				// paragraphs are cut to MAX_LENGTH − 1 characters.
				int MAX_LENGTH = Config.API_LEVEL >= 18 ? TextToSpeech.getMaxSpeechInputLength() : 4000;
		
				// Text is split on blank lines; the first paragraph flushes the queue and the rest
				// are appended. Only the last paragraph gets an utterance id, so onDone marks the
				// end of the whole text, which moves to the next page.
				String[] paragraphs = text.split("\n\n");
				for (int i = 0; i < paragraphs.length; ++i)
				{
					String paragraph = paragraphs[i];
					HashMap<String, String> params = new HashMap<>();
						if (i == paragraphs.length - 1)
						params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "dummy");
				
						if (paragraph.length() > MAX_LENGTH) paragraph = paragraph.substring(0, MAX_LENGTH - 1);
						int result = m_tts.speak(paragraph, (i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD), params);
						// A failed speak call ends the loop; paragraphs already queued still play.
						if (result != TextToSpeech.SUCCESS) { makeToast("Unknown error"); break; }
				}
				
				// From API 23, any call state other than idle stops the speech; the manager is
				// kept for reuse and a new listener is registered on each start.
				if (Config.API_LEVEL >= 23)
				{
					if (m_manager == null) m_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					
					m_listener = new PhoneStateListener()
					{
						public void onCallStateChanged(int state, String incomingNumber)
						{
							if (state != TelephonyManager.CALL_STATE_IDLE) stopSpeak();
						}
					};
					
					m_manager.listen(m_listener, PhoneStateListener.LISTEN_CALL_STATE);
				}
				
				// The screen is kept on while speaking; stopSpeak(boolean) turns this off again.
				setKeepScreenOn(true);
		
			}
			else
			{
				final String _text = text;
				final Locale _locale = locale;
		
		
				m_tts = new TextToSpeech(this, new TextToSpeech.OnInitListener()
				{
					public void onInit(int status)
					{
						if (status != TextToSpeech.SUCCESS) makeToast("Could not initialize speach engine");
						else startSpeak(_text, _locale);
					}
				});
				
				m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
				{
					public void onStart(String id) {}
					public void onDone(String id)
					{
						// The page change is moved onto the UI thread with runOnUiThread.
						BaseActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								startSpeak(true);
							}
						});
					}
		
					public void onError(String id) {}
				});
			}
		}
	
	private void 			stopSpeak(boolean shutdown)
		{
			// Stops playback and removes the call listener; with shutdown true it also releases
			// the engine and drops the manager.
			if (m_tts != null)
			{
				m_tts.stop();
				
				if (shutdown)
				{
					m_tts.shutdown();
					m_tts = null;
				}
			}
			
			if (m_manager != null)
			{
				if (m_listener != null)
				{
					m_manager.listen(m_listener, PhoneStateListener.LISTEN_NONE);
					m_listener = null;
				}
				
				if (shutdown)
				m_manager = null;
			}
			
			setKeepScreenOn(false);
		}
	
	public void 			startSpeak(News news, Tag tag)
		{
			// Speaks the title followed by the description with HTML stripped, in the locale
			// API.getLocale picks for the tag and news, switches the speak button to its stop icon
			// and shows the controller. A null news stops the speech.
			if (news != null)
			{
				startSpeak(news.title + "\n\n" + Html.stripHtml(news.desc), API.getLocale(tag, news));
			
				setActionBarButton(R.id.speak, R.string.options_speak, R.drawable.ic_btn_speak_stop);
				showController();
			
				m_speaking = true;
			
			} else stopSpeak();
		}
	
	private void 			startSpeak(boolean next)
		{
			// Moves the slider one page forward or back and stops at either end: at index 4 of 5
			// views, next finds no page and stops the speech.
			ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
			int currentIndex = slider.getCurrentViewIndex();
			
				if (next)
				{
					if (currentIndex < slider.getViewCount() - 1) ++currentIndex;
					else currentIndex = -1;
				}
				else
				{
					if (currentIndex > 0) --currentIndex;
					else currentIndex= -1;
				}
				
			if (currentIndex >= 0) slider.setCurrentView(currentIndex, true);
			else stopSpeak();
		}
	
	public void 			stopSpeak()
		{
			// Does nothing unless speaking; otherwise stops without releasing the engine, restores
			// the play icon and hides the controller.
			if (m_speaking)
			{
				stopSpeak(false);
		
				setActionBarButton(R.id.speak, R.string.options_speak, R.drawable.ic_btn_speak_play);
				hideController();
		
				m_speaking = false;
			}
		}
	
	public boolean			isSpeaking() { return m_speaking; }
		
	/* Controller */
		
	private void 			showController()
		{
			// The controller is inflated once, at child index 2 of decor_content, and reused after
			// that; its height animates to the action bar height.
			View controller = findViewById(R.id.media_controller);
		
			if (controller == null)
			{
				ViewGroup decor = (ViewGroup) findViewById(R.id.decor_content);
				controller = getLayoutInflater().inflate(R.layout.media_controller, decor, false);
				decor.addView(controller, 2);
				(controller.findViewById(R.id.previous)).setOnClickListener(MEDIA_LISTENER);
				(controller.findViewById(R.id.stop)).setOnClickListener(MEDIA_LISTENER);
				(controller.findViewById(R.id.next)).setOnClickListener(MEDIA_LISTENER);
			}
		
			setViewHeight(controller, getActionBarHeight());
		}
	
	private void 			hideController()
		{
			// The controller shrinks to height 0 instead of being removed, so showController can
			// reuse it.
			View controller = findViewById(R.id.media_controller);
		
			if (controller != null)
			{
				setViewHeight(controller, 0);
			}
		}
	
	private void 			setViewHeight(final View view, int height)
		{
			// Animates the layout height from the current height over 300 ms; nothing happens when
			// it is already at the target.
			if (view.getHeight() != height)
			{
				ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
					animator.setDuration(300);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							public void onAnimationUpdate(ValueAnimator animator)
							{
								ViewGroup.LayoutParams lp = view.getLayoutParams();
									lp.height = (Integer) animator.getAnimatedValue();
									
								view.setLayoutParams(lp);
							}
						});
					animator.start();
			}
		}

	/* Realtime */
	
	public interface		TagsObserver
		{
			/**
			 * Callbacks for favorite tags; onTagsReset follows a forced resetFavorites, which
			 * rewrites positions and sizes.
			 */
			void	onTagAdded(Tag tag);
			void	onTagUpdated(Tag tag);
			void	onTagRemoved(Tag tag);
			void	onTagsReset();
		}
	
	/* Favorites */
	
	void 					resetFavorites(boolean force)
		{
			// Works on the favorites plus fake tags, adding saved news only when it holds items.
			// When forced, positions and sizes are reset for every tag; otherwise only tags
			// missing them are set.
			ArrayList<Tag> tags = getFavorites(true);
			
			Tag tag = getFakeFavorite(-1002);
			if (isFakeFavorite(tag)) tags.add(tag);
			
			setDefaultPositions(tags, force);
			setDefaultSizes(tags, force);
			
			// Fake tags are stored one by one, while the real favorites are saved in one posted
			// write.
			for (Tag _tag : tags)
			if (_tag.isFake())
			Database.saveFakeFavorite(this, _tag);
			
			Database_saveFavorites(this, getFavorites(), false);
			
			if (force) notifyTagsReset();
		}
	
	private void			setDefaultPositions(ArrayList<Tag> tags, boolean force)
		{
			// Marks tags for default placement with position -1, then sorts by
			// Tag.ORDER_BY_POSITION.
			int i = 0;
			
			for (Tag tag : tags)
			if (force || tag.position == -1)
			{
				tag.position = -1;
				++i;
			}
			
			Collections.sort(tags, new Tag.ORDER_BY_POSITION(this));
		}
			
	private void			setDefaultSizes(ArrayList<Tag> tags, boolean force)
		{
			// Swaps row 0 of the shared portrait table on every call; SAVED_PORTRAIT_SIZES holds
			// the original row, so it comes back when isRainbow() is false.
			DEFAULT_PORTRAIT_SIZES[0] = isRainbow() ? SAMSUNG_PORTRAIT_SIZES[0] : SAVED_PORTRAIT_SIZES[0];
		
			int[][] DEFAULT_SIZES = isLandscape() ? DEFAULT_LANDSCAPE_SIZES : DEFAULT_PORTRAIT_SIZES;
		
			// N is the number of tiles per page: 20 values per row give 10 width, height pairs.
			int N = DEFAULT_SIZES[0].length / 2;
			int i = 0;
			
			for (Tag tag : tags)
			if (force || tag.width == -1 || tag.height == -1)
			{
				// Page 0 uses row 0 and later pages cycle through rows 1 and 2. With 3 rows, i 25
				// is page 2, giving (2 − 1) % 2 + 1 = 2, and i 35 is page 3, giving 1. For page 0,
				// Java's −1 % 2 is −1, so the page stays 0.
				int page = i / N;
					page = (page - 1) % (DEFAULT_SIZES.length - 1) + 1;
				int index = i % N;
				
				// Tablets store plain sizes from the table for the current orientation.
				if (isTablet())
				{
					tag.width	= DEFAULT_SIZES[page][index * 2 + 0];
					tag.height	= DEFAULT_SIZES[page][index * 2 + 1];
				}
				else
				{ // Portrait size in the high 16 bits, landscape size in the low 16 bits
					// The low half comes from the landscape row with width and height swapped. For
					// the first tile, portrait 2, 2 and landscape 2, 2 give width 2 << 16 | 2 =
					// 131074.
					tag.width	= DEFAULT_PORTRAIT_SIZES[page][index * 2 + 0]	 << 16 | DEFAULT_LANDSCAPE_SIZES[page][index * 2 + 1];
					tag.height	= DEFAULT_PORTRAIT_SIZES[page][index * 2 + 1]	 << 16 | DEFAULT_LANDSCAPE_SIZES[page][index * 2 + 0];
				}
				
				++i;
			}
		}
		
	/**
	 * Turns updateScanTag on or off; set through setUpdateScanTag.
	 */
	private boolean			m_update = true;
	/**
	 * A request for a subscription notification on the next posted favorites save; SAVE_FAVORITES
	 * clears it.
	 */
	private boolean			m_notify = false;
		
	public void				setUpdateScanTag(boolean update)
		{
			m_update = update;
		}
	
			public void		updateScanTag()
				{
					// Rebuilds fake tag -1001 from every aggregable favorite: counts are summed,
					// flows merged without duplicates, and topIdx and lastIdx keep the value with
					// the largest magnitude, sign included, so −5 against 3 keeps −5.
					if (m_update)
					{
						Tag scan = getFakeFavorite(-1001);
							scan.count			= 0;
							scan.newCount		= 0;
							scan.flow			= new ArrayList<News>();
							scan.topIdx			= 0;
							scan.lastIdx		= 0;
						
						for (Tag tag : getFavorites())
						if (tag.isAggregable())
						{
							scan.count += tag.count;
							scan.newCount += tag.newCount;
							
							for (News news : tag.flow) if (!scan.flow.contains(news))
							scan.flow.add(news);
							
							scan.topIdx = Math.abs(tag.topIdx) > Math.abs(scan.topIdx) ? tag.topIdx : scan.topIdx;
							scan.lastIdx = Math.abs(tag.lastIdx) > Math.abs(scan.lastIdx) ? tag.lastIdx : scan.lastIdx;
						}
						
						// Sorted with News.ORDER_BY_DATE and then passed through Tag.getFlow with
						// 3.
						Collections.sort(scan.flow, News.ORDER_BY_DATE);
						scan.flow = Tag.getFlow(scan.flow, 3);
					}
				}
		
	/**
	 * Static cache of fake tags by id, so every screen shares one instance per id; cleared when
	 * the default locale changes.
	 */
	private static final SparseArray<Tag> m_tags = new SparseArray<>();
	/**
	 * Default locale in effect when the fake-tag cache was last cleared.
	 */
	private static Locale LOCALE = null;
		
	private Tag				loadFakeFavorite(int tagId)
		{
			return Database.loadFakeFavorite(this, tagId);
		}
			
	private void			saveFakeFavorite(Tag tag)
		{
			Database.saveFakeFavorite(this, tag);
		}
	
	private void			setFakeFavorite(int tagId, boolean enabled)
		{
			Database.setFakeFavorite(this, tagId, enabled);
		}
	
	private boolean			isFakeFavorite(int tagId)
		{
			return Database.isFakeFavorite(this, tagId);
		}
	
	public static void		clearFakeFavorites()
		{
			m_tags.clear();
		}
		
	public  ArrayList<Tag>	getFakeFavorites()
		{
			// Each call reloads the fake favorites from the database. For ids already cached,
			// Tag.updateTag receives the cached tag and the fresh copy, and its result goes into
			// the list.
			if (!Locale.getDefault().equals(LOCALE))
			{
				clearFakeFavorites();
				LOCALE = Locale.getDefault();
			}
			
			ArrayList<Tag> favorites = Database.loadFakeFavorites(this);
			
			int i = 0;
			
			for (Tag tag : favorites)
			{
				Tag old = m_tags.get(tag.id);
				
				if (old == null)
				m_tags.put(tag.id, tag);
				else tag = Tag.updateTag(old, tag);
				
				favorites.set(i++, tag);
			}
		
			return favorites;
		}
		
	public Tag				getFakeFavorite(int tagId)
		{
			// Same merge for a single id. The saved-news tag (-1002) gets its count and flow
			// recomputed from the saved news on every call.
			Tag tag = loadFakeFavorite(tagId);
			
			Tag old = m_tags.get(tag.id);
			if (old == null)
			m_tags.put(tag.id, tag);
			else tag = Tag.updateTag(old, tag);
			
			if (tagId == -1002)
			{
				tag.count			= getSavedNews().size();
				tag.flow			= Tag.getFlow(getSavedNews(), 3);
			}
			
			return tag;
		}
	
	public boolean			isFakeFavorite(Tag tag)
		{
			// Saved news counts as a favorite only while something is saved; other fake tags use
			// their database flag.
			return tag.isFake() && (tag.id == -1002 ? getSavedNews().size() > 0 : isFakeFavorite(tag.id));
		}
		
	public boolean			addFakeFavorite(Tag tag)
		{
			// Non-fake tags return false and nothing happens; a fake tag is flagged, cached,
			// stored, announced to observers and sent to the API.
			boolean adding = tag.isFake();
			
			if (adding)
			{
				setFakeFavorite(tag.id, true);
				m_tags.put(tag.id, tag);
				saveFakeFavorite(tag);
				
				notifyTagAdded(tag);
				API.addTag(this, tag);
			}
			
			return adding;
		}
		
	public boolean			updateFakeFavorite(Tag tag)
		{
			// Merges through Tag.updateTag(tag, old), caches and stores the result, and notifies
			// observers with the merged tag.
			boolean updating = tag.isFake();
			
			if (updating)
			{
				Tag old = getFakeFavorite(tag.id);
				Tag updatedTag = Tag.updateTag(tag, old);
				m_tags.put(updatedTag.id, updatedTag);
				saveFakeFavorite(updatedTag);
				
				notifyTagUpdated(updatedTag);
			}
			
			return updating;
		}
		
	public boolean			removeFakeFavorite(Tag tag)
		{
			// Only the enabled flag is cleared; the cached and stored tag remain.
			boolean removing = tag.isFake();
			
			if (removing)
			{
				setFakeFavorite(tag.id, false);
				
				notifyTagRemoved(tag);
				API.removeTag(this, tag);
			}
			
			return removing;
		}
		
	private void			Database_saveFavorites(Context context, ArrayList<Tag> favorites, boolean notify)
		{ // Coalesces saves into one posted task
		
			// The list argument is ignored, because SAVE_FAVORITES saves getFavorites() when it
			// runs. A notify request stays set even if later calls pass false.
			if (notify) m_notify = true;
		
			// Removing before posting keeps at most one save queued, so several changes made in
			// one pass are written once.
			removeCallbacks(SAVE_FAVORITES);
			post(SAVE_FAVORITES);
		}
	
	private void			Database_saveFilter(Context context, ArrayList<Provider> filter)
		{
			// Coalesced the same way as favorites; the posted SAVE_FILTER saves getFilter().
			removeCallbacks(SAVE_FILTER);
			post(SAVE_FILTER);
		}
		
	private void			Database_saveNews(Context context, final ArrayList<News> savedNews, boolean notify)
		{
			// Writes the given list from a background task; with notify,
			// Blinkfeed.onSubscriptionChanged also runs at once on the calling thread.
			new SimpleAsyncTask()
			{
				protected void doInBackground() throws Exception
				{
					Database.saveNews(BaseActivity.this, savedNews);
				}
			}.execute();
			
			if (notify)
			Blinkfeed.onSubscriptionChanged(this, false);
		}
		
	public static void		clearFavorites(Context context)
		{
			// Static reset: drops the fake-tag and favorites caches and stores null, so the next
			// getFavorites loads again.
			clearFakeFavorites();
			
								m_favorites = null;
			Database.saveFavorites(context, null);
		}
			
	public ArrayList<Tag>	getFavorites()
		{
			// m_favorites must be assigned before resetFavorites, which calls getFavorites again
			// and would otherwise recurse.
			if (m_favorites == null)
			{
				m_favorites = Database.loadFavorites(this);
				resetFavorites(false);
			}
			return m_favorites;
		}
		
	public ArrayList<Tag>	getFavorites(boolean includeFakeTags)
		{
			ArrayList<Tag> favorites;
			
			// With fake tags, the fake list comes first and the real favorites are appended to it.
			if (!includeFakeTags)		favorites = getFavorites();
			else { favorites = getFakeFavorites(); favorites.addAll(getFavorites()); }
			
			return favorites;
		}
	
	public Tag				getFavorite(int tagId)
		{
			// Real ids are searched one by one and null is returned when absent; fake ids go
			// through getFakeFavorite.
			if (!Tag.isFake(tagId))
			{
				for (Tag tag : getFavorites()) if (tag.id == tagId)
				return tag;
				
				return null;
			}
			else
			return getFakeFavorite(tagId);
		}
	
	public boolean			isFavorite(Tag tag)
		{
			return tag.isFake() ? isFakeFavorite(tag) : getFavorites().contains(tag);
		}
		
	public boolean			addFavorite(Tag tag)
		{
			// A real tag is added only when the list holds no equal tag; adding also notifies
			// observers, tells the API and queues a save with notification.
			boolean adding = tag.isFake() ? addFakeFavorite(tag) : getFavorites().indexOf(tag) == -1;
			
			if (adding)
			if (!tag.isFake())
			{
				m_favorites.add(tag);
				
				notifyTagAdded(tag);
				API.addTag(this, tag);
				Database_saveFavorites(this, m_favorites, true);
			}
			
			return adding;
		}
		
	public boolean			updateFavorite(Tag tag)
		{
			// A real tag is merged into the stored one and replaced in place; its save asks for no
			// subscription notification.
			boolean updating = tag.isFake() ? updateFakeFavorite(tag) : false;
			
			if (!tag.isFake())
			{
				int idx = getFavorites().indexOf(tag);
				updating = idx != -1;
				if (updating)
				{
					Tag old = m_favorites.get(idx);
					Tag updatedTag = Tag.updateTag(tag, old);
					m_favorites.set(idx, updatedTag);
					
					notifyTagUpdated(updatedTag);
					Database_saveFavorites(this, m_favorites, false);
				}
			}
			
			return updating;
		}
		
	public boolean			removeFavorite(Tag tag)
		{
			// For a real tag, observers and the API get the instance removed from the list, not
			// the argument.
			boolean removing = tag.isFake() ? removeFakeFavorite(tag) : true;
			
			if (!tag.isFake())
			{
				int idx = getFavorites().indexOf(tag);
					removing = idx != -1;
				if (removing)
				{
					Tag removedTag = m_favorites.remove(idx);
					
					notifyTagRemoved(removedTag);
					API.removeTag(this, removedTag);
					Database_saveFavorites(this, m_favorites, true);
				}
			}
			
			return removing;
		}
		
	public void				toggleFavorite(final Tag tag, final Runnable next)
		{
			toggleFavorite(tag, next, true);
		}
		
	public void				toggleFavorite(final Tag tag, final Runnable next, boolean confirm)
		{
			// Adding happens at once. Removing asks for confirmation first, and the confirmed
			// action calls back with confirm false; next runs only when the change is made.
			if (!isFavorite(tag))
			{
				addFavorite(tag);
				Stats.onAddFavorite(tag);
				makeToast(getString(R.string.favorite_added));
				
				next.run();
			}
			else
			if (confirm)
			{
				showConfirmationMessage
				(
					getString(R.string.ask_remove_favorite),
					new Runnable()
					{
						public void run()
						{
							toggleFavorite(tag, next, false);
						}
					}
				);
			}
			else
			{
				removeFavorite(tag);
				Stats.onRemoveFavorite(tag);
				makeToast(getString(R.string.favorite_removed));
				
				next.run();
			}
		}
	
		/**
		 * Posted save of the favorites; it reads the current list when it runs and sends a
		 * subscription notification only if one was requested.
		 */
		private final Runnable SAVE_FAVORITES = new Runnable()
		{
			public void run()
			{
				Database.saveFavorites(BaseActivity.this, getFavorites());
				
				if (m_notify)
				{
					Blinkfeed.onSubscriptionChanged(BaseActivity.this, false);
					m_notify = false;
				}
			}
		};
		/**
		 * Shared by every activity instance; null until the first getFavorites call.
		 */
		private static ArrayList<Tag> m_favorites = null;
		
	/* News */
	
	public static void		clearSavedNews(Context context)
		{
			m_savedNews	= null;
			Database.saveNews(context, null);
		}
			
	public ArrayList<News>	getSavedNews()
		{
			// Loaded on first use and shared; callers get the live list.
			if (m_savedNews == null)
			m_savedNews = Database.loadNews(this);
			
			return m_savedNews;
		}
			
	public ArrayList<Tag> 	getSavedNewsTags()
		{
			// Distinct tags across all saved news, sorted by Tag.ORDER_BY_WEIGHT.
			ArrayList<Tag> tags = new ArrayList<Tag>();
			
			for (News news : getSavedNews())
			for (Tag tag : news.tags)
			if (!tags.contains(tag))
			tags.add(tag);
			
			Collections.sort(tags, Tag.ORDER_BY_WEIGHT);
			
			return tags;
		}
		
	public boolean			isSavedNews(News news)
		{
			return getSavedNews().contains(news);
		}
		
	public boolean			saveNews(News news)
		{
			// Stores a clone with its social data reset (rates, comments, shares, activities), so
			// the saved copy does not carry live counters, and keeps the list sorted by date. The
			// first saved item announces the saved-news tag as added and later ones as updated.
			// Returns true when the news was added.
			boolean first = false;
			int idx = getSavedNews().indexOf(news);
			if (idx == -1)
			{
				news = (News) ParcelableUtils.clone(news);
			
				news.editoType	= 0;
				news.activities.clear();
				news.nbRates	= 0;
				news.rates		= new int[16];
				news.nbComments	= -1;
				news.comments	= null;
				news.nbShares	= 0;
			
				m_savedNews.add(news);
				Collections.sort(m_savedNews, News.ORDER_BY_DATE);
				
				notifyNewsSaved(news);
				first = m_savedNews.size() == 1;
				
				Tag tag = getFakeFavorite(-1002);
				if (first)	notifyTagAdded(tag);
				else		notifyTagUpdated(tag);
				
				Database_saveNews(this, m_savedNews, true);
				
				first = true;
			}
			
			return first;
		}
		
	public boolean			deleteNews(News news)
		{
			// Returns true when the news was in the list; removing the last item announces the
			// saved-news tag as removed.
			boolean last = false;
			int idx = getSavedNews().indexOf(news);
			if (idx != -1)
			{
				m_savedNews.remove(idx);
				
				notifyNewsDeleted(news);
				last = m_savedNews.size() == 0;
				
				Tag tag = getFakeFavorite(-1002);
				if (last)	notifyTagRemoved(tag);
				else		notifyTagUpdated(tag);
				
				Database_saveNews(this, m_savedNews, true);
				
				last = true;
			}
			
			return last;
		}
	
	public void				deleteAllNews()
		{
			// Unlike saveNews and deleteNews, this writes on the calling thread and does not
			// notify the news observers.
			getSavedNews().clear();
			
			Tag tag = getFakeFavorite(-1002);
			notifyTagRemoved(tag);
			
			Database.saveNews(this, m_savedNews);
		}
		
	public void				toggleSavedNews(final News news, final Runnable next)
		{
			// Toggles by membership; the deletion toast is shown before the list changes.
			if (!isSavedNews(news))
			{
				saveNews(news);
				Stats.onSaveNews(news);
				makeToast(getString(R.string.news_saved));
				
				next.run();
			}
			else
			{
				Stats.onDeleteNews(news);
				makeToast(getString(R.string.news_deleted));
				deleteNews(news);
				
				next.run();
			}
		}
			
		private static ArrayList<News> m_savedNews = null;
		
	/* Accounts */
	
	public boolean	isFollowing(Account account)
		{
			// Returns false when no account is signed in.
			Account me = AccountManager.getAccount(this);
			return me == null ? false : me.follow(account);
		}
		
	public boolean	addFollowing(Account account)
		{
			// Updates both id arrays locally, sends the follow to the API and stores the changed
			// account; returns false when not signed in or already following.
			boolean adding;
			
			Account me = AccountManager.getAccount(this);
			if (me == null || me.follow(account)) adding = false;
			else
			{
				me.followings	= ArrayUtils.add (me.followings,		account.id);
				account.followers	= ArrayUtils.add (account.followers,me.id);
				API.addFollowing(this, account);
				AccountManager.setAccount(this, me);
				
				adding = true;
			}
			return adding;
		}
		
	public boolean	removeFollowing(Account account)
		{
			boolean removing;
			
			Account me = AccountManager.getAccount(this);
			if (me == null || !me.follow(account)) removing = false;
			else
			{
				me.followings	= ArrayUtils.remove(me.followings,	  account.id);
				account.followers	= ArrayUtils.remove(account.followers,me.id);
				API.removeFollowing(this, account);
				AccountManager.setAccount(this, me);
				
				removing = true;
			}
			return removing;
		}
		
	public void		toggleFollowing(final Account account, final Runnable next)
		{
			// When offline, only a network toast is shown. When not signed in, sign-in runs first
			// and then this toggle is retried. A private account is asked to open account settings
			// instead of following. Unfollowing always asks for confirmation.
			if (!NetworkUtils.isConnected())
			makeToast(NetworkError.getLocalizedMessage(3));
			else
			if (!isFollowing(account))
			{
				Account me = AccountManager.getAccount(this);
				
				if (me == null)
				{
					withAccount
					(
						new Runnable()
						{
							public void run()
							{
								toggleFollowing(account, next);
							}
						}
					);
				}
				else
				if (me.isPrivate())
				{
					showConfirmationMessage
					(
						getString(R.string.ask_add_following),
						new Runnable()
						{
							public void run()
							{
								startActivity(AccountActivity.Dialog.class, Integer.valueOf(2));
							}
						}
					);
				}
				else
				{
					addFollowing(account);
					Stats.onAddFollowing(account);
					
					makeToast(getString(R.string.following_added));
					
					next.run();
				}
			}
			else
			{
				showConfirmationMessage
				(
					getString(R.string.ask_remove_following),
					new Runnable()
					{
						public void run()
						{
							removeFollowing(account);
							Stats.onRemoveFollowing(account);
							
							makeToast(getString(R.string.following_removed));
							
							next.run();
						}
					}
				);
			}
		}
	
	public void		withAccount(final Runnable task)
		{
			// Runs the task at once when connected; otherwise starts a connection and runs the
			// task once it succeeds. Cancel and disconnect drop the task, and errors are logged
			// and shown.
			if (AccountManager.isConnected(this)) task.run();
			else
			{
				new ConnectionManager(this, new ConnectionManager.Listener()
				{
					public void onUpdate(boolean created) {}
					public void onConnect(Account account, boolean created)
					{
						task.run();
					}
					
					public void onDisconnect() {}
					public void onError(Throwable error)
					{
						Log.e(error);
						makeToast(Log.getThrowableString(error));
					}
					
					public void onCancel() {}
					
				}).connect(null, true);
			}
		}
			
	private void	_postDelayed(Runnable task, long delay)
		{ // Only the last posted task is kept pending
		
			// Cancelling before posting means a new task replaces the pending one. readNews relies
			// on this, so a news item is reported only when no other delayed task arrives within 3
			// seconds. Passing null only cancels.
			if (m_lastMessage != null)
			{
				m_handler.removeCallbacks(m_lastMessage);
				m_lastMessage = null;
			}
			
			if (task != null)
			{
				m_handler.postDelayed(task, delay);
				m_lastMessage = task;
			}
		}
			
		/**
		 * Handler bound to the looper of the thread that creates the activity; used only by
		 * _postDelayed.
		 */
		private final Handler m_handler = new Handler();
		private Runnable	  m_lastMessage;
		
	/* News Flags */
	
	public static void		clearNewsFlags(Context context)
		{
			m_flags	= null;
			
			Database.saveNewsFlags(context, null, 0);
		}
			
	private SparseIntArray	getNewsFlags()
		{
			// Static map from news id to flag bits, loaded on first use; ids not in it read as 0.
			if (m_flags == null)
			m_flags = Database.loadNewsFlags(this);
			
			return m_flags;
		}
			
	private int 			getNewsFlag(int newsId)
		{
			return getNewsFlags().get(newsId, 0);
		}
	
	private void 			setNewsFlag(int newsId, int flag)
		{
			// Updates memory at once and writes the whole map from a background task, passing 1000
			// to Database.saveNewsFlags.
			getNewsFlags().put(newsId, flag);
			
			new SimpleAsyncTask()
			{
				protected void doInBackground() throws Exception
				{
					Database.saveNewsFlags(BaseActivity.this, m_flags, 1000);
				}
			}.execute();
		}
	
	public void				readNews(final News news, final Tag tag)
		{ // Bit 0 of the flag marks the news as read
		
			// The flag is written only when the read bit was unset. The read report is delayed 3
			// seconds and is dropped if another delayed task replaces it first.
			int flag = getNewsFlag(news.id);
			
			if ((flag & 1) == 0)
			{
				flag |= 1;
				setNewsFlag(news.id, flag);
			}
			
			_postDelayed
			(
				new Runnable()
				{
					public void run()
					{
						Stats.onReadNews(news, tag);
					}
				},
				3000
			);
		}
	
	public boolean			isReadNews(News news)
		{
			int flag = getNewsFlag(news.id);
			
			return (flag & 1) != 0;
		}
	
	public void				rateNews(News news, int rate)
		{ // Bits 2 to 5 of the flag hold the rate
		
			// rate must be at least 1, because it indexes rates[rate − 1], and saveNews allocates
			// 16 slots. For rate 3, bits 2 to 5 are cleared and 3 << 2 = 0x0C is set, which
			// getNewsRate reads back as 3.
			++news.nbRates;
			++news.rates[rate - 1];
			
			int flag = getNewsFlag(news.id);
				flag &= ~0x3C;
				flag |=  rate << 2;
			
			setNewsFlag(news.id, flag);
			
			notifyNewsUpdated(news);
			API.rateNews(this, news, rate);
		}
	
	public void				unrateNews(News news, int rate)
		{
			// Clears the stored rate bits; rate must be the value given earlier so the matching
			// counter goes down.
			--news.nbRates;
			--news.rates[rate - 1];
			
			int flag = getNewsFlag(news.id);
				flag &= ~0x3C;
			
			setNewsFlag(news.id, flag);
			
			notifyNewsUpdated(news);
			API.unrateNews(this, news, rate);
		}
			
	public int				getNewsRate(News news)
		{
			int flag = getNewsFlag(news.id);
			
			// Masks bits 2 to 5 and shifts them down; 0 means not rated.
			return (flag & 0x3C) >> 2;
		}
	
	public void				shareNews(News news)
		{
			// Only increases a local counter and notifies observers.
			news.nbShares ++;
			notifyNewsUpdated(news);
		}
	
	public void				recommendNews(News news, String comment)
		{
			// Adds a rec activity carrying the encoded comment at the head of the news activities,
			// replacing an equal one, then sends it from a background task; the news attached to
			// the activity is a clone.
			final String		params	= "a=" + news.id + "&c=" + Uri.encode(comment);
			final Activity_		activity= Activity_.makeActivity("rec", params);
								activity.account = AccountManager.getAccount(this);
								activity.news = (News) ParcelableUtils.clone(news);
								news.activities.remove(activity);
								news.activities.add(0, activity);
	
			notifyNewsUpdated(news);

			new SimpleAsyncTask()
			{
				protected void doInBackground() throws Exception
				{
					ArrayList<String> activities = new ArrayList<String>();
					activities.add(activity.toString());
					
					API.setActivities(BaseActivity.this, activities);
				}
			}.execute();
		}
		
	private static SparseIntArray m_flags = null;
		
	/* Filter */
	
	public static void		clearFilter(Context context)
		{
								m_filter = null;
			Database.saveFilter(context, null);
		}
			
	public ArrayList<Provider>getFilter()
		{
			// Shared provider list loaded on first use; each entry's filter flag tells whether
			// that provider is filtered.
			if (m_filter == null)
			m_filter = Database.loadFilter(this);
			
			return m_filter;
		}
		
	public Provider			getProvider(int provId, String provName)
		{
			// When no provider is stored, a new one is built from the id and name; it is not added
			// to the filter.
			for (Provider provider : getFilter()) if (provider.id == provId)
			{
				 return provider;
			}
			
			Provider provider = Provider.makeProvider(provId, provName);
			
			return provider;
		}
	
	public boolean			isFiltered(Provider provider)
		{
			// A provider not in the list counts as not filtered.
			int idx = getFilter().indexOf(provider);
			
			return idx == -1 ? false : m_filter.get(idx).filter;
		}
		
	public void				selectProvider(Provider provider)
		{
			// Any stored entry is removed and the given provider appended with filter false, so
			// the latest choice comes last; the save is coalesced.
			int idx = getFilter().indexOf(provider);
			if (idx != -1) m_filter.remove(idx);
			provider.filter = false;
			m_filter.add(provider);
			Database_saveFilter(this, m_filter);
		}
		
	public void				unselectProvider(Provider provider)
		{
			int idx = getFilter().indexOf(provider);
			if (idx != -1) m_filter.remove(idx);
			provider.filter = true;
			m_filter.add(provider);
			Database_saveFilter(this, m_filter);
		}
		
	public void				toggleProvider(final News news, final Runnable next)
		{
			// Popup anchored on the provider view of the current page. It offers favorite when the
			// news has a provider tag and filter when the provider allows it; removing a favorite
			// from here skips confirmation.
			final ViewSlider pager	= (ViewSlider) findViewById(R.id.slider);
			final View		anchor	= 	 pager.getCurrentView().findViewById(R.id.provider);
		
			Provider provider			= getProvider(news.provId, news.provName);
			final Tag tag				= news.getProviderTag();
			final PopupMenu popup		= new PopupMenu(this, anchor, Gravity.TOP | Gravity.LEFT, R.attr.popupMenuStyle, 0);
			Menu menu 					= popup.getMenu();
			
			if (tag != null)
			menu.add(Menu.NONE, R.id.favorite, 0, !isFavorite(tag) ? R.string.options_favorite : R.string.options_unfavorite);
			if (provider.isFilterable())
			menu.add(Menu.NONE, R.id.filter, 1, !isFiltered(provider) ? R.string.options_filter : R.string.options_unfilter);
			
			final Provider _provider = provider;
			
			popup.setOnMenuItemClickListener
				(
					new PopupMenu.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							switch (item.getItemId())
							{
								case R.id.favorite:	toggleFavorite(tag, next, false); break;
								case R.id.filter:	toggleProvider(_provider, next); break;
							}
							
							return true;
						}
					}
				);
	
			popup.show();
		}
		
		public void			toggleProvider(Provider provider, Runnable next)
		{
			// Flips the filter state, then sends the whole filter list to the API.
			if (isFiltered(provider))
			{
				selectProvider(provider);
				Stats.onSelectProvider(provider);
				makeToast(getString(R.string.provider_selected, provider.name));
				
				next.run();
			}
			else
			{
				unselectProvider(provider);
				Stats.onUnselectProvider(provider);
				makeToast(getString(R.string.provider_unselected, provider.name));
		
				next.run();
			}
			
			API.updateFilter(this, getFilter());
		}
	
		private final Runnable SAVE_FILTER = new Runnable()
		{
			public void run()
			{
				// Saves the current filter list, then reports a subscription change with true.
				Database.saveFilter(BaseActivity.this, getFilter());
				
				Blinkfeed.onSubscriptionChanged(BaseActivity.this, true);
			}
		};
		private static ArrayList<Provider> m_filter = null;
		
	/* Observers */
	
	private final static HashSet<TagsObserver> m_observers = new HashSet<TagsObserver>();
	
	public void				registerTagsObserver(TagsObserver observer)
		{
			// The observer sets are static, so an observer registered by one activity hears
			// changes made in any other; a registration lasts until the matching unregister call.
			m_observers.add(observer);
		}
	
	public void				unregisterTagsObserver(TagsObserver observer)
		{
			m_observers.remove(observer);
		}
	
	private void			notifyTagAdded(Tag tag)
		{	
			// Each tag change first rebuilds the aggregated -1001 tag, when updates are on, so
			// observers see current totals.
			updateScanTag();
		
			for (TagsObserver observer : m_observers)
			observer.onTagAdded(tag);
		}
		
	private void			notifyTagUpdated(Tag tag)
		{	
			updateScanTag();
		
			for (TagsObserver observer : m_observers)
			observer.onTagUpdated(tag);
		}
		
	private void			notifyTagRemoved(Tag tag)
		{	
			updateScanTag();
		
			for (TagsObserver observer : m_observers)
			observer.onTagRemoved(tag);
		}
		
	/**
	 * A reset does not rebuild the aggregated tag.
	 */
	private void			notifyTagsReset()
		{
			for (TagsObserver observer : m_observers)
			observer.onTagsReset();
		}
		
	/* News observers */
	
	private final static HashSet<NewsObserver> m_newsObservers = new HashSet<NewsObserver>();
	
	public interface		NewsObserver
		{
			/**
			 * Callbacks for saved news and for per-news changes such as rates, shares and
			 * recommendations.
			 */
			void	onNewsSaved(News news);
			void	onNewsDeleted(News news);
			void	onNewsUpdated(News news);
		}
	
	public void				registerNewsObserver(NewsObserver observer)
		{
			m_newsObservers.add(observer);
		}
	
	public void				unregisterNewsObserver(NewsObserver observer)
		{
			m_newsObservers.remove(observer);
		}
	
	private void			notifyNewsSaved(News news)
		{
			for (NewsObserver observer : m_newsObservers)
			observer.onNewsSaved(news);
		}
		
	private void			notifyNewsDeleted(News news)
		{
			for (NewsObserver observer : m_newsObservers)
			observer.onNewsDeleted(news);
		}
		
	private void			notifyNewsUpdated(News news)
		{
			for (NewsObserver observer : m_newsObservers)
			observer.onNewsUpdated(news);
		}
}
