package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;

/** Back in the app after a long absence, a new session opens behind a transparent splash. */
public class IdleReturnTest extends ScreenJobSupport {

    @Test
    public void returningAfterTheSessionTimeoutOpensANewSession() throws Exception {
        returning(tag(101, "Football", 1));
        // The catalog tutorial, due from the 3rd session, was seen: Home starts nothing of its own.
        android.ext.preference.Preferences.getSharedPreferences(app, HomeActivity.class).edit().putBoolean("catalog", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        int sessions = SplashActivity.getSessionCount(app);

        // Back after a few minutes: the same session goes on.
        home.pause().stop();
        setStats("m_stopTime", System.currentTimeMillis() - 5 * 60000);
        home.restart().resume();
        assertNull(Shadows.shadowOf(home.get()).getNextStartedActivity());

        // Back after 31 minutes (the CMS's session_timeout is 30).
        home.pause().stop();
        setStats("m_stopTime", System.currentTimeMillis() - 31 * 60000);
        home.restart().resume();
        Intent splash = Shadows.shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SplashActivity.Transparent.class.getName(), splash.getComponent().getClassName());
        assertEquals("background", splash.getStringExtra("source"));

        assertNull(runSplash(splash));
        assertEquals(sessions + 1, SplashActivity.getSessionCount(app));
    }
}
