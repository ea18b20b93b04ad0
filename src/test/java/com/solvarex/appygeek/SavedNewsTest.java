/*
 * Exercises saved news in the reader: opening a news marks it read, a mood from the rating dialog
 * adds its rating to the flags, and the save menu item saves a news or, on a second click, deletes
 * it. Each effect is checked in the Database, and Home then shows the saved news as the last tile
 * of its grid.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.ext.widget.ViewSlider;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

/** News read, rated, saved and deleted in the reader, kept on disk; saved news at home. */
@Config(qualifiers = "fr-rFR")
public class SavedNewsTest extends UserDataSupport {

    /** The reader on the news newsId of the flow of tag, as a flow's list opens it. */
    private NewsActivity read(Tag tag, int newsId) throws Exception {
        Object[] args = { tag, 1, new ArrayList<Item>(API.getFlow(app, tag, 1, 0, 20, false)), newsId };
        Intent intent = new Intent(app, NewsActivity.class);
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so the toast and saves after a click are done
        // before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickSave(NewsActivity reader) {
        Shadows.shadowOf(reader).clickMenuItem(R.id.save);
        idle();
    }

    @Test
    public void readRateSaveAndDelete() throws Exception {
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        NewsActivity reader = read(football, 1006);
        // Opening the news sets bit 1 of its flags, the read mark.
        assertTrue(waitFor(() -> (Database.loadNewsFlags(app).get(1006) & 1) != 0));

        // The second mood of the moods under the news: read and rated 2.
        ((ViewSlider) reader.findViewById(R.id.slider)).getCurrentView().findViewById(R.id.rate).performClick();
        ViewGroup moods = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        while (moods.getChildCount() == 1) moods = (ViewGroup) moods.getChildAt(0);
        // The mood row is reached by unwrapping single-child groups; its second child is clicked.
        moods.getChildAt(1).performClick();
        idle();
        // Read plus rating 2 shifted two bits: 1 | 2 << 2 = 1 | 8 = 9.
        assertTrue(waitFor(() -> Database.loadNewsFlags(app).get(1006) == (1 | 2 << 2)));

        clickSave(reader);
        assertEquals(app.getString(R.string.news_saved), ShadowToast.getTextOfLatestToast());
        clickSave(read(football, 1010));
        assertTrue(waitFor(() -> Database.loadNews(app).size() == 2));

        // Saving news 1006 again removes it, leaving only 1010.
        clickSave(reader);
        assertEquals(app.getString(R.string.news_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> Database.loadNews(app).size() == 1 && Database.loadNews(app).get(0).id == 1010));

        // The saved news are a favorite of their own at home.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.grid_);
        Tag saved = (Tag) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
        // The last tile stands for the saved news; its count 1 is the one news left after the
        // deletion.
        assertEquals(-1002, saved.id);
        assertEquals(1, saved.count);
    }
}
