/*
 * Runs the launch sequence as a numbered state machine: disclaimer, session start, update check,
 * deep link lookup, location permission, interstitial advert, then opening the wrapped intent, the
 * wizard, the home screen or nothing. Each step either finishes at once and falls through to the
 * next state, or shows some UI and later calls nextState from a callback, so m_state names the
 * step being waited on. The regular variant first plays an entry animation whose end starts the
 * machine, while the Transparent subclass starts it immediately. Static helpers start sessions and
 * platform services for other activities as well, and keep the session count and install version
 * in the preferences obtained for HomeActivity.
 */
package com.solvarex.appygeek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.os.AsyncTask;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.ext.view.animation.SimpleAnimationListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.branchio.BranchIO;
import com.facebook.android.helpers.FbClient;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.adapters.cards.Cards;
import com.solvarex.appygeek.advert.TeadsVideoAdvertView;
import com.solvarex.appygeek.billing.BillingClient;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Trendings;
import com.solvarex.appygeek.notifs.Notifications;
import com.solvarex.appygeek.offline.Offline;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;
import com.solvarex.appygeek.widget.RatingDialog;

import java.util.ArrayList;

public class SplashActivity extends InterstitialActivity {

    //
    // Constants
    //

    /** States */

    private static final int STATE_START                = 0;            // Show disclaimer
    /**
     * These values run in order from STATE_START and must stay consecutive, because nextState
     * moves on by adding one; a gap or a reordering would skip or repeat a step.
     */
    private static final int STATE_SESSION              = 1;            // Start GetSession and platform services
    private static final int STATE_UPDATE               = 2;            // Check for updated app version
    private static final int STATE_DEEPLINK             = 3;            // Open deep link if any
    private static final int STATE_PERMISSIONS          = 4;            // Request location permission
    private static final int STATE_ADVERT               = 5;            // Show interstitial
    private static final int STATE_INTENT               = 6;            // Open associated intent, main screen, wizard or background

    //
    // Members
    //

    /** State machine */

    private Intent      m_intent     = null;      // Associated intent to start when session started (may be null)
    private String      m_source     = null;      // Session start source (may be null)
    /**
     * Starts at 0, which is STATE_START; only setState writes it.
     */
    private int         m_state      = 0;         // Current state
    private boolean     m_wizard     = false;     // Wizard is required or pending

    //
    // Activity
    //

	@Override
	protected void onCreate(Bundle state, Object[] args) {
        // The wrapped Intent is read with this class loader; when present, it is launched at the
        // end instead of the wizard or home screen.
        m_intent       = IntentUtils.getIntentExtra(getIntent(), "intent", getClassLoader());
        m_source       = getIntent().getStringExtra("source");
        m_wizard       = WizardActivity.isRequired(this) || WizardActivity.isPending(this);

        // Persists the wizard as pending only for an ordinary foreground launch that will end on
        // the wizard; launches carrying their own intent or a "background" source leave the flag
        // untouched.
        if (m_intent == null && !"background".equals(m_source) && m_wizard) {
            WizardActivity.setPending(this, true);
        }

        // The transparent variant has no animation to wait for, so it shows the deeplink layout
        // and starts the state machine right away.
        if (isTransparent()) {
            setContentView(R.layout.deeplink);
            setState(STATE_START);
        } else {
            setContentView(R.layout.splash);
            startAnimation();
        }
    }

