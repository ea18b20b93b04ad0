/*
 * Checks the source filter from the providers settings screen and from the provider popup of a
 * news, judging each change by which sources the CMS server then reports as hidden. Category rows
 * open on click, a source's check box toggles it, and finishing the screen saves the filter. The
 * second test starts from a filter saved under another edition.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.ext.widget.ViewSlider;
import android.view.View;
import android.widget.ListView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

/** The source filter, from its settings screen and from the provider popup of a news. */
public class ProvidersTest extends UserJobSupport {

    @Test
    public void hiddenSourcesReachTheCms() throws Exception {
        user();
        API.getConfig(app, 1);

        // Settings: Presse comes expanded, Web collapsed; TechActu (Web) is hidden, then back.
        ProvidersActivity screen = Robolectric.buildActivity(ProvidersActivity.class, new Intent(app, ProvidersActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.providers);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals("[Presse, Le Quotidien, Sport Matin, Web]", rows(list));
        click(list, "Web");
        assertEquals("[Presse, Le Quotidien, Sport Matin, Web, TechActu]", rows(list));
        // Position 4 is TechActu only after Web was opened, as the row list above shows.
        View techActu = list.getAdapter().getView(4, null, list);
        techActu.findViewById(R.id.check).performClick();
        // Back (the screen sits over the settings) finishes it, which saves the filter.
        screen.finish();
        // The saved filter is checked on the server side through hidden(), which returns sorted
        // ids, e.g. "[13]" for TechActu alone.
        assertTrue(waitFor(() -> hidden().equals("[13]")));

        // A news of Sport Matin: its provider popup hides that source too.
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        Intent intent = new Intent(app, NewsActivity.class);
        // Passed as extras arg0 to arg3: the topic, 1, no flow list and the news id 1001.
        Object[] args = { football, 1, null, 1001 };
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        ViewSlider slider = (ViewSlider) news.findViewById(R.id.slider);
        // The current page may not yet have its filter button, so both are waited for.
        assertTrue(waitFor(() -> slider.getCurrentView() != null && slider.getCurrentView().findViewById(R.id.filter) != null));
        slider.getCurrentView().findViewById(R.id.filter).performClick();
        ListView menu = listIn(Shadows.shadowOf(app).getLatestPopupWindow().getContentView());
        assertEquals("[" + app.getString(R.string.options_favorite) + ", " + app.getString(R.string.options_filter) + "]", titles(menu));
        // Row 1 is the filter option, as the titles check above shows; the view, position and id
        // are passed as a real click would pass them.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, menu.getAdapter().getItemId(1));
        assertEquals("Sport Matin is hidden", ShadowToast.getTextOfLatestToast());
        // The source hidden from the popup joins 13 on the server, so both ids are now held as
        // hidden.
        assertTrue(waitFor(() -> hidden().equals("[12,13]")));
    }

    @Test
    public void hiddenSourcesOfAnotherEditionAreListedUnderOther() throws Exception {
        user();
        // TechActu, a source of the French edition, was hidden; the edition is now the British one.
        Provider techActu = Provider.makeProvider(13, "TechActu");
        techActu.category = "Web";
        techActu.filter = true;
        ArrayList<Provider> filter = new ArrayList<Provider>();
        filter.add(techActu);
        Database.saveFilter(app, filter);
        // The saved filter names a source of the French edition while the config loaded is edition
        // 2's.
        API.getConfig(app, 2);

        ProvidersActivity screen = Robolectric.buildActivity(ProvidersActivity.class, new Intent(app, ProvidersActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.providers);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals("[Newspapers, City Business, The Daily, Other]", rows(list));
        click(list, "Other");
        assertEquals("[Newspapers, City Business, The Daily, Other, TechActu]", rows(list));
        list.getAdapter().getView(4, null, list).findViewById(R.id.check).performClick();
        screen.finish();
        // Unchecking the row and finishing the screen must save TechActu with its filter flag off.
        assertTrue(waitFor(() -> !Database.loadFilter(app).get(0).filter));
    }

    private static String rows(ListView list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Provider) list.getAdapter().getItem(i)).name);
        return names.toString();
    }

    /**
     * Depth-first search for the first ListView under view; a view that is not a group has no
     * children to try, and null means none was found.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static String titles(ListView menu) {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return titles.toString();
    }

    /**
     * Clicks every row whose name matches, not only the first, passing the position as the id.
     */
    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((Provider) list.getAdapter().getItem(i)).name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Ids of the sources the CMS stand-in has as hidden for this user. */
    private String hidden() {
        try {
            // The server's provider list for this user, each entry with its id and a filter flag.
            JSONArray providers = new JSONObject(cms("providers", "categories=0")).getJSONArray("providers");
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < providers.length(); i++)
                if (providers.getJSONObject(i).getBoolean("filter")) ids.add(providers.getJSONObject(i).getInt("id"));
            java.util.Collections.sort(ids);
            // Sorting and removing spaces gives a fixed form such as "[12,13]" whatever order the
            // server returned.
            return ids.toString().replace(" ", "");
        } catch (Exception e) {
            // Checked exceptions are wrapped so hidden() can be called from a waitFor lambda.
            throw new RuntimeException(e);
        }
    }
}
