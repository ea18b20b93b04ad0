/*
 * Opens a topic's flow, taps its second news and follows the reader it starts: paging to the third
 * news, saving it, sharing it, opening its link in the internal browser, then dragging down to go
 * back up to the flow.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.widget.ListView;
import android.ext.widget.ViewSlider;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.widget.InternalBrowser;

/** The article reader opened from a flow pages through its news, saves, shares, opens the link and swipes back. */
public class NewsTest extends ReaderSupport {

    @Test
    public void theReaderPagesSavesSharesOpensTheLinkAndSwipesBack() throws Exception {
        reader();
        Tag football = tag("Football");
        FlowActivity flow = start(FlowActivity.class, football);
        ListView list = (ListView) flow.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        // Row 1 of the three, so the reader is expected to open on page index 1.
        list.getChildAt(1).performClick();

        NewsActivity reader = next(flow, NewsActivity.class);
        ViewSlider pager = (ViewSlider) reader.findViewById(R.id.slider);
        assertEquals(3, pager.getViewCount());
        assertEquals(1, pager.getCurrentViewIndex());
        assertEquals("Résumé vidéo de la soirée de championnat", text(pager.getCurrentView(), R.id.title));

        pager.setCurrentView(2, true);
        View page = pager.getCurrentView();
        assertEquals("Le mercato s'emballe", text(page, R.id.title));
        // The News shown by a page is kept as the page's tag.
        News news = (News) page.getTag();

        // The menu's save item stores the shown news as the first saved news.
        Shadows.shadowOf(reader).clickMenuItem(R.id.save);
        assertTrue(reader.isSavedNews(news));
        assertEquals(news.id, reader.getSavedNews().get(0).id);

        reader.findViewById(R.id.share).performClick();
        Intent share = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(news, share.getExtras().get("arg0"));

        page.findViewById(R.id.more).performClick();
        Intent browser = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), browser.getComponent().getClassName());
        // The internal browser receives the news link in its URL extra.
        assertEquals(news.link, browser.getStringExtra("browser.intent.extra.URL"));

        // Pulling the page down past its top goes back to the topic.
        View swipe = reader.findViewById(R.id.swipe_back);
        // One down at y 100, fifteen moves from 120 to 400 in steps of 20 timed at t plus y, then
        // up at 400 after 500 ms: a 300 px drag downward.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        Intent up = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(football, up.getExtras().get("arg0"));
        // The drag starts the flow on the same tag and finishes the reader.
        assertTrue(reader.isFinishing());
    }
}