    /**
     * Stores the new state before running it, so callbacks that call nextState advance from the
     * right step. Steps whose helper returns false (no update, no permission request, no advert)
     * recurse straight into the next state within the same call.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_START:
                m_state = STATE_START;
                showDisclaimer();
                break;
            case STATE_SESSION:
                m_state = STATE_SESSION;
                startSession();
                break;
            case STATE_UPDATE:
                m_state = STATE_UPDATE;
                if (!checkUpdate()) {
                    setState(STATE_DEEPLINK);
                }
                break;
            case STATE_DEEPLINK:
                m_state = STATE_DEEPLINK;
                startDeepLink(0);
                break;
            case STATE_PERMISSIONS:
                m_state = STATE_PERMISSIONS;
                if (!requestPermissions()) {
                    setState(STATE_ADVERT);
                }
				break;
            case STATE_ADVERT:
                m_state = STATE_ADVERT;
                if (!showInterstitial()) {
                    setState(STATE_INTENT);
                }
                break;
            case STATE_INTENT:
                m_state = STATE_INTENT;
                startIntent();
                break;
        }
    }

    /**
     * A call made from STATE_INTENT asks for state 7, which matches no case and leaves m_state
     * unchanged.
     */
    private void nextState() {
        setState(m_state + 1);
    }

    private boolean isTransparent() {
        return (this instanceof Transparent);
    }

    //
    // View
    //

