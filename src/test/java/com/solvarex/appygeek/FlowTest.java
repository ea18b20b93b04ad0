/*
 * Starts the Football flow, waits for its three news, marks the topic as a favorite and checks
 * that the CMS One Feed then holds the topic's news, before opening the second news. The
 * NewsActivity it opens gets the tag as arg0 and the tapped news id, 1006, as arg3.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.widget.ListView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The flow of a topic lists its news, makes it a favorite and opens a news. */
public class FlowTest extends ReaderSupport {

    @Test
    public void aTopicListsItsNewsBecomesAFavoriteAndOpensOne() throws Exception {
        reader();
        Tag football = tag("Football");
        FlowActivity flow = start(FlowActivity.class, football);
        ListView list = (ListView) flow.findViewById(R.id.list);
        // The adapter is filled in the background, so its count is polled.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        assertEquals("Le club de la capitale s'impose en finale", text(list.getChildAt(0), R.id.title));
        assertEquals("Résumé vidéo de la soirée de championnat", text(list.getChildAt(1), R.id.title));

        Shadows.shadowOf(flow).clickMenuItem(R.id.favorite);
        assertTrue(flow.isFavorite(football));
        // One Feed (-1014) now holds the news of the favorite topics only.
        Tag oneFeed = Tag.makeTag(app, -1014, null, 0, null);
        // Fetch errors count as false, so a failed request simply tries again until waitFor gives
        // up.
        assertTrue(waitFor(() -> {
            try {
                ArrayList<News> feed = API.getFlow(app, oneFeed, 1, 0, 20, false);
                return feed.size() == 3 && feed.get(0).title.equals("Le club de la capitale s'impose en finale");
            } catch (Exception e) {
                return false;
            }
        }));

        list.getChildAt(1).performClick();
        Intent news = Shadows.shadowOf(flow).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(football, news.getExtras().get("arg0"));
        // The second row is news 1006, the video summary, passed as arg3.
        assertEquals(1006, news.getExtras().get("arg3"));
    }
}
