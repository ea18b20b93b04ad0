package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvarex.appygeek.advert.AdvertView;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The in-article advert of each news page: the Test network, and Outbrain's widget for an app article. */
public class AffiliationTest extends JobSupport {

    @Before
    public void returningReader() throws Exception {
        startedReader();
    }

    private static AdvertView affiliation(NewsActivity activity, int page) {
        ViewSlider slider = (ViewSlider) activity.findViewById(R.id.slider);
        slider.setCurrentView(page);
        waitFor(() -> true);
        ViewGroup layout = (ViewGroup) slider.getCurrentView().findViewById(R.id.affiliation);
        assertEquals(View.VISIBLE, layout.getVisibility());
        return (AdvertView) layout.getChildAt(0);
    }

    private static void outbrain(News news) {
        Advert advert = new Advert();
        advert.id = 53;
        advert.type = "HTMLInjection";
        advert.info1 = "MB_2";
        news.adverts.clear();
        news.adverts.add(advert);
    }

    @Test
    public void eachArticleShowsItsInArticleAdvert() throws Exception {
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        ArrayList<News> flow = API.getFlow(app, football, 1, 0, 20, false);
        // The second article is a web article of the app, in https; the third links to the
        // stand-in's own page, which is no article of the app.
        News https = flow.get(1), other = flow.get(2);
        https.shareLink = "https://www.appygeek.example/Web/Article?articleid=" + https.id + "&regionid=1";
        other.shareLink = "http://localhost:" + port + "/article?articleid=" + other.id;
        outbrain(https);
        outbrain(other);

        Intent intent = new Intent(app, NewsActivity.class).putExtra("arg0", football).putExtra("arg1", 1)
                .putExtra("arg2", flow).putExtra("arg3", flow.get(0).id);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();

        // The stand-in's waterfall: the Test network.
        assertEquals("Test", affiliation(news, 0).getName());

        // Outbrain's widget, for the article's page and its edition on the article's host.
        AdvertView widget = affiliation(news, 1);
        assertEquals("Outbrain", widget.getName());
        String html = Shadows.shadowOf((WebView) widget.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("data-src=\"" + https.shareLink + "\""));
        assertTrue(html, html.contains("data-ob-srcUrl=\"https://www.appygeek.example/1\""));

        // No app article, no widget.
        widget = affiliation(news, 2);
        assertNull(Shadows.shadowOf((WebView) widget.getChildAt(0)).getLastLoadDataWithBaseURL());
    }
}
