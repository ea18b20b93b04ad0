/*
 * Follows one video news along two paths. A tap in FlowActivity's list for tag -1009 must start an
 * ACTION_VIEW intent on the YouTube watch URL and mark the news read. A DeepLinkActivity intent
 * for the same news must instead open VideoActivity, whose web view loads that URL.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.widget.ListView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** A video of the videos topic plays in YouTube; opened from a link, in the video screen. */
public class VideoTest extends ReaderSupport {

    @Test
    public void aVideoPlaysInYouTubeOrInTheVideoScreen() throws Exception {
        reader();
        // The tag is made from its id alone; its name is null.
        Tag videos = Tag.makeTag(app, -1009, null, 0, null);
        FlowActivity flow = start(FlowActivity.class, videos);
        ListView list = (ListView) flow.findViewById(R.id.list);
        // The flow for this tag must hold exactly one news; its title is checked in the first row.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        News video = (News) list.getAdapter().getItem(0);
        assertEquals("Résumé vidéo de la soirée de championnat", text(list.getChildAt(0), R.id.title));

        list.getChildAt(0).performClick();
        Intent youtube = Shadows.shadowOf(flow).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=aaaaaaaaaaa", youtube.getDataString());
        // The tap alone marks the news read; nothing else opens it.
        assertTrue(flow.isReadNews(video));

        // A link to the video opens the video screen, which plays it in a web view.
        Intent link = DeepLinkActivity.makeIntent(app, videos, video);
        assertEquals(VideoActivity.class.getName(), link.getComponent().getClassName());
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, link).setup().get();
        // The test expects the WebView as the first child of the group that holds R.id.progress.
        WebView player = (WebView) ((ViewGroup) screen.findViewById(R.id.progress).getParent()).getChildAt(0);
        assertEquals("https://www.youtube.com/watch?v=aaaaaaaaaaa", Shadows.shadowOf(player).getLastLoadedUrl());
    }
}
