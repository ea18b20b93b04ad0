package com.packetzoom.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Looper;

import com.solvarex.appygeek.JobSupport;
import com.solvarex.appygeek.SplashActivity;
import com.solvarex.appygeek.widget.Disclaimer;

/** Accepting the disclaimer starts the acceleration client, which applies its network config and follows the app's foreground. */
public class PacketZoomTest extends JobSupport {

    @Test
    public void theDisclaimerStartsTheClientWithItsNetworkConfig() throws Exception {
        // The client is set up once a process; a config saved by an earlier run is read back.
        PacketZoomClient.instance = null;
        Disclaimer.onReset(app);
        app.getSharedPreferences("netcfg", 0).edit().putInt("local-app;673;0", 7).putInt("local-app;673;1", 2 * 1024 * 1024)
                .putInt("local-app;673;2", 20000).putInt("local-app;673;3", 20000).commit();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> PacketZoomClient.isSessionValid()));
        assertEquals("7", System.getProperty("http.maxConnections"));
        assertEquals(2 * 1024 * 1024, HttpResponseCache.getInstalled().maxSize());

        // The app in the background for 5 s, then back.
        splash.pause();
        assertTrue(waitFor(() -> !PacketZoomClient.engine.foreground));
        splash.resume();
        assertTrue(PacketZoomClient.engine.foreground);
    }
}
