/*
 * Drives one signed-in reader through opening a news and sharing it, then checks that each
 * analytics back end recorded its part. The setup signs an account in through API.syncAccount. It
 * also zeroes the static m_count of Stats by reflection and empties the EVENTS lists of
 * FlurryAgent, Adjust and AppsFlyerLib, so the test sees only its own events. The test then opens
 * NewsActivity on the flow's first news, shares it to a mail activity named by hand and stops the
 * screen. Finally it polls the server on the test's port until the read counter and the shared
 * news id show up there.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.social.ShareProvider;
import com.solvarex.appygeek.stats.Stats;

/** The Stats events of reading and sharing a news reach Flurry, infoc, the social activities, Adjust and AppsFlyer. */
public class StatsTest extends JobSupport {

    /**
     * The account that syncAccount returned; its id selects the activities list that the test
     * reads back.
     */
    private Account me;

    @Before
    public void signedInReader() throws Exception {
        startedReader();
        Account login = new Account();
        login.provider = "MR";
        login.email = "claire@example.com";
        login.password = "secret";
        // The returned account, not the login object, is signed in and kept, because only it
        // carries the id.
        me = API.syncAccount(app, login);
        AccountManager.setAccount(app, me);
        // Stats counts the started screens over the whole JVM; those of earlier tests never stopped.
        Field count = Stats.class.getDeclaredField("m_count");
        count.setAccessible(true);
        // A null target writes the static field; the counter restarts at zero for this test's
        // screens.
        count.setInt(null, 0);
        // Earlier tests' recorded calls are dropped so the asserts below can match only this
        // test's calls.
        FlurryAgent.EVENTS.clear();
        Adjust.EVENTS.clear();
        AppsFlyerLib.EVENTS.clear();
    }

    private String get(String path) throws Exception {
        // Reads a path from the server on the test's port as UTF-8; try-with-resources closes the
        // stream even when reading fails.
        try (InputStream in = new URL("http://localhost:" + port + "/" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void readingAndSharingANewsReachEachBackEnd() throws Exception {
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        ArrayList<News> flow = API.getFlow(app, football, 1, 0, 20, false);
        News read = flow.get(0);
        // The extras arg0 to arg3 carry the tag, the value 1, the whole flow and the id of the
        // news to open.
        Intent intent = new Intent(app, NewsActivity.class).putExtra("arg0", football).putExtra("arg1", 1)
                .putExtra("arg2", flow).putExtra("arg3", read.id);
        ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class, intent).setup();
        waitFor(() -> true);

        // The share target is given only by package and activity name, which is all ShareProvider
        // receives about the chosen app.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        new ShareProvider(controller.get(), 0).startActivity(controller.get(), mail, read, 0, false);
        // The reader leaves the app.
        controller.pause().stop();

        // Each message prints the whole recorded list, so a failure shows what was recorded
        // instead.
        assertTrue(FlurryAgent.EVENTS.toString(), FlurryAgent.EVENTS.stream().anyMatch(e -> e.startsWith("onEvent SHARE_ARTICLE")));
        // Adjust must have seen both a resume and a pause; the setup() and pause() calls above
        // drive them.
        assertTrue(Adjust.EVENTS.toString(), Adjust.EVENTS.contains("onResume") && Adjust.EVENTS.contains("onPause"));
        assertTrue(AppsFlyerLib.EVENTS.toString(), AppsFlyerLib.EVENTS.contains("startTracking appsflyer-dev-key"));
        // The server side is polled because the check can run before the events arrive; any failed
        // request counts as not yet. The activity entry must carry a=<news id> in its params.
        assertTrue(waitFor(() -> {
            try {
                return get("infoc").contains("newsrepublicsohu_readnum")
                        && get("activities?id=" + me.id + "&before=0").contains("\"params\":\"a=" + read.id + "\"");
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
