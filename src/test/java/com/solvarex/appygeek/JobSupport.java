package com.solvarex.appygeek;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.app.Application;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;
import android.os.Looper;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;

/**
 * Runs a job against the CMS stand-in, started on a free port that the app's server setting
 * points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobSupport {

    protected Application app;
    protected int port;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The disclaimer's cached answer outlives the app's files between tests.
        Disclaimer.onReset(app);
        port = cmsserver.CmsServer.start(0);
        Preferences.getSharedPreferences(app, "config").edit()
                .putString("NewsService", "http://localhost:" + port + "/")
                .putString("ImageService", "http://localhost:" + port + "/").commit();
    }

    @After
    public void stopServer() {
        cmsserver.CmsServer.stop();
    }

    /** A returning user: the disclaimer accepted before, and a session from the CMS. */
    protected void returningUser() throws Exception {
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Disclaimer.onReset(app);
        // What the Application's start does for a user who accepted the disclaimer before.
        HttpClient.setEnabled(app, true);
        API.getSession(app, "test");
    }

    /**
     * A returning reader: the disclaimer accepted and one session before, the app started as the
     * Application starts it, and a session opened.
     */
    protected void startedReader() throws Exception {
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Preferences.getSharedPreferences(app, HomeActivity.class).edit().putInt("sessions", 1).commit();
        Disclaimer.onReset(app);
        Stats.onCreateApplication(app);
        API.getSession(app, "test");
    }

    /** Runs the main looper, letting background work go on, until done or 10 s have passed. */
    protected static boolean waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