    private void startAnimation() {
        // The rainbow and sponsor views show only when isRainbow holds; the publisher line shows
        // only when the publisher name differs from the app name.
        View rainbow = findViewById(R.id.rainbow);
        rainbow.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);
        View sponsor = findViewById(R.id.sponsor);
        sponsor.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);
        View publisher  = findViewById(R.id.publisher);
        publisher.setVisibility(!getPublisherName().equals(getAppName()) ? View.VISIBLE : View.GONE);
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(getAppVersion());
        // The icon slides up from one of its own heights below its place (Y delta +1 of self down
        // to 0) over 500 ms; only this animation's end starts the state machine.
        Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, +1, Animation.ABSOLUTE, 0 );
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(500);
        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setState(STATE_START);
            }
        });
        // The baseline mirrors the icon by sliding down from one height above, with the same
        // interpolator and duration so both land together, while the sponsor fades in.
        Animation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE, 0 );
        anim2.setInterpolator(anim.getInterpolator());
        anim2.setDuration(anim.getDuration());
        Animation anim3 = new AlphaAnimation(0.0f, 1.0f);
        anim3.setInterpolator(new AccelerateInterpolator());
        anim3.setDuration(500);
        findViewById(R.id.icon).startAnimation(anim);
        findViewById(R.id.baseline).startAnimation(anim2);
        findViewById(R.id.sponsor).startAnimation(anim3);
    }

    //
    // Start process
    //

    private void showDisclaimer() {
        // NEXT is handed over as the continuation, which moves the machine from STATE_START to
        // STATE_SESSION.
        Disclaimer.show(this, NEXT);
    }

    /**
     * Shared continuation for steps that report completion through a Runnable, namely the
     * disclaimer and the session start.
     */
    private final Runnable NEXT = new Runnable() {
        @Override
        public void run() {
            nextState();
        }
    };

    //
    // Sessions
    //

    private static void incSessionCount(Activity context) {
        // Bumps the session count and records the install version, the current version and whether
        // the version changed since the last session. lastVersion defaults to the current version,
        // so the first session is not flagged as an update; for example, a stored "3.1" with a
        // current "3.2" writes update=true, and the next session, which sees "3.2", writes false
        // again.
        SharedPreferences pref = Preferences.getSharedPreferences(context, HomeActivity.class);
        int sessions = pref.getInt("sessions", 0);
        int install  = getInstallVersion(context);
        String currentVersion = context.getAppVersion();
        String lastVersion = pref.getString("version", currentVersion);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("sessions", sessions + 1);
        // Writing install back pins a value that may have come from getLegacyVersion, so later
        // reads find it non-zero and stop deriving it.
        editor.putInt("install", install);
        editor.putString("version", currentVersion);
        editor.putBoolean("update", !lastVersion.equals(currentVersion));
        editor.apply();
    }

    public static int getSessionCount(Context context) {
        return Preferences.getSharedPreferences(context, HomeActivity.class).getInt("sessions", 0);
    }

    public static boolean isUpdateSession(Context context) {
        return Preferences.getSharedPreferences(context, HomeActivity.class).getBoolean("update", false);
    }

    public static int getInstallVersion(Context context) {
        SharedPreferences pref = Preferences.getSharedPreferences(context, HomeActivity.class);

        int version = pref.getInt("install", 0);
        // 0 is the default for a missing key and means nothing has been stored yet.
        if (version == 0) {
            // Compute install version (this is for legacy)
            version = getLegacyVersion(context, pref);
        }

        return version;
    }

    private static int getLegacyVersion(Context context, SharedPreferences pref) {
        int version;

        // Derives the value from which keys exist. With no "version" key at all, the current
        // versionCode is used; otherwise a missing "bounce" gives 500, a missing "changelog" gives
        // 400, and all three present gives 300.
        if (!pref.contains("version")) {
            version = getPackageInfo(context).versionCode;
        } else if (!pref.contains("bounce")) {
            version = 500;
        } else if (!pref.contains("changelog")) {
            version = 400;
        } else {
            version = 300;
        }

        return version;
    }

    /**
     * Unlike the public static startSession, this neither shows the disclaimer again nor clears
     * the wizard flags; NEXT continues to STATE_UPDATE.
     */
    private void startSession() {
        startSessionInternal(this, NEXT, m_source);
    }

    public static void startSession(final BaseActivity context, final Runnable next, final String source) {
        // Entry point for other activities. The session begins only inside the disclaimer
        // continuation, while the wizard flags below are cleared without waiting for it.
        Disclaimer.show(context, new Runnable() {
            @Override
            public void run() {
                startSessionInternal(context, next, source);
            }
        });

        // If you just start a session from Wizard, you're no more running it
        WizardActivity.setRequired(context, false);
        WizardActivity.setPending(context, false);
    }

    private static void startSessionInternal(BaseActivity context, Runnable next, String source) {
        // With no user id yet, the flow waits for the session request; with one, the request runs
        // in the background and the flow continues at once.
        if (API.getUserId() == null) {
            startSyncSession(context, next, source);
        } else {
            startAsyncSession(context, next, source);
        }
    }

    /**
     * Start synchronous session.
     */

    private static void startSyncSession(final BaseActivity context, final Runnable next, final String source) {
        // Captured before the request and later passed to Stats.onOpenSession as the session start
        // time.
        final long start = System.currentTimeMillis();

        showProgress(context, true);

        new AsyncTask<Exception>(context) {
            @Override
            protected void doInBackground() {
                try {
                    API.getSession(context, source);
                    // Both outcomes go through publishProgress, so all handling happens in
                    // onProgressUpdate, where null means success.
                    publishProgress(null);
                } catch (Exception e) {
                    publishProgress(e);
                }
            }

            @Override
            protected void onProgressUpdate(Exception e) {
                showProgress(context, false);
                // Session bookkeeping runs even when the request failed. On failure next is never
                // run, so the launch stops at the error message instead of advancing.
                onSessionStarted(context, start, source);
                if (e != null) {
                    Log.e(e);
                    context.showErrorMessage(Log.getThrowableString(e), true);
                } else {
                    next.run();
                }
            }
        }.execute();
    }

    private static void startAsyncSession(final BaseActivity context, Runnable next, final String source) {
        final long start = System.currentTimeMillis();

        // Nothing here waits for or inspects this task, and next runs right after, so later steps
        // can run before the session request has completed.
        new SimpleAsyncTask() {
            @Override
            protected void doInBackground() throws Exception {
                API.getSession(context, source);
            }
        }.execute();

        onSessionStarted(context, start, source);

        next.run();
    }

    private static void onSessionStarted(BaseActivity context, long start, String source) {
        // A null source is reported as "launcher".
        Stats.onOpenSession(context, start, source == null ? "launcher" : source);

        startServices(context);

        // Checked before incSessionCount, so onInstall fires only while the stored count is still
        // 0, which is on the first session.
        if (getSessionCount(context) == 0) {
            Stats.onInstall(context);
        }

        incSessionCount(context);

        // Read after incSessionCount, so the flag reflects this session's version comparison; the
        // same flag drives the Blinkfeed notification below.
        RatingDialog.onSessionStart(context, isUpdateSession(context));

        if (context instanceof SplashActivity) {
            Stats.onOpenSplash();
        }

        if (isUpdateSession(context)) {
            Blinkfeed.onSubscriptionChanged(context, false);
        }
    }

    //
    // Update
    //

    private void downloadApp() {
        // Without market support the user is warned first, then the download URL from the API is
        // opened; in both branches the activity finishes, which ends the state machine.
        if (!isMarketSupported(this)) {
            showWarningMessage(getString(R.string.install_app), new Runnable() {
                @Override
                public void run() {
                    platformRequest(API.getUrl("download"));
                    finish();
                }
            });
        } else {
            openDetails(this);
            finish();
        }
    }

    /**
     * Compares dotted versions part by part, numbers by value ("9.0" before "10.0"); a missing
     * part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // Parts of different lengths are ordered by length and equal lengths lexically, which
        // matches numeric order for plain digit strings without leading zeros. For example, "9"
        // against "10" gives 1-2=-1, and "1.2" against "1.2.0" pads the third part with "0" and
        // returns 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    private boolean checkUpdate() {
        boolean success = false;

        String remoteVersion = API.getAppVersion();
        String localVersion = getAppVersion();

        // Only a strictly newer remote version prompts, and a null remote version skips the check.
        // Returning true leaves the machine waiting on the dialog: "Later" or cancelling advances
        // it, while "Now" goes to downloadApp and does not advance.
        if (remoteVersion != null && compareVersions(localVersion, remoteVersion) < 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_update_app_title))
                .setMessage(getString(R.string.update_app))
                .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApp();
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nextState();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        nextState();
                    }
                })
                .create();

            showDialog(dialog, "update");

            success = true;
        }

        return success;
    }

    //
    // Deep Links
    //

    private void startDeepLink(int type) {
        // Tries each provider in turn: 0 is Facebook, 1 is BranchIO, and any other value gives up
        // and advances to STATE_PERMISSIONS. Each provider's listener moves to the next index when
        // it finds no link.
        switch(type) {
            case 0:
                startFacebookDeepLink();
                break;
            case 1:
                startBranchIODeepLink();
                break;
            default:
                nextState();
                break;
        }
    }

    private void startFacebookDeepLink() {
        // A non-null URL ends the launch through startDeepLink(String, String); null falls through
        // to BranchIO.
        new FbClient(API.getString("facebook")).getAppLinkUrl(this, getSessionCount() == 1, new FbClient.AppLinkUrlListener() {
            @Override
            public void onResult(String appLinkUrl) {
                if (appLinkUrl != null) {
                    startDeepLink("Facebook", appLinkUrl);
                } else {
                    startDeepLink(1);
                }
            }
        });
    }

    private void startBranchIODeepLink() {
        new BranchIO(this).getDeepLink(getString(R.string.app_scheme), getSessionCount() == 1, new BranchIO.DeepLinkListener() {
            @Override
            public void onResult(String deepLinkURL) {
                // A null result passes 2, which ends the provider chain and advances the machine.
                if (deepLinkURL != null) {
                    startDeepLink("BranchIO", deepLinkURL);
                } else {
                    startDeepLink(2);
                }
            }
        });
    }

    /**
     * Opening a deep link replaces the rest of the sequence. The wizard flags are cleared, no
     * permission request, interstitial or final intent follows, and the activity finishes.
     */
    private void startDeepLink(String type, String deepLinkURL) {
        Log.d("Opening " + type + " deep link URL " + deepLinkURL);
        WizardActivity.setRequired(this, false);
        WizardActivity.setPending(this, false);
        platformRequest(deepLinkURL);
        finish();
    }

    //
    // Runtime permissions
    //

    private boolean requestPermissions() {
        boolean request = false;

        //noinspection SimplifiableIfStatement
        if (m_wizard || isPremium()) {
            // Do NOT ask for any permission if
            // - First session (WizardActivity next takes the lead)
            // - Premium user
            // Permissions will be requested as needed
        } else {
            // The listener advances whatever grantResult is, so a denial does not stall the
            // launch; returning true tells setState to wait for this callback.
            requestPermission("android.permission.ACCESS_COARSE_LOCATION", new PermissionChecker.OnRequestPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(String permission, int grantResult) {
                    nextState();
                }
            });

            request = true;
        }

        return request;
    }

    //
    // Interstitial
    //

    private static void showProgress(Activity context, boolean visible) {
        // Precondition: the current layout contains R.id.progress. The helper is also used by
        // startSyncSession, which can run with any BaseActivity.
        View progress = context.findViewById(R.id.progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean showInterstitial() {
        boolean shown = false;

        if (m_wizard) {
            // Do NOT show interstitial when starting tutorial
        } else if (isPremium()) {
            // Do NOT show interstitial for premium users
        } else {
            addContentView(R.layout.interstitial);
            initCapping();
            // Contexts for which isLeftpage, isBlinkfeed or isWiko holds request the
            // "LauncherInterstitial" placement; all others request "Full".
            boolean launcher = isLeftpage() || isBlinkfeed() || isWiko();
            ArrayList<Advert> adverts = API.getAdverts(this, !launcher ? "Full" : "LauncherInterstitial");
            // Progress stays visible until onInterstitialShown. When setupAdvert has nothing to
            // show, false makes setState go straight to STATE_INTENT.
            if (setupAdvert(R.id.interstitial, adverts, null, false)) {
                showProgress(this, true);
                shown = true;
            }
        }

        return shown;
    }

    @Override
    protected void onInterstitialShown() {
        updateSystemUiColors();
        showProgress(this, false);
    }

    @Override
    protected void onInterstitialClosed() {
        updateSystemUiColors();
        // Closing the advert is what advances the machine to STATE_INTENT.
        nextState();
    }

    private void updateSystemUiColors() {
        // setStatusBarColor and setNavigationBarColor exist only from API level 21, so the guard
        // is required; only the transparent variant forces black bars.
        if (isTransparent() && Config.API_LEVEL >= 21) {
            // Force status bar and navigation bar colors
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    //
    // Services
    //

    private static void refreshBilling(Context context) {
        BillingClient.getInstance(context).refresh(null);
    }

    public static void startServices(Context context) {
        // Billing refresh, advert capping reset, trendings, cards and the notification and offline
        // services start for any Context; account sync and native ad prefetch run only when the
        // context is a BaseActivity.
        refreshBilling(context);

        if (context instanceof BaseActivity) {
            AccountManager.sync(context);
            ((BaseActivity) context).prefetchNativeAds(API.getAdverts(context, "NativeAd"));
        }

        TeadsVideoAdvertView.resetCapping();

        Trendings.initialize(context);

        Cards.initialize(context);

        Notifications.startService(context);

        Offline.startService(context);
    }

    //
    // Intent
    //

    private void startIntent() {
        // The wrapped intent takes priority and receives the launch source as its "source" extra.
        // A "background" launch closes with the given window animations and opens nothing.
        // Otherwise the wizard or the home screen opens, and each is passed the source.
        if (m_intent != null) {
            m_intent.putExtra("source", m_source);
            startActivity(m_intent);
            finish();
        } else if ("background".equals(m_source)) {
            // Do not show anything, this is a background activity
            setWindowAnimations(0, 0, R.anim.activity_open_exit, R.anim.activity_open_enter);
            finish();
        } else if (m_wizard) {
            startActivity(WizardActivity.class, null, 0, m_source);
            finish();
        } else {
            startActivity(HomeActivity.class, null, 0, m_source);
            finish();
        }
    }

    /**
     * Same flow without the splash animation; launching this class makes isTransparent true.
     */
    public static class Transparent extends SplashActivity {}

}
