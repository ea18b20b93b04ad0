/*
 * Checks that WeChat's callback activity, named from the app's package, resolves through the
 * package manager to WXEntryActivity and is exported. It also checks that the activity finishes
 * during setup without starting another screen.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.solvarex.appygeek.wxapi.WXEntryActivity;

/** WeChat calls back the app's <package>.wxapi.WXEntryActivity, which closes at once. */
public class WeChatCallbackTest extends JobSupport {

    @Test
    public void callbackClosesAtOnce() {
        // WeChat addresses the activity by name in the app's package.
        Intent callback = new Intent().setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity")
                .putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_errcode", 0);
        // Resolving through the package manager tests the manifest entry, not just that the class
        // exists.
        ActivityInfo info = app.getPackageManager().resolveActivity(callback, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), info.name);
        // Only an exported activity can be started by another app, which a callback needs.
        assertTrue(info.exported);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
        // Even with a response in its extras, the activity only closes.
        assertTrue(entry.isFinishing());
        // A null next intent shows that no follow-up screen was started.
        assertNull(Shadows.shadowOf(entry).getNextStartedActivity());
    }
}
