/*
 * Runs the home screen for a returning reader in the French edition against the local CMS server:
 * the favorites grid, the dialog of new sources, the featured-topic offer, then the four bottom
 * tabs and the search and more buttons. Dialogs and background loads are awaited through waitFor,
 * which idles the main looper for up to 10 s, and filteredOnServer reads the outcome of the
 * sources dialog back from the CMS.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.ext.widget.BottomNavigation;
import android.widget.GridView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.db.Database;

/** The home screen as the splash opens it, in the French edition. */
@Config(qualifiers = "fr-rFR")
public class HomeTest extends ScreenJobSupport {

    /** The showing dialog whose title or message is text, once it is up. */
    private static AlertDialog dialog(String text) {
        // A one-slot array lets the lambda record the match, since a captured local must be
        // effectively final.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // Titles and messages go through String.valueOf, so a dialog without one compares as
            // the text "null" instead of throwing; the last showing match wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && (text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getTitle()))
                        || text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        // Fails with the searched text as the message when no such dialog came up within the wait.
        assertNotNull(text, found[0]);
        return found[0];
    }

    private static String started(HomeActivity home) {
        // Robolectric removes the intent it returns, so each call sees a given start only once;
        // null means nothing was started.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        return next != null ? next.getComponent().getClassName() : null;
    }

    /** Whether the CMS leaves provider provId out of this user's news. */
    private boolean filteredOnServer(int provId) {
        try {
            for (Provider provider : API.getProviders(app, false)) if (provider.id == provId) return provider.filter;
        } catch (Exception e) {
            // Wrapped because the waitFor lambda cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
        // No provider with that id counts as not filtered.
        return false;
    }

    @Test
    public void homeShowsTheFavoritesAndFourTabs() throws Exception {
        returning(tag(101, "Football", 1), tag(103, "Technologie", 1));
        ArrayList<Provider> filter = new ArrayList<Provider>(List.of(Provider.makeProvider(11, "Le Quotidien"), Provider.makeProvider(12, "Sport Matin")));
        // Providers 11 and 12 are stored as already known, so the sources dialog is expected to
        // list just one other source.
        Database.saveFilter(app, filter);
        Intent intent = new Intent(app, HomeActivity.class).putExtra("source", "launcher");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.grid_);
        assertEquals(List.of("Football", "Technologie"), texts(grid));

        // A source new since the last visit: the user leaves it out.
        AlertDialog sources = dialog(home.getString(R.string.dialog_providers_title));
        assertEquals(1, sources.getListView().getAdapter().getCount());
        assertEquals("TechActu", ((Provider) sources.getListView().getAdapter().getItem(0)).name);
        // Ticking the single row and confirming with the positive button leaves that source out;
        // the CMS is polled because the update is sent in the background.
        sources.getListView().performItemClick(null, 0, 0);
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> filteredOnServer(13)));

        // The edition's featured topic, offered once the news of the favorites are in.
        dialog("Ajouter Économie à vos sujets ?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> texts(grid).equals(List.of("Économie", "Football", "Technologie"))));

        BottomNavigation tabs = (BottomNavigation) home.findViewById(R.id.bottom_bar);
        // The bottom bar's children are the tabs by index: 1 the feed, 2 the digest, 3 the
        // account.
        tabs.getChildAt(1).performClick();
        assertTrue(waitFor(() -> texts(home.findViewById(R.id.one_feed)).contains("La croissance repart au troisième trimestre")));
        tabs.getChildAt(2).performClick();
        assertTrue(waitFor(() -> texts(home.findViewById(R.id.digest)).contains(home.getString(R.string.tag_digest))));
        tabs.getChildAt(3).performClick();
        assertTrue(texts(home.findViewById(R.id.account)).contains(home.getString(R.string.account_create)));
        home.findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), started(home));
        tabs.getChildAt(0).performClick();
        home.findViewById(R.id.more).performClick();
        assertEquals(CatalogActivity.class.getName(), started(home));
    }
}
