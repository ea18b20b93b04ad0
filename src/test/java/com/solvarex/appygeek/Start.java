/*
 * Runs the app's real start path once under Robolectric and records its first screen. The CMS
 * server starts first and is stopped in the finally block even if a step fails. The launcher
 * intent comes from the package manager and drives SplashActivity; a loop of up to 30 seconds in
 * 50 ms steps accepts any showing dialog and idles the main looper until the splash starts another
 * activity. That activity is built from its intent, given about two seconds to settle, then its
 * visible texts are printed and its window drawn to a PNG.
 */
package com.solvarex.appygeek;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app as Android does, in Robolectric: the CMS stand-in on port 8080 (the app's
 * default address), the Application named in the manifest, then the LAUNCHER activity through
 * its intent, accepting the disclaimer as a person would, until its first screen. Prints that
 * screen's visible text and saves target/start.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        cmsserver.CmsServer.start(8080);
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // Resolves the manifest's LAUNCHER activity for this package.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            Intent next;
            // Ends once the splash has started an activity or after 30 seconds; on timeout next
            // stays null and building the first screen throws.
            for (long end = System.currentTimeMillis() + 30000; (next = Shadows.shadowOf(screen).getNextStartedActivity()) == null
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // Accepts whichever dialog is on top, as a person would tap its positive button.
                if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            // The class named in the started intent is built with that intent, through an
            // unchecked cast.
            Activity first = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                    .setup().get();
            // 40 idles 50 ms apart, about two seconds, let work posted by the first screen run.
            for (int i = 0; i < 40; i++) {
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = first.getWindow().getDecorView();
            System.out.println("First screen: " + first.getClass().getSimpleName());
            print(root);
            // The size comes from layout under w360dp-h640dp-xhdpi: xhdpi is 2x density, so 360 by
            // 640 dp gives a 720 by 1280 pixel bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            cmsserver.CmsServer.stop();
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown()) return;
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
