/*
 * Opens a photos topic's flow, waits for its single news and triggers the slide show item of the
 * action bar, then follows into SlideShowActivity. The slide's texts are gathered by a recursive
 * walk, retried inside waitFor until the news title appears, and then the source name, a loaded
 * image and the keep-screen-on window flag are checked.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.cms.Tag;

/** The slide show button of a photos topic shows its news full screen, one image and title at a time. */
public class SlideShowTest extends ReaderSupport {

    @Test
    public void aPhotosTopicShowsItsNewsAsASlideShow() throws Exception {
        reader();
        Tag photos = tag("Photos du jour");
        FlowActivity flow = start(FlowActivity.class, photos);
        GridView grid = (GridView) flow.findViewById(R.id.grid);
        // This topic holds one news at the CMS.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        assertNotNull(actionBar(flow).findItem(R.id.slideshow));
        Shadows.shadowOf(flow).clickMenuItem(R.id.slideshow);

        SlideShowActivity show = next(flow, SlideShowActivity.class);
        // The slide is the first child of the content frame.
        ViewGroup slide = (ViewGroup) ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<String>();
        assertTrue(waitFor(() -> {
            // Cleared on each poll so repeated walks do not pile up duplicates.
            texts.clear();
            collect(slide, texts);
            return texts.contains("Les plus belles photos de la semaine");
        }));
        assertTrue(texts.contains("TechActu"));
        // The image shown is the one brought to the front, under the caption.
        ImageView image = (ImageView) slide.getChildAt(slide.getChildCount() - 2);
        assertTrue(waitFor(() -> image.getDrawable() != null));
        // Tested as a bit of the window flags mask.
        assertTrue((show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
