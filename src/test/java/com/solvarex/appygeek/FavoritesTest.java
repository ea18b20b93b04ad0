/*
 * Toggles favorites from FlowActivity menus and checks the three places they reach: the local
 * database, split into real and fake favorites; the CMS, through its all-my-topics flow; and the
 * home grid. Adding acts at once, while removing goes through a confirmation dialog. Database and
 * CMS writes finish in the background, so each of those checks polls.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

/** Favorites added and removed from a tag's flow, kept on disk, sent to the CMS, shown at home. */
public class FavoritesTest extends UserDataSupport {

    private FlowActivity flow(int id, String name) {
        // Builds and sets up a flow screen for a tag made from id and name, passed as arg0.
        Intent intent = new Intent(app, FlowActivity.class).putExtra("arg0", Tag.makeTag(app, id, name, 0, null));
        return Robolectric.buildActivity(FlowActivity.class, intent).setup().get();
    }

    private static void clickFavorite(FlowActivity flow) {
        Shadows.shadowOf(flow).clickMenuItem(R.id.favorite);
        // Idling the main looper runs the toast or dialog that the menu click posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> ids(ArrayList<Tag> tags) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Tag tag : tags) ids.add(tag.id);
        return ids;
    }

    /** The news of the CMS's "all my topics" flow, made of the favorites it was sent. */
    private List<Integer> cmsMyTopics() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            // Tag -1001 is the all-my-topics flow; up to 50 of its news are read.
            for (News news : API.getFlow(app, Tag.makeTag(app, -1001, null, 0, null), 1, 0, 50, false)) ids.add(news.id);
        } catch (Exception e) {
            // A failed fetch becomes an AssertionError, so the helper can be called inside waitFor
            // lambdas that cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        // Sorted so the comparisons below do not depend on the order the CMS returns.
        java.util.Collections.sort(ids);
        return ids;
    }

    private static List<String> tiles(HomeActivity home) {
        GridView grid = (GridView) home.findViewById(R.id.grid_);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((Tag) grid.getAdapter().getItem(i)).name);
        return names;
    }

    @Test
    public void addRemoveKeepAndSync() throws Exception {
        FlowActivity baseball = flow(301, "Baseball");
        clickFavorite(baseball);
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        clickFavorite(flow(302, "Elections"));
        // Tag -1005, made without a name, goes among the fake favorites rather than the favorites
        // table.
        clickFavorite(flow(-1005, null));

        assertTrue(waitFor(() -> ids(Database.loadFavorites(app)).equals(Arrays.asList(301, 302))));
        assertEquals(Arrays.asList(-1005), ids(Database.loadFakeFavorites(app)));
        // Favorites 301 and 302 come back from the CMS as news 3001 and 3002.
        assertTrue(waitFor(() -> cmsMyTopics().equals(Arrays.asList(3001, 3002))));

        // Removing asks first.
        clickFavorite(baseball);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted, so the removal toast is in place before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> ids(Database.loadFavorites(app)).equals(Arrays.asList(302))));
        assertTrue(waitFor(() -> cmsMyTopics().equals(Arrays.asList(3002))));

        // The home grid shows those left, fake ones first.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The fake favorite -1005 shows first, as Top stories, then the one real favorite left.
        assertEquals(Arrays.asList("Top stories", "Elections"), tiles(home));
    }
}
