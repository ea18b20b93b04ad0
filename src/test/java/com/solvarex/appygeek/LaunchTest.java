/*
 * Launches the splash as the launcher would on a first run, accepts the disclaimer dialog and
 * waits until the splash has started the wizard and is finishing.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;

/** The launcher starts the splash, which shows the disclaimer, opens a session, then the wizard. */
public class LaunchTest extends JobSupport {

    @Test
    public void firstRunGoesThroughTheDisclaimerToTheWizard() {
        // Version "1" is the server's "1.0": no update is offered.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1";
        // The package's launch intent, so the splash gets the same intent a launcher tap sends.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final Intent[] next = new Intent[1];
        // Polled, since the wizard is started only after the background work the accepted
        // disclaimer sets off; the array keeps the intent the lambda read.
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals(WizardActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
