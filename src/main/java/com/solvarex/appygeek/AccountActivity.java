/*
 * Runs one account screen in five modes: sign-up chooser, a user profile with tabbed lists,
 * account settings, a follow-people browser and a profile-completion checklist. The public
 * onCreate turns deep links and launch arguments into m_mode, m_account and m_index. onResume
 * re-reads the stored account, corrects the mode for the connection state and calls updateLayout,
 * which inflates a mode's layout once and afterwards only refreshes it. Each tab has a ViewSlider
 * page and ListView in m_lists, filled by ProfileTask or FollowTask through PopulatorAdapter
 * subclasses whose Populator objects choose a row layout per item.
 */
package com.solvarex.appygeek;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.net.HttpUtils;
import android.ext.net.NetworkUtils;
import android.ext.os.AsyncTask;
import android.ext.os.OnResultListener;
import android.ext.os.SimpleAsyncTask;
import android.ext.support.TintManager;
import android.ext.text.format.DateUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.view.WindowUtils;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.Button;
import android.ext.widget.DotsPageIndicator;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;
import android.ext.widget.ListView;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.accounts.CompletionManager;
import com.solvarex.appygeek.accounts.ConnectionManager;
import com.solvarex.appygeek.adapters.Utils;
import com.solvarex.appygeek.adapters.cards.CardSuggestedPeople;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Activity_;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Items;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.friends.FriendsManager;
import com.solvarex.appygeek.friends.FriendsProvider;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.ImagePicker;
import com.solvarex.appygeek.widget.ScrollHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is itself the tab, text, touch, item-click, editor, news and connection listener,
 * so each registration below passes this and the callbacks near the end of the class share its
 * fields.
 */
