package com.solvarex.appygeek;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;

/**
 * The start and navigation tests: a returning user, the transparent splash run through,
 * and HomeActivity's child tabs able to start under Robolectric.
 */
@Config(shadows = { ScreenJobSupport.NoSdkSandbox.class, ScreenJobSupport.ChildActivity.class })
public abstract class ScreenJobSupport extends JobSupport {

    /** LocalActivityManager's children: no SDK sandbox here. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** A child screen of LocalActivityManager sees the parent it was attached to. */
    @Implements(android.app.Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @RealObject private android.app.Activity real;

        @Implementation
        protected android.app.Activity getParent() {
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    /**
     * A returning user: the disclaimer accepted before (and so the network on), a session, the
     * second one; nobody signed in, no source filter, these favorites on disk. Stats counts no
     * screen running (its count is static, and other tests leave screens running).
     * JobSupport.returningUser() is not used: it hands the Application to
     * Stats.onDisclaimerValidated, which takes an Activity.
     */
    protected void returning(Tag... favorites) throws Exception {
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Disclaimer.onReset(app);
        HttpClient.setEnabled(app, true);
        API.getSession(app, "test");
        Preferences.getSharedPreferences(app, HomeActivity.class).edit().putInt("sessions", 2).commit();
        AccountManager.setAccount(app, null);
        BaseActivity.clearFilter(app);
        BaseActivity.clearFavorites(app);
        Database.saveFavorites(app, new ArrayList<Tag>(Arrays.asList(favorites)));
        setStats("m_count", 0);
    }

    /** Leaves the static state as a fresh process has it, for the tests that follow. */
    @After
    public void forgetUser() throws Exception {
        Disclaimer.onReset(app);
        AccountManager.setAccount(app, null);
        BaseActivity.clearFilter(app);
        BaseActivity.clearFavorites(app);
        setStats("m_count", 0);
    }

    /** Sets a private static of Stats: its clock of the last stop, its count of screens. */
    protected static void setStats(String name, long value) throws Exception {
        Field field = Stats.class.getDeclaredField(name);
        field.setAccessible(true);
        if (field.getType() == int.class) field.setInt(null, (int) value);
        else field.setLong(null, value);
    }

    /**
     * Runs SplashActivity.Transparent from its intent as a user would: no to the location
     * permission, the interstitial closed by its close button. Returns what it started, or null.
     */
    protected static Intent runSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.Transparent.class, intent).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(splash);
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 20 && !splash.isFinishing(); i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View close = findClickable(splash.findViewById(R.id.interstitial));
            if (close != null) close.performClick();
        }
        assertTrue(splash.isFinishing());
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; )
            if (next.getComponent() != null) return next;
        return null;
    }

    private static View findClickable(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The visible texts under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected Tag tag(int id, String name, int regionId) {
        return Tag.makeTag(app, id, name, regionId, null);
    }
}
