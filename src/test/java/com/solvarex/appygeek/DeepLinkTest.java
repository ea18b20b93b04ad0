/*
 * Each test turns a URL into the intent that DeepLinkActivity starts, through open(): the URL is
 * resolved as a browsable VIEW intent, the activity runs until it finishes itself, and the
 * activity it started next is returned. The first test sets the stats stop time to 0, so a web
 * article link starts a new task through the transparent splash. The second builds HomeActivity
 * and sets a recent stop time, so links open their screen with no flags. Tag, gallery, video and
 * missing-article links each lead to their own activity.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.net.Uri;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** A link opens its screen through DeepLinkActivity. */
public class DeepLinkTest extends ScreenJobSupport {

    /** The browser's intent for url, as Android resolves it; what DeepLinkActivity started. */
    private Intent open(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest's filters route the URL to DeepLinkActivity before the intent
        // is aimed at it explicitly.
        assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        view.setClassName(app, DeepLinkActivity.class.getName());
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        // DeepLinkActivity finishes itself once it has chosen a screen, so finishing is polled
        // rather than read once.
        assertTrue(waitFor(link::isFinishing));
        return Shadows.shadowOf(link).getNextStartedActivity();
    }

    @Test
    public void aWebArticleLinkOpensTheArticleInANewSession() throws Exception {
        returning();
        setStats("m_stopTime", 0); // the app is not running

        Intent splash = open("http://appygeek.example/Web/Article?articleid=1001&tagid=101&regionid=1");
        assertEquals(SplashActivity.Transparent.class.getName(), splash.getComponent().getClassName());
        // The cold start must replace any earlier task, so exactly NEW_TASK and CLEAR_TASK are
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());

        // runSplash plays the splash and returns the intent it starts next, which must be the
        // article, with browser as its source.
        Intent article = runSplash(splash);
        assertEquals(NewsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("browser", article.getStringExtra("source"));
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, article).setup().get();
        assertTrue(texts(news.findViewById(R.id.slider)).contains("Le club de la capitale s'impose en finale"));
    }

    @Test
    public void linksOpenedWhileTheAppRunsOpenTheirScreenInTheSession() throws Exception {
        returning();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Sets the stop time 31 minutes back; with HomeActivity built, the links below must open
        // inside the running session.
        setStats("m_stopTime", System.currentTimeMillis() - 31 * 60000); // in use for 31 minutes

        Tag football = tag(101, "Football", 1);
        String link = DeepLinkActivity.getLink(app, football, null, "beam");
        // The link built by getLink is refused by isLink, yet DeepLinkActivity still opens it.
        assertFalse(DeepLinkActivity.isLink(app, link));
        Intent flow = open(link);
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        // No flags at all: the flow joins the current task.
        assertEquals(0, flow.getFlags());
        assertEquals("beam", flow.getStringExtra("source"));
        Tag tag = flow.getParcelableExtra("arg0");
        assertEquals(101, tag.id);
        assertEquals("Football", tag.name);

        Tag photos = tag(-1008, null, 1);
        // Tag -1008, which has no name, carries news 1007; the URI built from both opens
        // GalleryActivity with that news first in arg1.
        Intent gallery = open(DeepLinkActivity.getUri(app, photos, API.getNews(app, photos, 1007, "test"), "beam").toString());
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1007, ((ArrayList<News>) gallery.getSerializableExtra("arg1")).get(0).id);

        // The app's own scheme with tag -1009 leads to VideoActivity, which gets news 1006 as
        // arg2.
        Intent video = open("appygeek://news?regionid=1&articleid=1006&tagid=-1009&tagname=&source=notif");
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1006, ((News) video.getParcelableExtra("arg2")).id);

        // An article the server does not have: its topic opens instead.
        Intent missing = open("http://old.appygeek.example/Web/Article?articleid=999&tagid=102&tagname=Politique");
        // isLink accepts the article URL on the old host but not a Tag page URL on the main host.
        assertTrue(DeepLinkActivity.isLink(app, "http://old.appygeek.example/Web/Article?articleid=999&tagid=102&tagname=Politique"));
        assertFalse(DeepLinkActivity.isLink(app, "http://appygeek.example/Web/Tag?tagid=102"));
        assertEquals(FlowActivity.class.getName(), missing.getComponent().getClassName());
        assertEquals(102, ((Tag) missing.getParcelableExtra("arg0")).id);
    }
}