public class AccountActivity extends BaseActivity
                             implements SliderTabStrip.OnTabChangeListener,
                                        TextWatcher,
                                        View.OnTouchListener,
                                        AdapterView.OnItemClickListener,
                                        TextView.OnEditorActionListener,
                                        BaseActivity.NewsObserver,
                                        ConnectionManager.Listener {
    /**
     * Empty subclass, so the same screen can be started under a second activity class; the name
     * click in onClick uses it to open settings.
     */
    public static class Dialog extends AccountActivity { }

    /**
     * Values of m_mode. Each one selects a setup method in updateLayout; only MODE_PROFILE and
     * MODE_FOLLOW build tabs, lists and load tasks.
     */
    private static final int MODE_REGISTER  =  0;
    private static final int MODE_PROFILE   =  1;
    private static final int MODE_SETTINGS  =  2;
    private static final int MODE_FOLLOW    =  3;
    private static final int MODE_COMPLETE  =  4;

    /**
     * List index of the experts tab in follow mode, compared with FollowTask's index when deciding
     * to add the experts card.
     */
    private static final int TAG_EXPERTS    = 0;

    /**
     * Set only by the private onCreate. While a deep link waits for the session it stays null, and
     * onResume then does nothing.
     */
    private ConnectionManager m_connect;
    private FriendsManager    m_friends;
    private Account           m_account;
    /**
     * Stays -1 until the private onCreate picks a mode; the public onCreate and setContentView
     * test for -1 to detect the waiting deep-link state.
     */
    private int               m_mode    = -1;
    /**
     * Set when the user presses update, so onError can tell a failed update from other connection
     * errors and clear it afterwards.
     */
    private boolean           m_update  = false;
    /**
     * True while the search field replaces the title in follow mode; decides what the action
     * button and back press do.
     */
    private boolean           m_search  = false;
    /**
     * Query of the latest scheduled search; loadResults compares against it to drop results that
     * arrive for an older query.
     */
    private String            m_text;
    /**
     * List index of the shown tab, not its position in the tab strip: position = m_index -
     * m_offset.
     */
    private int               m_index;
    /**
     * 1 when follow mode hides the experts tab (server value no_experts is non-zero), else 0.
     * Example: with offset 1, tab strip position 0 is list index 1, top users.
     */
    private int               m_offset;
    /**
     * Mode whose layout is currently inflated; -1 before the first build, so the first
     * updateLayout never counts as a restart.
     */
    private int               m_current = -1;
    /**
     * Created on the first setupScroll call and shared by every list that gets a scroll listener.
     */
    private ScrollHandler     SCROLL_HANDLER = null;
    /**
     * One slot per list index (profile: activities, followers, followings, tags; follow: experts,
     * top users, suggested), filled by setupSlider. Slots below m_offset stay null.
     */
    private ListView[]        m_lists = new ListView[4];

    /**
     * Read from ViewConfiguration on the first touch; a SLOP of zero means they have not been read
     * yet.
     */
    private float SLOP = 0;
    private float MIN_VELOCITY = 0;
    private float MAX_VELOCITY = 0;
    /**
     * Both are created lazily by onTouch; the tracker is recycled and nulled at the end of every
     * gesture.
     */
    private Scroller         m_scroller = null;
    private VelocityTracker  m_tracker  = null;
    /**
     * Last finger position during a drag, then the last scroller position during a fling; every
     * delta is taken against these.
     */
    private float            m_x = 0;
    private float            m_y = 0;
    /**
     * True from the moment a vertical drag passes the slop until the following fling stops, or
     * until release when the release speed is too low to fling.
     */
    private boolean          m_drag = false;
    /**
     * Advances the fling one frame at a time. Each run reads the scroller's new position, sends
     * the change since the last frame to onScrollChanged, and reposts itself for the next
     * animation frame. When the scroller finishes it clears m_drag. Because m_drag stays true
     * during the fling, onScrollChanged still applies its list-first rule and its change test.
     * Once the activity is destroyed the loop stops without reposting.
     */
    private Runnable ANIMATE = new Runnable() {
        public void run() {
            if (!isDestroyed()) {
                if (!m_scroller.isFinished()) {
                    m_scroller.computeScrollOffset();
                    float x = m_scroller.getCurrX();
                    float y = m_scroller.getCurrY();
                    float dx = x - m_x;
                    float dy = y - m_y;
                    // Only dy moves the header; onScrollChanged takes dx but does not use it.
                    onScrollChanged(dx, dy);
                    m_x = x;
                    m_y = y;
                    ViewCompat.postOnAnimation(getWindow().getDecorView(), ANIMATE);
                } else {
                    m_drag = false;
                }
            }
        }
    };

    /**
     * Signed-in account, or null when no account is stored; isConnected and isMe both rest on it.
     */
    private Account ME;

    /**
     * Accounts invited during this screen's life; isInvited uses it to uncheck their invite box.
     */
    private ArrayList<Account> m_invites = new ArrayList<Account>();

    /**
     * With m_lastMessage this keeps at most one pending runnable; see _postDelayed.
     */
    private final Handler m_handler = new Handler();
    private Runnable m_lastMessage;

    /**
     * Without link data the launch arguments go straight to the private onCreate. A link first
     * rewrites args from its host and query, then defers the real setup until SplashActivity has
     * started a session.
     */
    @Override
    protected void onCreate(Bundle state, Object[] args) {
        ME = AccountManager.getAccount(this);

        /* Handle deep link */
        if (getIntent().getData() != null) {
            final String linkStr = getIntent().getData().toString();
            final Uri link = Uri.parse(linkStr);
            // The host chooses the screen. An unknown host, or a profile link without id, leaves
            // args exactly as launched.
            switch (link.getHost()) {
                case "account":
                    // An account link opens settings when signed in, otherwise registration.
                    args = new Object[] { isConnected() ? MODE_SETTINGS : MODE_REGISTER };
                    break;
                case "profile":
                    // With an id, a stub Account holding only the id opens that profile;
                    // updateAccount later replaces it with the full account.
                    String id   = HttpUtils.getQueryParameter(linkStr, "id", null);
                    int    profileTab = HttpUtils.getQueryParameter(linkStr, "tab", 0);
                    if (id != null)
                        args = new Object[] { new Account(id, "", ""), profileTab };
                    break;
                case "follow-people":
                    // Example: a follow-people link with tab=1 opens the top users list; with no
                    // tab parameter it opens list 0.
                    int followTab = HttpUtils.getQueryParameter(linkStr, "tab", 0);
                    args = new Object[] { MODE_FOLLOW, followTab };
                    break;
                case "complete-profile":
                    args = new Object[] { MODE_COMPLETE };
                    break;
            }
            // Copied into a final local so the runnable below can see the rewritten arguments.
            final Object[] launchArgs = args;
            // The runnable builds the screen (private onCreate, then onResume) once the session
            // exists; it may run later than this method.
            SplashActivity.startSession(this, new Runnable() {
                public void run() {
                    onCreate(launchArgs);
                    onResume(false);
                }
            }, getSource());

            // m_mode is still -1 only if the runnable has not run yet, so a small progress window
            // is shown until it does.
            if (m_mode == -1) {
                setContentView(R.layout.progress, dip(64), dip(64), false);
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
        } else {
            onCreate(args);
        }
    }

    /**
     * Turns launch arguments into the screen state: an Account first argument opens its profile,
     * and an optional second Integer selects the tab. Otherwise the first Integer is the mode
     * (default profile when signed in, else register) and the second is the tab. The tab is
     * clamped to m_offset so a hidden experts tab is never selected.
     */
    private void onCreate(final Object[] args) {
        if (args.length > 0 && args[0] instanceof Account) {
            m_account = (Account)args[0];
            m_mode = MODE_PROFILE;
            m_index = args.length > 1 ? (Integer)args[1] : 0;
        } else {
            m_account = ME;
            m_mode = args.length > 0 ? (Integer)args[0] : isConnected() ? MODE_PROFILE : MODE_REGISTER;
            m_index = args.length > 1 ? (Integer)args[1] : 0;
        }

        // Example: follow mode with no_experts set gives offset 1, so a requested tab 0 becomes 1.
        m_offset = m_mode == MODE_FOLLOW && API.getInt("no_experts") != 0 ? 1 : 0;
        if (m_index < m_offset)
            m_index = m_offset;

        // Settings resizes the window for the keyboard and starts with it hidden; every other mode
        // pans and leaves the keyboard state unspecified.
        getWindow().setSoftInputMode((m_mode == MODE_SETTINGS ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE :
                                                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) |
                                     (m_mode == MODE_SETTINGS ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN :
                                                                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED));

        // The dark theme is set before any layout is inflated; the setup methods may set a theme
        // again per mode.
        if (!isDialog() && isNightMode())
            setTheme(R.style.Theme_Black_NoActionBar);

        m_connect = new ConnectionManager(this, this);
        m_friends = new FriendsManager(this);

        // Follow mode refreshes friend lists from connected providers in the background before the
        // tabs load.
        if (m_mode == MODE_FOLLOW)
            updateFriends();

        // Paired with unregisterNewsObserver in onDestroy; onNewsUpdated then keeps the activities
        // list current.
        registerNewsObserver(this);
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);

        if (m_connect != null) {
            // Taken before ME is reloaded, so a sign-in or sign-out done elsewhere shows as a
            // change here.
            boolean wasConnected = isConnected();
            boolean wasMe = isMe();
            ME = AccountManager.getAccount(this);
            if (wasMe)
                m_account = ME;

            // A change of connection state empties every loaded flag, so each tab fetches again
            // with the new identity.
            if (isConnected() != wasConnected) {
                resetAllData();
            }

            // Keeps the mode consistent with ME: a register screen becomes the user's profile once
            // signed in, and self views drop back to register once signed out.
            switch (m_mode) {
                case MODE_REGISTER:
                    if (isConnected()) {
                        m_account = ME;
                        m_mode = MODE_PROFILE;
                    }
                    break;
                // Falls through into the settings check only for the user's own profile, so
                // another user's profile stays open after sign-out.
                case MODE_PROFILE:
                    if (!wasMe)
                        break;
                case MODE_SETTINGS:
                    // Exception: a non-connected account cannot open a settings
                    if (!isConnected()) {
                        m_account = null;
                        m_mode = MODE_REGISTER;
                    }
                    break;
            }

            // Nothing is reported while ConnectionManager is still connecting.
            if (!isConnecting()) {
                switch (m_mode) {
                    case MODE_PROFILE:
                        Stats.onOpenAccount("profile", m_account, m_index);
                        break;
                    case MODE_FOLLOW:
                        break; // reported when tab changed, see onTabChanged
                    case MODE_COMPLETE:
                        Stats.onOpenAccount("complete-profile", null, 0);
                        break;
                    default:
                        Stats.onOpenAccount("account", ME, 0);
                        break;
                }
            }

            // Only profiles fetch fresh account data on each resume; updateAccount rebuilds the
            // layout again when the data arrives.
            if (m_mode == MODE_PROFILE)
                updateAccount();
            updateLayout();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterNewsObserver(this);
        // Cancels any pending debounced search, so it cannot run after destruction.
        _postDelayed(null, 0);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateLayout();
    }

    /**
     * Fetches the shown account in the background: syncAccount for the user's own account,
     * getAccount for anyone else. The result replaces m_account and the layout is refreshed.
     * Results that arrive after the activity is destroyed are ignored.
     */
    private void updateAccount() {
        new AsyncTask<Account>(this) {
            @Override
            protected void doInBackground() throws Exception {
                publishProgress(isMe() ? API.syncAccount(AccountActivity.this, m_account) :
                                         API.getAccount(AccountActivity.this, m_account));
            }

            @Override
            protected void onProgressUpdate(Account account) {
                if (!AccountActivity.this.isDestroyed()) {
                    // For the user's own account, only the server-side fields listed here are
                    // copied into ME, which is then stored through AccountManager and reported as
                    // synced.
                    if (isMe()) {
                        ME.description = account.description;
                        ME.icon = account.icon;
                        ME.ranking = account.ranking;
                        ME.rank = account.rank;
                        ME.followings = account.followings;
                        ME.followers = account.followers;
                        ME.nbActivities = account.nbActivities;
                        AccountManager.setAccount(AccountActivity.this, ME);
                        Stats.onSyncAccount(account, false);
                    }

                    m_account = account;
                    // The tags tab lists m_account.tags, which a profile opened by id only gets here.
                    resetData(3);
                    updateLayout();
                }
            }
        }.execute();
    }

    private boolean isConnecting() {
        return m_connect.isConnecting();
    }

    /**
     * Signed in means an account is stored; isPrivate and isExpert are false when it is not.
     */
    private boolean isConnected() {
        return ME != null;
    }

    private boolean isMe() {
        return isMe(m_account);
    }

    /**
     * Compares ids, so the stub Account built from a profile link still counts as the user's own.
     * False when either account is null.
     */
    private boolean isMe(Account account) {
        return ME != null && account != null && ME.id.equals(account.id);
    }

    private boolean isExpert() {
        return ME != null && ME.isExpert();
    }

    private boolean isPrivate() {
        return ME != null && ME.isPrivate();
    }

    @Override
    public int getWindowWidth() {
        // Dialog windows use the dialog rectangle width, so the padding and image sizes computed
        // from this fit the dialog rather than the screen.
        return isDialog() ? getDialogRect().width() : super.getWindowWidth();
    }

    /**
     * The asserts state what onCreate and onResume guarantee for each mode. restart is true when
     * this mode's layout is already inflated; the setup methods then refresh views instead of
     * inflating again. A mode change, such as register to profile after sign-in, rebuilds
     * everything.
     */
    private void updateLayout() {
        assert ((m_mode != MODE_PROFILE) || (m_account != null));
        assert ((m_mode != MODE_REGISTER) || ((m_account == null) && (ME == null)));
        assert ((m_mode != MODE_SETTINGS) || ((m_account == ME) && (ME != null)));
        boolean restart = m_current == m_mode;
        switch (m_mode) {
            case MODE_REGISTER:
                setupRegister();
                break;
            case MODE_PROFILE:
                setupProfile(restart);
                break;
            case MODE_SETTINGS:
                setupSettings(restart);
                break;
            case MODE_FOLLOW:
                setupFollow(restart);
                break;
            case MODE_COMPLETE:
                setupComplete(restart);
                break;
        }
        m_current = m_mode;
    }

    @Override
    public void setContentView(int layoutResourceID, int windowWidth, int windowHeight, boolean windowOverlay) {
        int colorResourceID = !isBlack() ? R.color.title_status : R.color.title_status_inverse;
        setStatusBarColor(getResources().getColor(colorResourceID));
        if (isDialog()) {
            super.setContentView(layoutResourceID, windowWidth, windowHeight, m_mode == MODE_SETTINGS ? windowOverlay : false);
            // m_mode is -1 only for the deep-link progress layout, so action bar setup is skipped
            // for it. Settings in a dialog hides the bar; other dialog modes get a title and an Up
            // button.
            if (m_mode != -1)
                if (m_mode != MODE_SETTINGS) {
                    setActionBarTitle(getTitle().toString());
                    findViewById(R.id.home_as_up).setOnClickListener(this);
                } else {
                    findViewById(R.id.action_bar_).setVisibility(View.GONE);
                }
        } else {
            super.setContentView(layoutResourceID, windowWidth, windowHeight, windowOverlay);
            if (isChild())
                setActionBarHomeVisibility(false);
            // Every mode except register gets the overlay on API levels below 21. setupProfile,
            // setupFollow and onScrollChanged later move it with top margins.
            if (m_mode != MODE_REGISTER && API_LEVEL < 21) {
                WindowUtils.addContentOverlay(this, getActionBarHeight());
            }
        }
    }

    /**
     * On tablets outside dialogs, content is narrowed with equal side padding. Example: a 1000 px
     * landscape window keeps 60%, a 600 px margin, so the padding is (1000 - 600) / 2 = 200 px per
     * side.
     */
    private void updatePadding(View view) {
        if (!isDialog() && isTablet()) {
            int percent = isLandscape() ? 60 : 90;
            int margin = getWindowWidth() * percent / 100;
            int padding = (getWindowWidth() - margin) / 2;
            view.setPadding(padding, view.getPaddingTop(),
                            padding, view.getPaddingBottom());
        }
    }

    /**
     * Builds the sign-up screen: a page slider with dots, a background that pans with the slider,
     * the create and connect buttons and one button per other provider. Unlike the other setups it
     * has no restart branch and always inflates.
     */
    private void setupRegister() {
        if (!isDialog())
            setTheme(R.style.Theme_Black_NoActionBar);
        else
            setTheme(R.style.Theme_Black_Dialog);

        setTitle(getString(R.string.account_title, getAppName()));
        setContentView(R.layout.account_register);
        ((ViewGroup)findViewById(R.id.action_bar_)).setBackgroundDrawable(null);
        setActionBarButton(R.id.action, R.string.options_settings, R.drawable.ic_btn_settings);
        setActionBarButtonVisibility(R.id.action, isChild());

        final ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        slider.setPageIndicator((DotsPageIndicator)findViewById(R.id.dots));
        final View content = getContentView();
        // Replaces the centerCrop layer with the social.jpg resource when it can be loaded; any
        // failure keeps the layout's own drawable.
        try {
            ((LayerDrawable)content.getBackground()).setDrawableByLayerId(R.id.centerCrop, ResourcesUtils.getDrawable(this, "social.jpg"));
        } catch (Throwable e) { /* Default if not available */ }
        updateBackground(content.getBackground());
        final LayerDrawable layerDrawable = (LayerDrawable)content.getBackground();
        // The layout's background is expected to be a LayerDrawable whose first layer is a
        // CenterDrawable; the casts fail otherwise.
        final CenterDrawable background = (CenterDrawable)layerDrawable.getDrawable(0);
        slider.setOnScrollChangedListener(new ViewSlider.OnScrollChangedListener() {
            public void onScrollChanged(int position, float offset) {
                // Maps slider progress to 0..1. Example: 3 pages, halfway from page 1 to 2, gives
                // (1 + 0.5) / 2 = 0.75.
                float ofs = (position + offset) / (float)(slider.getViewCount() - 1);
                background.setCenter(ofs, 0);
            }
        });
        slider.notifyViewChanged();

        findViewById(R.id.create).setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);

        updateChooser();
    }

    /**
     * Adds one button per provider from ConnectionManager; each button carries its provider name
     * as tag, and one shared listener connects that provider.
     */
    private void updateChooser() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                String provider = (String)view.getTag();
                m_connect.connect(provider, true);
            }
        };
        ViewGroup chooser = (ViewGroup)findViewById(R.id.chooser);
        for (String provider : m_connect.getAvailableProviders()) {
            // MR is skipped here because the create and connect buttons already call connect with
            // MR.
            if (provider.equals("MR"))
                continue;
            View button = m_connect.getButton(provider);
            button.setOnClickListener(listener);
            button.setTag(provider);
            chooser.addView(button);
        }
    }

    /**
     * Sets the profile up. A restart only refreshes the title and header; a first build inflates
     * the layout, places the API < 21 overlay below the header and sets up the action bar buttons.
     */
    private void setupProfile(boolean restart) {
        if (!isNightMode())
            setTheme(R.style.Theme_AccountOrDialog);

        if (restart) {
            setActionBarTitle(m_account.name());
            updateProfile();
        } else {
            setTitle(m_account.name());
            setContentView(R.layout.account_profile, -3, -1, true);
            if (!isDialog() && API_LEVEL < 21) {
                View contentOverlay = WindowUtils.getContentOverlay(this);
                // The overlay starts below the full header height; onScrollChanged then moves it
                // as the header collapses.
                ViewUtils.setMargins(contentOverlay, 0, getHeight(findViewById(R.id.profile)), 0, 0);
            }
            setActionBarButton(R.id.action, R.string.options_settings, R.drawable.ic_btn_settings);
            setActionBarButtonVisibility(R.id.action, isChild());
            findViewById(R.id.overflow).setOnClickListener(this);
            // The overflow menu (like, report) only appears on other users' profiles.
            setActionBarButtonVisibility(R.id.overflow, !isMe());
            updateProfile();
        }
    }

    /**
     * Fills the profile header from m_account, then rebuilds the tabs. Own profiles get a
     * clickable name that opens settings; others have the compound drawable removed. The follow
     * button has three states: follow people for oneself, following, or follow.
     */
    private void updateProfile() {
        View profile = findViewById(R.id.profile);
        final ImageView_ icon = (ImageView_)profile.findViewById(R.id.icon);
        Utils.setImageBitmap(icon, m_account, dip(25), true);
        TextView name = (TextView)profile.findViewById(R.id.name);
        name.setText(m_account.name());
        if (isMe()) {
            TextViewUtils.setColorFilter(name, 2, name.getCurrentTextColor());
            name.setOnClickListener(this);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            name.setCompoundDrawablePadding(0);
        }
        TextView description = (TextView)profile.findViewById(R.id.description);
        description.setText(m_account.description);
        // Posted so it runs after the new description has been laid out. With m_drag false,
        // onScrollChanged always reapplies the translation, padding and alpha for the new header
        // height.
        post(new Runnable() {
            public void run() {
                onScrollChanged(0, 0); // Adjust height
            }
        });
        TextView ranking = (TextView)profile.findViewById(R.id.ranking);
        ranking.setText(m_account.ranking());
        TextViewUtils.setColorFilter(ranking, 2, ranking.getCurrentTextColor());
        // Ranking is hidden for private accounts or a ranking of zero or below.
        ranking.setVisibility(m_account.isPrivate() || m_account.ranking <= 0 ? View.GONE : View.VISIBLE);
        ranking.setOnClickListener(this);
        TextView rank = (TextView)profile.findViewById(R.id.rank);
        // The rank gets a " - " separator only when the ranking text is shown after it.
        rank.setText(m_account.rank() + (ranking.getVisibility() == View.VISIBLE ? " - " : ""));
        Button follow = (Button)profile.findViewById(R.id.follow);
        follow.setImageResource(isMe() ? R.drawable.ic_btn_follow_people :
                                isFollowing(m_account) ? R.drawable.ic_btn_following : R.drawable.ic_btn_follow);
        follow.setText(isMe() ? R.string.account_follow_people :
                       isFollowing(m_account) ? R.string.account_following : R.string.account_follow);
        follow.setTextColor(isMe() || !isFollowing(m_account) ? ResourcesUtils.getColor(this, R.attr.colorAccent) :
                                                                ResourcesUtils.getColorStateList(this, android.R.attr.textColorPrimary).getDefaultColor());
        follow.setOnClickListener(this);

        setupTabs();
    }

    /**
     * Settings is inflated once; a restart changes nothing, so fields the user is editing are
     * kept. Outside a dialog, update moves to the action bar, the inline update button is hidden
     * and disconnect shrinks to its content width.
     */
    private void setupSettings(boolean restart) {
        if (!restart) {
            setTitle(getString(R.string.account_title, getAppName()));
            setContentView(R.layout.account_settings);
            View view = findViewById(R.id.list);
            updatePadding(view);
            setupIcon(m_account.icon);
            m_connect.setup(getContentView());
            if (!isDialog()) {
                setActionBarButton(R.id.action, R.string.account_update, R.drawable.ic_btn_done);
                setActionBarButtonVisibility(R.id.action, true);
                findViewById(R.id.update).setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(R.id.disconnect).getLayoutParams();
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                lp.weight = 0;
            }
            findViewById(R.id.icon).setOnClickListener(this);
            findViewById(R.id.update).setOnClickListener(this);
            findViewById(R.id.disconnect).setOnClickListener(this);
        }
    }

    /**
     * Shows the account image at twice the view's radius on a grey background. The lighting filter
     * multiplies each channel by 0xC0/0xFF, about 75%, which dims the image.
     */
    private void setupIcon(String icon) {
        ImageView_ imageView = (ImageView_)findViewById(R.id.icon);
        imageView.setBackgroundColor(Color.argb(255, 128, 128, 128));
        int size = imageView.getRadius() * 2;
        ImageViewUtils.setImageBitmap(imageView, API.getImageUrl(this, icon, size, size, 18));
        imageView.setColorFilter(new LightingColorFilter(0xC0C0C0, 0x000000));
    }

    /**
     * Follow mode: a restart rebuilds the tabs in the existing layout; a first build inflates it
     * and sets the search button. Both paths close the search dropdown and reopen the keyboard if
     * the search field kept focus.
     */
    private void setupFollow(boolean restart) {
        if (restart) {
            setupTabs(); // setupTabs reloads the data and restores the tab bar state
            dismissDropDown();
            restoreSoftKeybord();
        } else {
            setTitle(getString(R.string.account_follow_title));
            setContentView(R.layout.account_follow, -3, -1, true);
            if (!isDialog() && API_LEVEL < 21) {
                View contentOverlay = WindowUtils.getContentOverlay(this);
                ViewUtils.setMargins(contentOverlay, 0, getActionBarHeight() + getTabsBarHeight(), 0, 0);
            }
            setActionBarButton(R.id.action, R.string.options_search_user, R.drawable.ic_btn_search);
            setActionBarButtonVisibility(R.id.action, true);
            setupTabs();
            dismissDropDown();
            restoreSoftKeybord();
        }
    }

    /**
     * The checklist reuses its layout on restart; setupCards refills the cards either way.
     */
    private void setupComplete(boolean restart) {
        if (restart) {
            setupCards();
        } else {
            setTitle(getString(R.string.account_complete_title));
            setContentView(R.layout.account_complete);
            setupCards();
        }
    }

    /**
     * Creates the card adapter once per list and then refills it: a progress card and five cards
     * with ids 0 to 4. Those ids index the card string and image arrays and pick the target in
     * CardCompletePopulator.onClick.
     */
    private void setupCards() {
        ListView list = (ListView)findViewById(R.id.list);
        View parent = (View)list.getParent();
        updatePadding(parent);
        CardAdapter adapter = (CardAdapter)list.getAdapter();
        if (adapter == null) {
            adapter = new CardAdapter(this);
            list.setAdapter(adapter);
            list.setOnItemClickListener(adapter);
        }

        adapter.clear();
        adapter.add(Card.PROGRESS);
        for (int i = 0; i < 5; i++)
            adapter.add(new Card(i));

        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the tab strip for the current mode, sizes the slider to match, selects the tab for
     * m_index and loads it if not yet loaded. Tabs are only ever dropped from the end, or from the
     * front through m_offset, so strip position i always stays list index m_offset + i. getAdapter
     * and both tasks rely on that mapping.
     */
    private void setupTabs() {
        final SliderTabStrip tabs = getTabsBar();
        tabs.setScrollable(true);
        updatePadding(tabs);
        tabs.removeAllTabs();
        if (m_mode == MODE_PROFILE) {
            if (m_offset == 0) tabs.addTextTab(getQuantityString(R.plurals.activities, m_account.nbActivities));
            // Followers and followings are hidden only on the user's own private profile; the tags
            // tab appears only for other users.
            if (!isMe() || !isPrivate()) {
                tabs.addTextTab(getQuantityString(R.plurals.followers, m_account.followers.length));
                tabs.addTextTab(getQuantityString(R.plurals.followings, m_account.followings.length));
            }
            if (!isMe()) tabs.addTextTab(getQuantityString(R.plurals.tags, m_account.tags.length));
        } else { // MODE_FOLLOW
            if (m_offset == 0) tabs.addTextTab(getString(R.string.tab_experts));
            tabs.addTextTab(getString(R.string.tab_top_users));
            tabs.addTextTab(getString(R.string.tab_suggested));
        }
        setupSlider(tabs);
        tabs.setOnTabChangeListener(this);
        // A tab that this screen does not show (from a link) opens the first one.
        if (m_index - m_offset >= tabs.getTabCount())
            m_index = m_offset;
        // Example: a link asking for tab 3 on the user's own profile, which has three tabs, falls
        // back to tab 0.
        tabs.setCurrentTab(m_index - m_offset);
        loadData(m_index);
    }

    /**
     * Called with a tab strip position; it syncs the slider, converts the position to a list index
     * and loads that list if needed. Follow mode reports each tab it opens.
     */
    public void onTabChanged(int index) {
        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        slider.setCurrentView(index, true);
        m_index = m_offset + index;
        loadData(m_index);

        if (m_mode == MODE_FOLLOW)
            Stats.onOpenAccount("follow-people", null, m_index);
    }

    private String getQuantityString(int id, int quantity) {
        return ResourcesUtils.getQuantityString(this, id, quantity);
    }

    /**
     * The shared ScrollHandler shows or hides the bottom bar as a list scrolls; other cases get no
     * listener.
     */
    private void setupScroll(Scrollable scrollable) {
        // Setup scroll only for children activities on phone
        if (isChild() && !isTablet()) {
            if (SCROLL_HANDLER == null) {
                SCROLL_HANDLER = new ScrollHandler(this) {
                    protected void onActionButtonVisibilityChanged(Scrollable scrollable, boolean visible) {
                        setBottomBarVisibility(visible);
                    }
                };
            }
            scrollable.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
                public void onScrollChanged(Scrollable scrollable, int scrollY) {
                    SCROLL_HANDLER.onScrollChanged(scrollable, scrollY, null, null);
                }
            });
        }
    }

    /**
     * Keeps exactly one slider page per tab, adding account_list pages or removing trailing ones.
     * Each page's list is registered in m_lists under its list index. An adapter is created only
     * for a list that has none, so rebuilt tabs keep their loaded rows and just refresh. The
     * slider and tab strip are linked both ways.
     */
    private void setupSlider(final SliderTabStrip tabs) {
        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        while (slider.getViewCount() < tabs.getTabCount())
            getLayoutInflater().inflate(R.layout.account_list, slider, true);
        while (slider.getViewCount() > tabs.getTabCount())
            slider.removeViewAt(slider.getViewCount() - 1);
        for (int i = 0; i < slider.getViewCount(); i++) {
            ListView list = (ListView)slider.getViewAt(i).findViewById(R.id.list);
            View parent = (View)list.getParent();
            updatePadding(parent);
            m_lists[m_offset + i] = list;
            BaseAdapter adapter = (BaseAdapter)list.getAdapter();
            if (adapter == null) {
                adapter = getAdapter(m_offset + i);
                list.setAdapter(adapter);
                list.setOnItemClickListener(adapter);
                // In profile mode a new list also gets the collapsing header: the slider's touches
                // drive onTouch, and onScrollChanged(0, 0) sets the first padding below the
                // header.
                if (m_mode == MODE_PROFILE) {
                    setupScroll(list);
                    slider.setOnTouchListener(this);
                    onScrollChanged(0, 0);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener() {
            public void onViewChanged(int position) {
                tabs.setCurrentTab(position);
            }
        });
        slider.setTabs(tabs);
    }

    /**
     * Chooses the adapter for a list index: profile uses activities, accounts for followers and
     * followings, and tags; every follow tab uses accounts. Any other index returns null.
     */
    private BaseAdapter getAdapter(int index) {
        if (m_mode == MODE_PROFILE)
            switch (index) {
                case 0: return new ActivityAdapter(this);
                case 1:
                case 2: return new AccountAdapter(this);
                case 3: return new TagAdapter(this);
            }
        else // MODE_FOLLOW
            switch (index) {
                case 0:
                case 1:
                case 2: return new AccountAdapter(this);
            }
        return null;
    }

    /**
     * Turns a vertical drag on the slider into header collapse and expand. A drag starts only when
     * vertical travel passes the slop while horizontal stays under it, so horizontal swipes still
     * page the slider. Returning the onScrollChanged result lets the slider handle the touch
     * whenever the header did not move. On release, a fast enough vertical speed starts a fling
     * that ANIMATE plays.
     */
    public boolean onTouch(View view, MotionEvent e) {
        if (SLOP == 0) {
            ViewConfiguration config = ViewConfiguration.get(this);
            SLOP = config.getScaledTouchSlop();
            MIN_VELOCITY = config.getScaledMinimumFlingVelocity();
            MAX_VELOCITY = config.getScaledMaximumFlingVelocity();
        }

        if (m_scroller == null)
            m_scroller = new Scroller(this);
        if (m_tracker == null)
            m_tracker = VelocityTracker.obtain();
        m_tracker.addMovement(e);

        float x = e.getX();
        float y = e.getY();
        boolean handled = false;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!m_scroller.isFinished())
                    m_scroller.abortAnimation();
                m_x = x;
                m_y = y;
                m_drag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - m_x;
                float dy = y - m_y;
                if (!m_drag) {
                    // Example: with a slop of 8 px, a move of dx 3, dy 12 starts the drag and
                    // resets the origin, so the header does not jump by the slop distance.
                    if (Math.abs(dx) < SLOP && Math.abs(dy) > SLOP) {
                        m_x = x;
                        m_y = y;
                        m_drag = true;
                    }
                } else {
                    handled = onScrollChanged(dx, dy);
                    m_x = x;
                    m_y = y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (m_drag) {
                    float velocity = 0;
                    // Velocity is in pixels per second (units of 1000 ms) and capped at the
                    // maximum fling speed; only flings faster than the minimum are started.
                    m_tracker.computeCurrentVelocity(1000, MAX_VELOCITY);
                    velocity = m_tracker.getYVelocity();
                    if (Math.abs(velocity) > MIN_VELOCITY) {
                        m_scroller.fling(0, (int)y, 0, (int)velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                        startAnimation();
                    } else {
                        m_drag = false;
                    }
                }
                // The tracker is recycled on every up or cancel, even without a drag, and a new
                // one is obtained on the next touch.
                m_tracker.recycle();
                m_tracker = null;
                break;
        }

        return handled;
    }

    /**
     * Runs the first frame at once; ANIMATE then reposts itself every frame.
     */
    private void startAnimation() {
        ANIMATE.run();
    }

    /**
     * Moves the profile header by dy between fully shown (0) and collapsed to maxHeight, then
     * shifts the slider padding and the API < 21 overlay to match and fades the action bar in as
     * the header collapses. During a drag it returns false when nothing moved, so the lists scroll
     * instead. Outside a drag it always reapplies, which is how the (0, 0) calls refresh the
     * layout.
     */
    private boolean onScrollChanged(float dx, float dy) {
        boolean changed = false;

        // Scroll up: must scroll up the lists first then the header
        if (m_drag && m_lists[m_index].getScrollOffset() > 0 && dy > 0)
            return changed;

        View profile = findViewById(R.id.profile);
        if (profile != null) {
            int profileHeight = getHeight(profile);
            int maxHeight = profileHeight - getActionBarHeight() - getTabsBarHeight();

            float oldHeight = -profile.getTranslationY();
            // Example: header 400, action bar 56, tabs 48 gives maxHeight 296. From a hidden
            // height of 100, a downward dy of 30 gives 70. The slider padding becomes 400 - 70 =
            // 330 and the alpha 70 / 296, about 0.24.
            float newHeight = Math.min(Math.max(0, oldHeight - dy), maxHeight);

            if (!m_drag || newHeight != oldHeight) {
                profile.setTranslationY(-newHeight);

                if (!isDialog() && API_LEVEL < 21) {
                    View contentOverlay = WindowUtils.getContentOverlay(this);
                    ViewUtils.setMargins(contentOverlay, 0, (int)(profileHeight - newHeight + 0.5f), 0, 0);
                }

                ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
                slider.setPadding(0, (int)(profileHeight - newHeight + 0.5f), 0, 0);

                float alpha = newHeight / maxHeight;
                setActionBarAlpha(alpha);

                changed = true;
            }
        }

        return changed;
    }

    /**
     * A view not laid out yet reports height 0, so it is measured against the window size as an
     * upper bound instead. A null view gives 0.
     */
    private int getHeight(View view) {
        int height = 0;
        if (view == null)
            height = 0;
        else if ((height = view.getHeight()) == 0) {
            int wspec = View.MeasureSpec.makeMeasureSpec(getWindowWidth(), View.MeasureSpec.AT_MOST);
            int hspec = View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST);
            view.measure(wspec, hspec);
            height = view.getMeasuredHeight();
        }
        return height;
    }

    /**
     * One flag per list index, set when a load task starts, so returning to a tab does not fetch
     * it again until resetData clears the flag.
     */
    private boolean[] m_loaded = new boolean[4];

    private void loadData(int index) {
        if (!m_loaded[index])
            loadData(index, false);
    }

    /**
     * Starts a ProfileTask or FollowTask for a list index on its slider page. With more set the
     * task appends the next page, and CardMorePopulator calls this directly, skipping the loaded
     * flag. The flag is set as soon as the task starts, not when it ends.
     */
    private void loadData(int index, boolean more) {
        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        View view = slider.getViewAt(index - m_offset);
        ListView lv = m_lists[index];
        BaseAdapter adapter = (BaseAdapter)lv.getAdapter();
        if (m_mode == MODE_PROFILE)
            new ProfileTask(this, view, adapter, index, more).execute();
        else // MODE_FOLLOW
            new FollowTask(this, view, adapter, index, more).execute();
        m_loaded[index] = true;
    }

    /**
     * Clears the loaded flag and loads again; loadData starts the task only after that flag is
     * cleared.
     */
    private void reloadData(int index) {
        resetData(index);
        loadData(index);
    }

    private void resetData(int index) {
        m_loaded[index] = false;
    }

    private void resetAllData() {
        for (int i = 0; i < 4; i++)
            resetData(i);
    }

    /**
     * After confirmation, the row is removed from the adapter first and the server call runs in
     * the background.
     */
    private void removeActivity(final BaseAdapter adapter, final Activity_ activity) {
        showConfirmationMessage(getString(R.string.ask_remove_activity), new Runnable() {
            public void run() {
                adapter.remove(activity);
                new SimpleAsyncTask() {
                    @Override
                    protected void doInBackground() throws Exception {
                        API.removeActivity(AccountActivity.this, activity);
                    }
                }.execute();
            }
        });
    }

    private void showComments(News news, final BaseAdapter adapter) {
        showComments(news, new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Items.filter takes only the relevant entries from the loaded activities before
     * updateComments; the adapter refreshes when the comments are updated.
     */
    private void updateComments(ArrayList activities, final BaseAdapter adapter) {
        updateComments(Items.filter(activities), new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private ProgressDialog m_progress;

    /**
     * m_progress holds at most one dialog; a second showProgress while one is open does nothing,
     * and hideProgress clears it.
     */
    private void showProgress() {
        if (m_progress == null) {
            m_progress = makeProgress(getString(R.string.loading));
            m_progress.show();
        }
    }

    private void hideProgress() {
        if (m_progress != null) {
            m_progress.dismiss();
            m_progress = null;
        }
    }

    /**
     * Connects a friends provider from the invite card and uploads its friends behind a progress
     * dialog. Success and failure each show a toast and then end in onCancel, the shared cleanup.
     */
    private void sendFriends(final FriendsProvider friendsProvider) {
        showProgress();
        m_friends.sendFriends(friendsProvider, new FriendsManager.SendFriendsListener() {
            public void onSuccess() {
                makeToast(getString(R.string.account_invite_success));
                onCancel();
            }

            public void onFailure(Throwable e) {
                Log.e(e);
                makeToast(getString(R.string.account_invite_error));
                onCancel();
            }

            // If no account was stored, ME is read again and every list reset. The suggested tab
            // (list index 2) always reloads with the new friends, and the layout refreshes, even
            // when the user cancelled.
            public void onCancel() {
                if (!isDestroyed()) {
                    if (!isConnected()) {
                        ME = AccountManager.getAccount(AccountActivity.this);
                        resetAllData();
                    }
                    reloadData(2);
                    updateLayout();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Quietly re-sends friends for each available, connected provider when the network is up; a
     * provider whose send fails is disconnected.
     */
    private void updateFriends() {
        if (NetworkUtils.isConnected()) {
            for (final FriendsProvider friendsProvider : m_friends.getFriendsProviders()) {
                if (friendsProvider.isAvailable() && friendsProvider.isConnected()) {
                    m_friends.sendFriends(friendsProvider, new FriendsManager.SendFriendsListener() {
                        public void onSuccess() { /* Nothing */ }
                        public void onFailure(Throwable e) { Log.e(e); friendsProvider.disconnect(); }
                        public void onCancel() { /* Nothing */ }
                    });
                }
            }
        }
    }

    /**
     * Used after sign-in: MR has no friends to send, so next runs at once; any other provider runs
     * next on success, failure or cancel alike.
     */
    private void sendFriends(String provider, final Runnable next) {
        if (provider.equals("MR")) {
            next.run();
        } else {
            new FriendsManager(this).sendFriends(provider, new FriendsManager.SendFriendsListener() {
                public void onSuccess() { next.run(); }
                public void onFailure(Throwable e) { Log.e(e); next.run(); }
                public void onCancel() { next.run(); }
            });
        }
    }

    private void disconnectFriends() {
        for (FriendsProvider friendsProvider : m_friends.getFriendsProviders())
            friendsProvider.disconnect();
    }

    /**
     * Asks the provider to send an app invite from the signed-in user; the call needs ME to be
     * set.
     */
    private void sendAppInvite(FriendsProvider friendsProvider) {
        m_friends.sendAppInvite(friendsProvider.getIdentifier(), ME.id, null);
    }

    /**
     * Invites an account that has no id, which can only be invited, not followed. On success it is
     * added to m_invites and the layout refreshes so its box shows as unchecked.
     */
    private void sendInvite(final Account account) {
        showProgress();
        m_friends.sendInvite(account.provider, ME.id, account.uid, new FriendsProvider.InviteListener() {
            public void onSuccess() {
                m_invites.add(account);
                updateLayout();
                hideProgress();
            }

            public void onFailure(Throwable e) {
                Log.e(e);
                makeToast(getString(R.string.account_invite_error));
                hideProgress();
            }

            public void onCancel() {
                hideProgress();
            }
        });
    }

    private boolean isInvited(Account account) {
        return m_invites.contains(account);
    }

    /**
     * Shows a text row for empty lists and headers; a Message padding of -1 means the default list
     * item margin.
     */
    private class MessagePopulator extends Populator<Message> {
        private int m_padding = getResources().getDimensionPixelSize(R.dimen.list_item_margin);

        public boolean canPopulate(Object item) {
            return item instanceof Message;
        }

        public void populateView(View view, Message msg) {
            TextView text = (TextView)findViewById(view, R.id.text);
            text.setGravity(msg.gravity);
            text.setText(msg.text);
            ViewUtils.setPaddingTop(text, msg.padding != -1 ? msg.padding : m_padding);
        }

        public void onClick(int id, Message item) {
        }

        public void onItemClick(Message item) {
        }
    }

    /**
     * Plain row model for MessagePopulator: text, top padding in pixels or -1 for the default, and
     * a Gravity value.
     */
    private static class Message {
        public String text;
        public int padding;
        public int gravity;

        public Message(String text, int padding, int gravity) {
            this.text = text;
            this.padding = padding;
            this.gravity = gravity;
        }
    }

    /**
     * Card row helpers: both read one entry of a resource array by position, so card ids double as
     * array indexes.
     */
    private abstract class CardPopulator extends Populator<Card> {
        protected String getString(int resId, int index) {
            return getResources().getStringArray(resId)[index];
        }

        protected Drawable getDrawable(int resId, int index) {
            // The TypedArray is recycled right after the drawable is taken, as the platform
            // requires.
            TypedArray images = getResources().obtainTypedArray(resId);
            Drawable icon = images.getDrawable(index);
            images.recycle();
            return icon;
        }
    }

    /**
     * The negative ids are singleton cards matched by identity (==). Non-negative ids are the
     * checklist cards from setupCards and index the card resource arrays.
     */
    private static class Card {
        public  static final Card EXPERTS  = new Card(-1);
        public  static final Card REGISTER = new Card(-2);
        public  static final Card COMPLETE = new Card(-3);
        public  static final Card PROGRESS = new Card(-4);
        public  static final Card INVITE   = new Card(-5);
        public  static final Card MORE     = new Card(-6);

        public  int id;

        public Card(int id) {
            this.id = id;
        }
    }

    /**
     * Draws the status cards (experts, register, complete, progress) with the same layout. Only
     * complete and progress show the completion bar and percentage; progress has no action button.
     */
    private class CardProgressPopulator extends CardPopulator {
        public boolean canPopulate(Object item) {
            return item == Card.EXPERTS || item == Card.REGISTER || item == Card.COMPLETE || item == Card.PROGRESS;
        }

        public void populateView(View view, Card card) {
            // Maps special ids to array positions: EXPERTS -1 gives 0, REGISTER -2 gives 1,
            // COMPLETE -3 gives 2, PROGRESS -4 gives 3.
            int id = -card.id - 1;

            ImageView image = (ImageView)findViewById(view, R.id.icon);
            image.setImageDrawable(getDrawable(R.array.account_complete_progress_icons, id));

            TextView title = (TextView)findViewById(view, R.id.title);
            title.setText(getString(R.array.account_complete_progress_titles, id).replace("%s", getAppName()));

            int completion = CompletionManager.getCompletion(getContext());
            ProgressBar progress = (ProgressBar)findViewById(view, R.id.progress_);
            progress.setProgress(completion);
            progress.setVisibility(card == Card.COMPLETE || card == Card.PROGRESS ? View.VISIBLE : View.GONE);

            TextView message = (TextView)findViewById(view, R.id.message);
            message.setText(getResources().getString(R.string.account_complete_progress_message, completion + "%"));
            message.setVisibility(progress.getVisibility());

            TextView action = (TextView)findViewById(view, R.id.action);
            action.setText(getString(R.array.account_complete_progress_actions, id));
            action.setVisibility(card != Card.PROGRESS ? View.VISIBLE : View.GONE);
            setOnClickListener(action, card);
        }

        /**
         * The progress card has no action and no case here, so clicking it does nothing.
         */
        public void onClick(int id, Card card) {
            switch (card.id) {
                case -3:
                    startActivity(CompleteYourProfileActivity.class);
                    break;
                case -2:
                    startActivity(AccountActivity.class, MODE_REGISTER);
                    break;
                case -1:
                    startActivity(WhatIsAnExpertActivity.class);
                    break;
            }
        }

        public void onItemClick(Card card) {
            onClick(R.id.action, card);
        }
    }

    /**
     * Draws the checklist cards with id 0 or above. A done card shows only its title and a done
     * mark; an open card shows its image, message and action.
     */
    private class CardCompletePopulator extends CardPopulator {
        public boolean canPopulate(Object item) {
            return item instanceof Card && ((Card)item).id >= 0;
        }

        public void populateView(View view, Card card) {
            TextView title = (TextView)findViewById(view, R.id.title);
            title.setText(getString(R.array.account_complete_card_titles, card.id));

            boolean done = CompletionManager.isDone(getContext(), card.id);

            TextView _done = (TextView)findViewById(view, R.id.done);
            TextViewUtils.setColorFilter(_done, 2, _done.getCurrentTextColor());
            _done.setVisibility(done ? View.VISIBLE : View.GONE);

            ImageView image = (ImageView)findViewById(view, R.id.image);
            image.setImageDrawable(getDrawable(R.array.account_complete_card_images, card.id));
            image.setVisibility(!done ? View.VISIBLE : View.GONE);

            TextView message = (TextView)findViewById(view, R.id.message);
            message.setText(getString(R.array.account_complete_card_messages, card.id).replace("%s", getAppName()));
            message.setVisibility(!done ? View.VISIBLE : View.GONE);

            TextView action = (TextView)findViewById(view, R.id.action);
            action.setText(getString(R.array.account_complete_card_actions, card.id));
            action.setVisibility(done ? View.GONE : View.VISIBLE);
            setOnClickListener(action, card);
        }

        public void onClick(int id, Card card) {
            switch (card.id) {
                case 0: startActivity(AccountActivity.class, MODE_REGISTER); break;
                case 1: startActivity(CatalogActivity.class); break;
                case 2: startActivity(FlowActivity.class, Tag.makeTag(AccountActivity.this, -1006, null, 0, null)); break;
                case 3: startActivity(FlowActivity.class, Tag.makeTag(AccountActivity.this, -1017, null, 0, null)); break;
                case 4: startActivity(AccountActivity.class, MODE_FOLLOW); break;
            }
        }

        /**
         * Tapping a finished card does nothing; an open card acts like its action button.
         */
        public void onItemClick(Card card) {
            boolean done = CompletionManager.isDone(getContext(), card.id);
            if (!done)
                onClick(R.id.action, card);
        }
    }

    /**
     * Draws one row per available friends provider, each preceded by a divider. The row shows
     * connect when the provider is not connected, invite when connected and app invites are
     * supported, or done otherwise. The whole row is clickable and carries its provider as tag.
     */
    private class CardInvitePopulator extends CardPopulator implements View.OnClickListener {
        public boolean canPopulate(Object item) {
            return item == Card.INVITE;
        }

        public void populateView(View view, Card card) {
            TextView title = (TextView)findViewById(view, R.id.title);
            title.setText(getResources().getString(R.string.account_invite_title, getAppName()));

            LinearLayout layout = (LinearLayout)findViewById(view, R.id.layout);
            // Rows are rebuilt on every bind, so the list follows provider state changes when the
            // adapter refreshes.
            layout.removeAllViews();
            for (FriendsProvider friendsProvider : m_friends.getFriendsProviders()) {
                if (friendsProvider.isAvailable()) {
                    View divider = getLayoutInflater().inflate(R.layout.divider, layout, false);
                    layout.addView(divider);
                    View item = getLayoutInflater().inflate(R.layout.account_invite_item, layout, false);
                    populateViewItem(item, friendsProvider);
                    layout.addView(item);
                }
            }
        }

        private void populateViewItem(View view, FriendsProvider friendsProvider) {
            view.setOnClickListener(this);
            view.setTag(friendsProvider);

            boolean isConnected = friendsProvider.isConnected();
            boolean isInviteSupported = friendsProvider.isAppInviteSupported();

            ImageView icon = (ImageView)findViewById(view, R.id.icon);
            icon.setImageDrawable(friendsProvider.getIcon());

            TextView name = (TextView)findViewById(view, R.id.name);
            name.setText(!isConnected ? getContext().getString(R.string.account_invite_connect, friendsProvider.getLocalizedName()) :
                                        friendsProvider.getLocalizedName());

            View connect = findViewById(view, R.id.connect);
            connect.setVisibility(!isConnected ? View.VISIBLE : View.GONE);

            View invite  = findViewById(view, R.id.invite);
            invite.setVisibility(isConnected &&  isInviteSupported ? View.VISIBLE : View.GONE);

            View done = findViewById(view, R.id.done);
            done.setVisibility(isConnected && !isInviteSupported ? View.VISIBLE : View.GONE);
        }

        /**
         * Connects and sends friends when the provider is not connected; sends an app invite when
         * that is supported; a connected provider without invites ignores the click.
         */
        public void onClick(View view) {
            FriendsProvider friendsProvider = (FriendsProvider)view.getTag();
            if (!friendsProvider.isConnected()) {
                sendFriends(friendsProvider);
            } else if (friendsProvider.isAppInviteSupported()) {
                sendAppInvite(friendsProvider);
            }
        }
    }

    /**
     * Binding the more row starts the next page for its list index. Each bind starts a load, and
     * the task replaces this row once the page arrives.
     */
    private class CardMorePopulator extends CardPopulator {
        private int m_index;

        public CardMorePopulator(int index) {
            m_index = index;
        }

        public boolean canPopulate(Object item) {
            return item == Card.MORE;
        }

        public void populateView(View view, Card card) {
            loadData(m_index, true);
        }
    }

    /**
     * Checklist adapter: layouts and populators pair up by position, so progress-type cards get
     * the progress layout and id cards the card layout.
     */
    private class CardAdapter extends PopulatorAdapter {
        public CardAdapter(Context context) {
            super(context, new int[] {
                R.layout.account_complete_progress,
                R.layout.account_complete_card
            }, new Populator[] {
                new CardProgressPopulator(),
                new CardCompletePopulator()
            });
        }
    }

    /**
     * Draws a tag with its media image, when images are enabled, sized to the full row width minus
     * margins. The checkbox toggles the tag as a favourite, and a row click opens its activities
     * in FlowActivity.
     */
    private class TagPopulator extends Populator<Tag> {
        private int m_width  = getWindowWidth() -
                               getResources().getDimensionPixelSize(R.dimen.list_item_margin) * 2;
        private int m_height = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height);

        public boolean canPopulate(Object item) {
            return item instanceof Tag;
        }

        public void populateView(View view, Tag tag) {
            ImageView img = (ImageView)findViewById(view, R.id.img);
            String url = tag.getMediaUrl();
            if (url != null && shouldLoadImages()) {
                url = API.getImageUrl(getContext(), url, m_width, m_height, 34);
                ImageViewUtils.setImageBitmap(img, url);
            } else {
                ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
            }

            TextView name = (TextView)findViewById(view, R.id.name);
            name.setText(tag.name);

            TextView count = (TextView)findViewById(view, R.id.count);
            count.setVisibility(View.GONE);

            CheckedTextView check = (CheckedTextView)findViewById(view, R.id.check);
            check.setChecked(isFavorite(tag));
            setOnClickListener(check, tag);
            check.setVisibility(View.VISIBLE);
        }

        public void onClick(int id, Tag tag) {
            switch (id) {
                case R.id.check:
                    toggleFavorite(tag, new Runnable() {
                        public void run() {
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }

        public void onItemClick(Tag tag) {
            startActivity(FlowActivity.class, new Object[] { tag }, 0, "activities");
        }
    }

    /**
     * Tags list adapter: tags, plus the empty-list message.
     */
    private class TagAdapter extends PopulatorAdapter {
        public TagAdapter(Context context) {
            super(context, new int[] {
                R.layout.flow_trending_item,
                R.layout.account_list_message
            }, new Populator[] {
                new TagPopulator(),
                new MessagePopulator()
            });
        }
    }

    /**
     * Draws an account row. Accounts without id are invite-only and use the secondary text color.
     * The user's own row reads "you" and has no follow box. The box is checked when the account is
     * neither followed nor invited, so a checked box offers the action.
     */
    private class AccountPopulator extends Populator<Account> {
        public boolean canPopulate(Object item) {
            return item instanceof Account;
        }

        public void populateView(View view, Account account) {
            ImageView_ icon = (ImageView_)findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, account);

            TextView name = (TextView)findViewById(view, R.id.name);
            name.setTextColor(ResourcesUtils.getColorStateList(getContext(), account.id != null ? android.R.attr.textColorPrimary :
                                                                                                  android.R.attr.textColorSecondary));
            name.setText(!isMe(account) ? account.name() : getString(R.string.you));

            TextView info1 = (TextView)findViewById(view, R.id.info1);
            info1.setText(account.description);
            info1.setVisibility(info1.getText().length() > 0 ? View.VISIBLE : View.GONE);

            TextView info2 = (TextView)findViewById(view, R.id.info2);
            info2.setText(account.info());
            info2.setVisibility(info2.getText().length() > 0 ? View.VISIBLE : View.GONE);

            CheckedTextView follow = (CheckedTextView)findViewById(view, R.id.follow);
            follow.setCheckMarkDrawable(TintManager.getDrawable(getContext(), CardSuggestedPeople.getInviteIconResourceId(account),
                                                                R.attr.controlColor));
            follow.setChecked(!isFollowing(account) && !isInvited(account));
            follow.setVisibility(isMe(account) ? View.GONE : View.VISIBLE);
            setOnClickListener(follow, account);
        }

        public void onClick(int id, Account account) {
            switch (id) {
                case R.id.follow:
                    // Accounts with an id are followed or unfollowed; the user's own followings
                    // are copied to m_account so the header counts follow. Accounts without id are
                    // invited.
                    if (account.id != null) {
                        toggleFollowing(account, new Runnable() {
                            public void run() {
                                if (isMe())
                                    m_account.followings = ME.followings;
                                updateLayout();
                            }
                        });
                    } else {
                        sendInvite(account);
                    }
                    break;
            }
        }

        /**
         * Only accounts with an id can be opened as a profile.
         */
        public void onItemClick(Account account) {
            if (account.id != null)
                startActivity(AccountActivity.class, account);
        }
    }

    /**
     * Account lists (followers, followings and every follow tab) share this adapter. The more row
     * is always tied to list index 1, the only account list that pages (top users, see
     * FollowTask).
     */
    private class AccountAdapter extends PopulatorAdapter {
        public AccountAdapter(Context context) {
            super(context, new int[] {
                R.layout.account_complete_progress,
                R.layout.account_invite,
                R.layout.account_list_item,
                R.layout.account_list_message,
                R.layout.flow_list_more
            }, new Populator[] {
                new CardProgressPopulator(),
                new CardInvitePopulator(),
                new AccountPopulator(),
                new MessagePopulator(),
                new CardMorePopulator(1)
            });
        }
    }

    /**
     * Draws an activity about a tag. The delete button appears only on the user's own profile. The
     * image uses the full-width size, index 0 of ActivityPopulator.
     */
    private class ActivityTagPopulator extends ActivityPopulator {
        public boolean canPopulate(Object item) {
            return item instanceof Activity_ && ((Activity_)item).tag != null;
        }

        public void populateView(View view, Activity_ activity) {
            Tag tag = activity.tag;
            View provider = findViewById(view, R.id.provider);
            setOnClickListener(provider, activity);

            ImageView_ icon = (ImageView_)findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, activity.account);

            TextView name = (TextView)findViewById(view, R.id.name);
            name.setText(activity.getAction(getContext(), name.getCurrentTextColor(), name.getTextSize(), false));

            TextView date = (TextView)findViewById(view, R.id.date);
            date.setText(DateUtils.getRelativeTimeSpanString(getContext(), activity.timestamp, API.currentTimeMillis()));

            View delete = view.findViewById(R.id.delete);
            delete.setVisibility(isMe() ? View.VISIBLE : View.GONE);
            setOnClickListener(delete, activity);

            ImageView img = (ImageView)findViewById(view, R.id.img);
            String url = tag.getMediaUrl();
            if (url != null && shouldLoadImages()) {
                url = API.getImageUrl(getContext(), url, m_width [0], m_height [0], 34);
                ImageViewUtils.setImageBitmap(img, url);
            } else {
                ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
            }

            CheckedTextView check = (CheckedTextView)findViewById(view, R.id.check);
            check.setChecked(isFavorite(tag));
            setOnClickListener(check, activity);

            TextView tag_ = (TextView)findViewById(view, R.id.tag);
            tag_.setText(tag.name);

            TextView show = (TextView)findViewById(view, R.id.show);
            setOnClickListener(show, activity);
        }

        public void onClick(int id, Activity_ activity) {
            switch (id) {
                case R.id.delete:
                    removeActivity(getAdapter(), activity);
                    break;
                case R.id.check:
                    toggleFavorite(activity.tag, new Runnable() {
                        public void run() {
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                    break;
                case R.id.provider:
                    startActivity(AccountActivity.class, activity.account);
                    break;
                case R.id.show:
                    onItemClick(activity);
                    break;
            }
        }

        public void onItemClick(Activity_ activity) {
            startActivity(FlowActivity.class, activity.tag);
        }
    }

    /**
     * Draws an activity about news. Two instances split the rows by whether the activity carries a
     * recommendation, so each news activity matches exactly one of them. m_tag and m_index are
     * fixed values passed to the visibility checks, playVideo and the news screen.
     */
    private class ActivityNewsPopulator extends ActivityPopulator {
        private Tag m_tag = Tag.makeTag(AccountActivity.this, -1025, null, 0, null);
        private int m_index = 1;
        private boolean m_recommended;

        public ActivityNewsPopulator(boolean recommended) {
            m_recommended = recommended;
        }

        /**
         * A recommendation is an activity of type rec with a non-empty c parameter, whose text is
         * shown in the recommended layout.
         */
        private boolean hasRecommendation(Activity_ activity) {
            return activity.type.equals("rec") &&
                   !activity.getParam("c", "").isEmpty();
        }

        public boolean canPopulate(Object item) {
            return item instanceof Activity_ && ((Activity_)item).news != null &&
                   hasRecommendation((Activity_)item) == m_recommended;
        }

        private Tag getMasterTag(News news) {
            return news.getMasterTag(m_tag, getFavorites());
        }

        /**
         * Collects the news of every activity row in this adapter, so the opened news screen can
         * page through the whole list.
         */
        private ArrayList<Item> getItems() {
            ArrayList<Activity_> activities = new ArrayList<Activity_>();
            for (Object o : getAdapter().getItems())
                if (o instanceof Activity_)
                    activities.add((Activity_)o);
            return Items.getItems(activities);
        }

        public void populateView(View view, Activity_ activity) {
            News news = activity.news;

            View provider = findViewById(view, R.id.provider);
            setOnClickListener(provider, activity);

            ImageView_ icon = (ImageView_)findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, activity.account);

            TextView name = (TextView)findViewById(view, R.id.name);
            name.setText(activity.getAction(getContext(), name.getCurrentTextColor(), name.getTextSize(), false));

            TextView date = (TextView)findViewById(view, R.id.date);
            date.setText(DateUtils.getRelativeTimeSpanString(getContext(), activity.timestamp, API.currentTimeMillis()));

            View delete = view.findViewById(R.id.delete);
            delete.setVisibility(isMe() ? View.VISIBLE : View.GONE);
            setOnClickListener(delete, activity);

            if (m_recommended) {
                TextView recommendation = (TextView)findViewById(view, R.id.recommendation);
                recommendation.setText(activity.getParam("c", ""));
            }

            TextView title = (TextView)findViewById(view, R.id.title);
            title.setText(news.title);
            TextViewUtils.setTextLocale(title, news.locale);

            View preview = findViewById(view, R.id.preview);
            ImageView img = (ImageView)findViewById(preview, R.id.img);
            // Recommended rows use the small preview size, plain rows the full-width size, as set
            // in ActivityPopulator.
            final int idx = m_recommended ? 1 : 0; // Index of small images
            if (news.medias.size() > 0 && shouldLoadImages()) {
                preview.setVisibility(View.VISIBLE);
                String url = API.getImageUrl(getContext(), news.medias.get(0).url, m_width [idx], m_height [idx], 34);
                ImageViewUtils.setImageBitmap(img, url);
            } else {
                // With images disabled, news that has media still shows its preview frame, holding
                // the default image.
                preview.setVisibility(news.medias.size() > 0 ? View.VISIBLE : View.GONE);
                ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
            }

            View play = findViewById(view, R.id.play);
            // Only video previews are clickable; a null item removes the click listener.
            setOnClickListener(preview, news.isVideo() ? activity : null);
            play.setVisibility(news.isVideo() ? View.VISIBLE : View.GONE);

            Tag master = getMasterTag(news);
            TextView tag = (TextView)findViewById(view, R.id.tag);
            tag.setText(master != null ? master.name : null);
            setOnClickListener(tag, activity);
            tag.setVisibility(master != null ? View.VISIBLE : View.INVISIBLE);  // use placeholder

            TextView rates = (TextView)findViewById(view, R.id.rates);
            rates.setText(getQuantityString(news.isSurvey() ? R.plurals.answers : R.plurals.rates, news.nbRates));
            rates.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);

            TextView comments = (TextView)findViewById(view, R.id.comments);
            comments.setText(getQuantityString(R.plurals.comments, news.nbComments));
            comments.setVisibility(news.nbComments > 0 ? View.VISIBLE : View.GONE);

            TextView shares = (TextView)findViewById(view, R.id.shares);
            shares.setText(getQuantityString(R.plurals.shares, news.nbShares));
            // Shares are hidden when both rates and comments are shown. Example: rates 3, comments
            // 2, shares 5 shows no shares.
            boolean withComments = news.nbComments > 0 && news.nbRates > 0;
            shares.setVisibility(news.nbShares > 0 && !withComments ? View.VISIBLE : View.GONE);

            ViewGroup answer = (ViewGroup)findViewById(view, R.id.answer);
            TextView _answer = (TextView)answer.getChildAt(0);
            TextViewUtils.setColorFilter(_answer, 0, _answer.getCurrentTextColor());
            setOnClickListener(answer, activity);
            answer.setVisibility(news.isSurvey() ? View.VISIBLE : View.GONE);

            ViewGroup rate = (ViewGroup)findViewById(view, R.id.rate);
            TextView _rate = (TextView)rate.getChildAt(0);
            TextViewUtils.setColorFilter(_rate, 0, _rate.getCurrentTextColor());
            setOnClickListener(rate, activity);
            rate.setVisibility(news.isRateable(m_tag) ? View.VISIBLE : View.GONE);

            ViewGroup comment = (ViewGroup)findViewById(view, R.id.comment);
            TextView _comment = (TextView)comment.getChildAt(0);
            TextViewUtils.setColorFilter(_comment, 0, _comment.getCurrentTextColor());
            setOnClickListener(comment, activity);
            comment.setVisibility(news.isCommentable(m_tag) && canComment(news) ? View.VISIBLE : View.GONE);

            ViewGroup share = (ViewGroup)findViewById(view, R.id.share);
            TextView _share = (TextView)share.getChildAt(0);
            TextViewUtils.setColorFilter(_share, 0, _share.getCurrentTextColor());
            setOnClickListener(share, activity);
            share.setVisibility(news.isShareable(m_tag) ? View.VISIBLE : View.GONE);
        }

        public void onClick(int id, Activity_ activity) {
            switch (id) {
                case R.id.delete:
                    removeActivity(getAdapter(), activity);
                    break;
                case R.id.answer:
                    onItemClick(activity);
                    break;
                case R.id.rate:
                    startActivity(MoodsActivity.class, activity.news);
                    break;
                case R.id.comment:
                    showComments(activity.news, getAdapter());
                    break;
                case R.id.share:
                    startActivity(ShareActivity.class, activity.news);
                    break;
                case R.id.provider:
                    startActivity(AccountActivity.class, activity.account);
                    break;
                case R.id.tag:
                    startActivity(FlowActivity.class, getMasterTag(activity.news));
                    break;
                case R.id.preview:
                    playVideo(activity.news, m_tag, m_index);
                    break;
            }
        }

        /**
         * Tablets open the list in FlowActivity, phones in NewsActivity, both starting at this
         * activity's news id.
         */
        public void onItemClick(Activity_ activity) {
            startActivity(isTablet() ? FlowActivity.class : NewsActivity.class,
                          new Object[] { m_tag, m_index, getItems(), activity.news.id });
        }
    }

    /**
     * Image sizes for activity rows: index 0 is full width minus both margins by the list image
     * height, index 1 is the preview size. Example: a 1080 px window with 16 px margins gives a
     * width of 1048.
     */
    private abstract class ActivityPopulator extends Populator<Activity_> {
        protected int[] m_width  = new int[2];
        protected int[] m_height = new int[2];

        public ActivityPopulator() {
            m_width [0] = getWindowWidth() -
                          getResources().getDimensionPixelSize(R.dimen.list_item_margin) * 2;
            m_height[0] = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height);
            m_width [1] = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_width);
            m_height[1] = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_height);
        }
    }

    /**
     * Activities list adapter. Order matters, since the first populator that accepts an item wins:
     * status cards, news without and with recommendation, tag activities, the message, then the
     * more row for list index 0.
     */
    private class ActivityAdapter extends PopulatorAdapter {
        public ActivityAdapter(BaseActivity context) {
            super(context, new int[] {
                R.layout.account_complete_progress,
                R.layout.flow_list_edito2,
                R.layout.flow_list_recommend,
                R.layout.flow_list_tag,
                R.layout.account_list_message,
                R.layout.flow_list_more
            }, new Populator[] {
                new CardProgressPopulator(),
                new ActivityNewsPopulator(false),
                new ActivityNewsPopulator(true),
                new ActivityTagPopulator(),
                new MessagePopulator(),
                new CardMorePopulator(0),
            });
        }
    }

    /**
     * Draws one row type for a PopulatorAdapter. The adapter registers itself through setAdapter
     * in its constructor; the helpers forward to it, so they work only after that.
     */
    private abstract static class Populator<T> {
        private BaseAdapter m_adapter;

        public void setAdapter(BaseAdapter adapter) {
            m_adapter = adapter;
        }

        public BaseAdapter getAdapter() {
            return m_adapter;
        }

        public Context getContext() {
            return m_adapter.getContext();
        }

        public boolean shouldLoadImages() {
            return m_adapter.shouldLoadImages();
        }

        public View findViewById(View view, int id) {
            return m_adapter.findViewById(view, id);
        }

        public void setOnClickListener(View view, T item) {
            m_adapter.setOnClickListener(view, item);
        }

        public abstract boolean canPopulate(Object item);
        public abstract void populateView(View view, T item);
        public void onClick(int id, T item) { /* Default */ }
        public void onItemClick(T item) { /* Default */ }
    }

    /**
     * An ArrayAdapter of mixed items: layouts[i] and populators[i] form view type i. An item's
     * type is the first populator whose canPopulate accepts it, and clicks are routed to that same
     * populator.
     */
    private abstract static class PopulatorAdapter extends BaseAdapter<Object> {
        private Populator[] m_populators;

        public PopulatorAdapter(Context context, int[] layouts, Populator[] populators) {
            super(context, layouts);
            // Each layout index must have a populator, since the type index picks both.
            if (layouts.length != populators.length)
                throw new IllegalArgumentException("Number of layouts and populators must be the same");
            for (Populator populator : populators)
                populator.setAdapter(this);
            m_populators = populators;
        }

        public final int getItemViewType(int position) {
            return getItemViewType(getItem(position));
        }

        /**
         * An item no populator accepts throws, so every object put in a list needs a populator in
         * that adapter.
         */
        public int getItemViewType(Object item) {
            for (int i = 0; i < m_populators.length; i++)
                if (m_populators[i].canPopulate(item))
                    return i;
            throw new RuntimeException("Unsupported item type: " + (item != null ? item.getClass() : null));
        }

        protected final void populateView(int type, View view, Object item) {
            m_populators[type].populateView(view, item);
        }

        // There is no generic type safety, cannot use generic method and this
        // method will crash on cast if item type was not correctly handled by
        // the populators.

        @Override
        protected final void onClick(int id, Object item) {
            int type = getItemViewType(item);
            m_populators[type].onClick(id, item);
        }

        @Override
        protected final void onItemClick(Object item) {
            int type = getItemViewType(item);
            m_populators[type].onItemClick(item);
        }
    }

    /**
     * Adds to ArrayAdapter a cached load-images setting, batched adding, and click routing through
     * view tags: a child view's tag carries its item, and a row click looks up the item by
     * position.
     */
    private abstract static class BaseAdapter<T> extends ArrayAdapter<T>
                                                 implements View.OnClickListener,
                                                            AdapterView.OnItemClickListener {
        private boolean m_images = false;

        public BaseAdapter(Context context, int[] resources) {
            super(context, resources);
            initCache();
        }

        public BaseAdapter(Context context, int resource) {
            this(context, new int[] { resource });
        }

        /**
         * The setting is read from the hosting activity when the adapter is created and again on
         * each data change, so a changed preference applies on the next refresh.
         */
        private void initCache() {
            m_images = ((BaseActivity)getContext()).shouldLoadImages();
        }

        public boolean shouldLoadImages() {
            return m_images;
        }

        /**
         * Adds every item with notifications off and then sends one change notice, if
         * notify-on-change was on, instead of one per item. The earlier setting is restored
         * afterwards.
         */
        public void addAll(ArrayList<T> items) {
            boolean wasChanged = setNotifyOnChange(false);
            for (T item :items)
                super.add(item);
            if (wasChanged) notifyDataSetChanged();
            setNotifyOnChange(wasChanged);
        }

        @Override
        public void notifyDataSetChanged() {
            initCache();
            super.notifyDataSetChanged();
        }

        public View findViewById(View view, int id) {
            return ViewUtils.findViewById(view, id);
        }

        /**
         * setFocusable(false) keeps the list row itself clickable while the child handles its own
         * clicks. A null item removes the listener and clickability.
         */
        public void setOnClickListener(View view, T item) {
            if (item != null) {
                view.setOnClickListener(this);
                view.setFocusable(false);
                view.setTag(item);
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }
        }

        /**
         * The view's id says which control was clicked, and its tag the item set by
         * setOnClickListener.
         */
        public final void onClick(View view) {
            onClick(view.getId(), (T)view.getTag());
        }

        protected void onClick(int id, T item) { /* Default */ }

        public final void onItemClick(AdapterView parent, View view, int position, long id) {
            onItemClick(getItem(position));
        }

        protected void onItemClick(T item) { /* Default */ }
    }

    /**
     * Shows the page's progress view while a load runs and hides it afterwards.
     */
    private abstract static class BaseTask<T> extends AsyncTask<T> {
        private View m_progress;

        public BaseTask(Activity activity, View root) {
            super(activity);
            m_progress = root.findViewById(R.id.progress);
        }

        @Override
        protected void onPreExecute() {
            m_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute() {
            m_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one list page in the background and merges it into the adapter on the UI thread. A
     * first load replaces the list, adds header cards and ends with the empty message or a more
     * row. A more-load removes the old more row and appends.
     */
    private abstract class GenericTask extends BaseTask<ArrayList> {
        private BaseAdapter m_adapter;

        public GenericTask(Activity activity, View root, BaseAdapter adapter) {
            super(activity, root);
            m_adapter = adapter;
        }

        public BaseAdapter getAdapter() {
            return m_adapter;
        }

        @Override
        protected void onPreExecute() {
            // Show the progress only while the list is empty
            if (m_adapter.getCount() == 0)
                super.onPreExecute();
        }

        /**
         * The last real row is the paging cursor: ProfileTask uses its timestamp, FollowTask its
         * ranking. Returns null on an empty list.
         */
        private Object getLastItem() { // Exclude more card
            for (int i = m_adapter.getCount() - 1; i >= 0; i--) {
                Object item = m_adapter.getItem(i);
                if (item != Card.MORE)
                    return item;
            }
            return null;
        }

        protected abstract ArrayList loadItems(Object lastItem) throws Exception;

        /**
         * First loads pass a null last item, so each subclass starts from its first page.
         */
        protected void doInBackground() throws Exception {
            try {
                ArrayList items = loadItems(shoudlLoadMoreItems() ? getLastItem() : null);
                publishProgress(items);
            } catch (Exception e) { // Publish an empty list on error before returning.
                publishProgress(new ArrayList());
                throw e;
            }
        }

        protected abstract int getEmptyMessageId();

        protected abstract boolean canLoadMoreItems();

        protected abstract boolean shoudlLoadMoreItems();

        protected abstract void updateItems(ArrayList items);

        /**
         * Results for a destroyed activity are dropped. nbItems is counted before updateItems adds
         * header cards, so an empty result still gets the empty message under them. Example: 20
         * activities on an incomplete own profile become COMPLETE, 20 rows and MORE. A later page
         * of 0 items only removes MORE, which ends paging.
         */
        protected void onProgressUpdate(ArrayList items) {
            if (AccountActivity.this.isDestroyed())
                return;

            int nbItems = items.size();

            // Header cards are added only on first loads, so more-loads do not repeat them.
            if (!shoudlLoadMoreItems())
                updateItems(items);

            if (canLoadMoreItems() && shoudlLoadMoreItems()) {
                m_adapter.remove(Card.MORE);
                if (nbItems > 0) items.add(Card.MORE);
                m_adapter.addAll(items);
            } else {
                m_adapter.clear();
                // On should not put empty message when loading more
                if (nbItems == 0) items.add(new Message(AccountActivity.this.getString(getEmptyMessageId()), AccountActivity.this.dip(32), Gravity.CENTER));
                else if (canLoadMoreItems())  items.add(Card.MORE);
                m_adapter.addAll(items);
            }
        }
    }

    /**
     * Loads a profile list by list index: activities are paged by timestamp, followers and
     * followings come in one request, and tags are built from the account's tag ids.
     */
    private class ProfileTask extends GenericTask {
        private int  m_size;
        private int  m_index;
        private boolean m_more;

        public ProfileTask(Activity activity, View root, BaseAdapter adapter, int index, boolean more) {
            super(activity, root, adapter);
            m_index = index;
            m_more = more;
            // Page size for activities, from the flow_size integer resource.
            m_size = getResources().getInteger(R.integer.flow_size);
        }

        protected boolean canLoadMoreItems() {
            return m_index == 0;
        }

        protected boolean shoudlLoadMoreItems() {
            return m_more;
        }

        @Override
        protected int getEmptyMessageId() {
            switch (m_index) {
                case 0: return R.string.no_activities;
                case 1: return R.string.no_followers;
                case 2: return R.string.no_followings;
                case 3: return R.string.no_tags;
            }
            return 0;
        }

        @Override
        protected ArrayList loadItems(Object lastItem) throws Exception {
            ArrayList items = null;
            switch (m_index) {
                case 0:
                    long timestamp = lastItem != null ? ((Activity_)lastItem).timestamp : 0;
                    items = API.getActivities(getContext(), m_account, timestamp, m_size);
                    updateComments(items, getAdapter());
                    break;
                case 1:
                    items = API.getAccounts(getContext(), 1, m_account, -1, -1);
                    break;
                case 2:
                    items = API.getAccounts(getContext(), 0, m_account, -1, -1);
                    break;
                // Tags start with empty names and getTagNames fills them in; any left empty are
                // removed in updateItems.
                case 3:
                    items = new ArrayList();
                    for (int id : m_account.tags)
                        items.add(Tag.makeTag(id, "", 0, null));
                    API.getTagNames(getContext(), items);
                    break;
            }
            return items;
        }

        @Override
        protected void updateItems(ArrayList items) {
            // The user's own activity list starts with the completion card until completion
            // reaches 100.
            if (m_index == 0 && isMe() && CompletionManager.getCompletion(getContext()) < 100)
                items.add(0, Card.COMPLETE);
            // Tags that got no name are removed from the list and from m_account.tags, and the
            // tabs are rebuilt so the tags count matches. setupTabs does not reload any tab
            // already marked loaded.
            if (m_index == 3) {
                ArrayList todelete = new ArrayList();
                for (Tag item : (ArrayList<Tag>)items) {
                    if (item.name.equals("")) {
                        todelete.add(item);
                    }
                }
                for (Tag item : (ArrayList<Tag>)todelete) {
                    items.remove(item);
                    m_account.tags = IntArray.remove(m_account.tags, item.id);
                }
                if (todelete.size() > 0)
                    setupTabs();
            }
        }
    }

    /**
     * Loads a follow list by list index: experts, top users paged by ranking, or suggestions for
     * ME, each with its own header cards.
     */
    private class FollowTask extends GenericTask {
        private int m_index;
        private boolean m_more;

        public FollowTask(Activity activity, View root, BaseAdapter adapter, int index, boolean more) {
            super(activity, root, adapter);
            m_index = index;
            m_more = more;
        }

        protected boolean canLoadMoreItems() {
            return m_index == 1;
        }

        protected boolean shoudlLoadMoreItems() {
            return m_more;
        }

        @Override
        protected int getEmptyMessageId() {
            switch (m_index) {
                case 0: return R.string.no_experts;
                case 1: return R.string.no_top_users;
                case 2: return R.string.no_suggested;
            }
            return 0;
        }

        @Override
        protected ArrayList loadItems(Object lastItem) throws Exception {
            ArrayList items = null;
            switch (m_index) {
                case 0:
                    items = API.getAccounts(getContext(), 4, null, -1, 200);
                    break;
                case 1:
                    // Ranking of the last loaded user is the cursor; -1 asks for the first page of
                    // 100.
                    int ranking = lastItem != null ? ((Account)lastItem).ranking : -1;
                    items = API.getAccounts(getContext(), 3, null, ranking, 100);
                    break;
                case 2:
                    items = API.getAccounts(getContext(), 2, ME, -1, 200);
                    break;
            }
            return items;
        }

        @Override
        protected void updateItems(ArrayList items) {
            // The experts card shows to anyone who is signed out or not an expert.
            if (m_index == TAG_EXPERTS && (!isConnected() || !isExpert()))
                items.add(0, Card.EXPERTS);
            // Each insert goes to position 0, so the final order is the register card or the
            // user's own entry, then the region header, then the ranked users. A private user gets
            // no own entry.
            if (m_index == 1) {
                Message header = new Message(AccountActivity.this.getString(R.string.tab_top_users_header, API.getRegionName()), -1, Gravity.LEFT);
                items.add(0, header);
                if (!isConnected()) items.add(0, Card.REGISTER);
                else if (!isPrivate()) items.add(0, ME);
            }
            // Suggestions always start with the invite card.
            if (m_index == 2)
                items.add(0, Card.INVITE);
        }
    }

    @Override
    public boolean onNavigateUp() {
        navigateUp(false);
        return true;
    }

    /**
     * Top-level settings treats Up and back as update. Back with search open closes the search. Up
     * without a calling activity goes to home. Every other case finishes.
     */
    private void navigateUp(boolean onBackPressed) {
        if (m_mode == MODE_SETTINGS && !isChild()) { // shortcut to "Update" menu item
            onClick(R.id.update);
        } else if (onBackPressed && m_search) { // shortcut to "Close search" actionBar item
            onSearchClosed(false);
        } else if (!onBackPressed && !shouldForceBack()) {
            navigateUpTo(HomeActivity.class);
        } else {
            finish();
        }
    }

    private boolean shouldForceBack() {
        return getCallingActivity() != null;
    }

    @Override
    protected boolean onClick(int resourceId) {
        switch (resourceId) {
            case R.id.icon:
                showImagePicker();
                break;
            case R.id.follow:
                // The follow button opens follow people on the user's own profile, and follows or
                // unfollows anyone else.
                if (isMe())
                    startActivity(AccountActivity.class, MODE_FOLLOW, 0);
                else
                    toggleFollowing(m_account, new Runnable() {
                        public void run() {
                            if (isMe())
                                m_account.followings = ME.followings;
                            updateLayout();
                        }
                    });
                break;
            case R.id.create:
                // create and connect both use the MR provider; the boolean passed to connect is
                // the only difference.
                m_connect.connect("MR", true);
                break;
            case R.id.connect:
                m_connect.connect("MR", false);
                break;
            case R.id.action:
                switch (m_mode) {
                    case MODE_REGISTER:
                    case MODE_PROFILE:
                        startActivity(SettingsActivity.class);
                        break;
                    case MODE_SETTINGS:
                        onClick(R.id.update);
                        break;
                    case MODE_FOLLOW:
                        if (!m_search)
                            onSearchPressed();
                        else
                            onSearchClosed(true);
                        break;
                }
                break;
            case R.id.name:
                startActivity(AccountActivity.Dialog.class, MODE_SETTINGS);
                break;
            case R.id.ranking:
                startActivity(AccountActivity.class, MODE_FOLLOW, 1);
                break;
            case R.id.update:
                // Marks the update so onError knows an update failed; ConnectionManager reads the
                // edited fields from the content view.
                m_update = true;
                closeSoftKeyboard();
                m_connect.update(getContentView());
                break;
            case R.id.disconnect:
                closeSoftKeyboard();
                // Signing out also disconnects every friends provider.
                m_connect.disconnect();
                disconnectFriends();
                break;
            case R.id.overflow:
                showOverflowMenu(findViewById(resourceId));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Builds the other-user menu in code: like adds a like through withAccount, and report opens a
     * contact email for the user.
     */
    private void showOverflowMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor, Gravity.TOP | Gravity.RIGHT, R.attr.overflowMenuStyle, 0);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, R.id.like,   Menu.NONE, R.string.options_like);
        menu.add(Menu.NONE, R.id.report, 1, R.string.options_report_user);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.like:
                        withAccount(new Runnable() {
                            public void run() {
                                API.addLike(AccountActivity.this, m_account);
                                makeToast(getString(R.string.like_added));
                                Stats.onStarUser(m_account);
                            }
                        });
                        break;
                    case R.id.report:
                        HelpActivity.sendEmail(AccountActivity.this, API.getUrl("contact"), "");
                        Stats.onReportUser(m_account);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed() {
        navigateUp(true);
    }

    /**
     * Swaps the title for the search field and the action button for close, then opens the
     * keyboard. Suggestions start from the second character typed, and results show in the field's
     * dropdown.
     */
    public void onSearchPressed() {
        setActionBarButton(R.id.action, R.string.close, R.drawable.ic_btn_close);
        m_search = true;
        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.edit).setVisibility(View.VISIBLE);
        AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
        edit.setThreshold(2);
        edit.setHint(getString(R.string.account_search_hint));
        // Keeps the text color's RGB and sets alpha 0x80. Example: 0xFF212121 gives 0x80212121.
        edit.setHintTextColor(0x80000000 | (edit.getTextColors().getDefaultColor() & 0x00ffffff));
        edit.addTextChangedListener(this);
        edit.setDropDownBackgroundDrawable(TintManager.getDrawable(this, R.drawable.abc_popup_background_mtrl_mult, android.R.attr.colorBackground));
        edit.setOnEditorActionListener(this);
        edit.setOnItemClickListener(this);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        openSoftKeyboard();
    }

    /**
     * With clear set and text present, only the text is cleared; otherwise the search closes. So
     * close clears first and closes on a second press, while back closes at once.
     */
    private void onSearchClosed(boolean clear) {
        final AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
        if (clear && edit.getText().length() > 0) {
            edit.setText(null);
        } else {
            setActionBarButton(R.id.action, R.string.options_search, R.drawable.ic_btn_search);
            m_search = false;
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            findViewById(R.id.edit).setVisibility(View.GONE);
            closeSoftKeyboard();
        }
    }

    protected void openSoftKeyboard() {
        findViewById(R.id.edit).requestFocus();
        InputMethodManager manager =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.showSoftInput(findViewById(R.id.edit), 0);
    }

    private void closeSoftKeyboard() {
        View view = getContentView();
        if (view != null) {
            InputMethodManager manager  = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * After a rebuild, if the search field still has focus the keyboard is shown again after 100
     * ms.
     */
    private void restoreSoftKeybord() {
        final View view = getCurrentFocus();
        if (view != null && view.getId() == R.id.edit)
            postDelayed(new Runnable() {
                public void run() {
                    openSoftKeyboard();
                }
            }, 100);
    }

    /**
     * Sends the new account's friends before moving on. Signing in to an existing account, not
     * registering, resets favourites. A child screen refreshes in place; otherwise the activity
     * finishes.
     */
    public void onConnect(Account account, final boolean isRegisting) {
        sendFriends(account.provider, new Runnable() {
            public void run() {
                if (!isRegisting)
                    resetFavorites(true);
                if (isChild())
                    onResume(false);
                else
                    finish();
             }
       });
    }

    /**
     * A child screen refreshes in place after an update; a standalone one finishes. The toast
     * appears only when something changed.
     */
    public void onUpdate(boolean needsUpdate) {
        if (needsUpdate)
            makeToast(getString(R.string.account_updated));
        if (isChild())
            onResume(false);
        else
            finish();
    }

    public void onDisconnect() {
        makeToast(getString(R.string.account_disconnected));
        if (isChild())
            onResume(false);
        else
            finish();
    }

    /**
     * After a failed update, a full screen rebuilds its layout, while a dialog passes true as the
     * finish flag to showErrorMessage. Other errors only show the message.
     */
    public void onError(Throwable e) {
        boolean finish = false;
        if (m_update) {
            if (!isDialog())
                updateLayout();
            else
                finish = true;
            m_update = false;
        }
        Log.e(e);
        String message = e.getMessage();
        showErrorMessage(message, finish);
    }

    public void onCancel() {
        closeSoftKeyboard();
    }

    public void onNewsSaved(News news) {
        /* Nothing */
    }

    public void onNewsDeleted(News news) {
        /* Nothing */
    }

    /**
     * Only the profile's activity list (list index 0) holds Activity_ rows. Each row whose news
     * equals the updated one receives its fields and has its activities list emptied. If the
     * update contains an equal activity, that activity's data is copied into the row's activity.
     */
    public void onNewsUpdated(News news) {
        if (m_mode == MODE_PROFILE) {
            ActivityAdapter adapter = (ActivityAdapter)m_lists[0].getAdapter();
            for (Object item : adapter.getItems()) {
                if (item instanceof Activity_) {
                    Activity_ activity = (Activity_)item;
                    if (news.equals(activity.news)) {
                        News.updateNews(activity.news, news);
                        activity.news.activities.clear();
                        int index = news.activities.indexOf(activity);
                        if (news.activities.contains(activity))
                            Activity_.updateActivity(activity, news.activities.get(index));
                    }
                }
            }
        }
    }

    /**
     * Dropdown adapter for search results, showing icon and name; a selection goes through
     * onItemClick to the profile.
     */
    private class SearchAdapter extends BaseAdapter<Account> {
        public SearchAdapter(Context context, ArrayList<Account> accounts) {
            super(context, R.layout.account_item);
            addAll(accounts);
        }

        protected void populateView(int type, View view, Account account) {
            ImageView_ icon = (ImageView_)findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, account);

            TextView name = (TextView)findViewById(view, R.id.name);
            name.setText(account.name());
        }
    }

    /**
     * Debounces queries: each call replaces any pending search through _postDelayed, so only text
     * left unchanged for 1000 ms is searched. Empty text removes the dropdown adapter and cancels
     * the pending search.
     */
    private void search(final String text) {
        if (text == null || text.length() == 0) {
            AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
            edit.setAdapter((SearchAdapter)null);
            _postDelayed(null, 0);
        } else {
            _postDelayed(new Runnable() {
                public void run() {
                    loadResults(text);
                }
            }, 1000);
        }
    }

    /**
     * Searches up to 100 accounts while the action button is hidden behind a progress spinner.
     */
    private void loadResults(final String text) {
        new AsyncTask<ArrayList<Account>>(this) {
            @Override
            protected void onPreExecute() {
                setActionBarButtonVisibility(R.id.action, false);
                findViewById(R.id.edit_progress).setVisibility(View.VISIBLE);
            }

            @Override
            protected void doInBackground() throws Exception {
                ArrayList<Account> accounts = API.searchAccounts(AccountActivity.this, text, 100);
                publishProgress(accounts);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Account> accounts) {
                // Results for an older query are dropped. Example: results for "jo" that arrive
                // after "joh" was typed are ignored.
                if (!AccountActivity.this.isDestroyed() && text.equals(m_text))
                    setResults(accounts);
            }

            @Override
            protected void onPostExecute() {
                setActionBarButtonVisibility(R.id.action, true);
                findViewById(R.id.edit_progress).setVisibility(View.GONE);
            }
        }.execute();
    }

    private void setResults(ArrayList<Account> accounts) {
        AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
        edit.setAdapter(new SearchAdapter(this, accounts));
        edit.showDropDown();
    }

    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        Account account = (Account)parent.getItemAtPosition(pos);
        startActivity(AccountActivity.class, account);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Empty */ }
    public void onTextChanged(CharSequence s, int start, int before, int count) { /* Empty */ }
    /**
     * Below the two-character threshold the query is cleared and any pending search is cancelled;
     * otherwise the new text becomes m_text and a search is scheduled.
     */
    public void afterTextChanged(Editable s) {
        AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
        if (!edit.enoughToFilter()) {
            m_text = null;
            search(null);
        } else if (!s.equals(m_text)) {
            m_text = s.toString();
            search(m_text);
        }
    }

    /**
     * Search and Enter both show the current results and hide the keyboard. Enter reports IME_NULL
     * with a key event; it acts only on key down but still consumes the up event.
     */
    public boolean onEditorAction(TextView view, int action, KeyEvent e) {
        boolean handled = true;

        switch (action) {
            case EditorInfo.IME_NULL:
                if (e == null || e.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    handled = false;
                else if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    showDropDown();
                    closeSoftKeyboard();
                }
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                showDropDown();
                closeSoftKeyboard();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private void showDropDown() {
        AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
        edit.showDropDown();
    }

    private void dismissDropDown() {
        AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
        edit.dismissDropDown();
    }

    /**
     * Previews the picked image from its local file at once, uploads it, then stores the returned
     * URL on the account. If the upload fails, the old icon is restored and the error shown on the
     * UI thread. A null file publishes a null URL, which clears the saved account icon.
     */
    private void showImagePicker() {
        ImagePicker picker = new ImagePicker(this);
        picker.show(new OnResultListener<File>() {
            public void onSuccess(final File f) {
                final ProgressDialog progress = makeProgress(getString(R.string.account_image_uploading));

                new AsyncTask<String>(AccountActivity.this) {
                    @Override
                    protected void onPreExecute() {
                        if (f != null) {
                            setupIcon("file://" + f.getPath());
                            progress.show();
                        }
                    }

                    @Override
                    protected void doInBackground() throws Exception {
                        if (f != null) {
                            try {
                                String url = API.uploadImage(getContext(), f.getPath());
                                publishProgress(url);
                            } catch (final Exception e) {
                                // doInBackground runs off the UI thread, so the icon restore and
                                // error message are posted to it.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        setupIcon(m_account.icon);
                                        onFailure(e);
                                    }
                                });
                            }
                        } else {
                            publishProgress((String)null);
                        }
                    }

                    @Override
                    protected void onProgressUpdate(String url) {
                        m_account.icon = url;
                        AccountManager.update(getContext(), m_account, null);
                        setupIcon(url);
                    }

                    @Override
                    protected void onPostExecute() {
                        // The picked file is deleted and the progress closed when the task ends,
                        // after a successful or failed upload.
                        if (f != null) {
                            progress.dismiss();
                            f.delete();
                        }
                    }
                }.execute();
            }

            public void onFailure(Throwable e) {
                Log.e(e);
                showErrorMessage(e.getMessage(), false);
            }

            public void onCancel() {
                /* Nothing */
            }
        });
    }

    /**
     * At most one runnable is pending at a time: any earlier one is cancelled first, and a null
     * message only cancels. search and onDestroy rely on this.
     */
    protected void _postDelayed(Runnable msg, long delay) {
        if (m_lastMessage != null) {
            m_handler.removeCallbacks(m_lastMessage);
            m_lastMessage = null;
        }
        if (msg != null) {
            m_handler.postDelayed(msg, delay);
            m_lastMessage = msg;
        }
    }
}
