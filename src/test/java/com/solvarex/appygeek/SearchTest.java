/*
 * Drives search end to end under Robolectric. A typed query is searched only after a pause and
 * once it is longer than one letter, and completing a result starts the flow screen with that tag
 * and closes search. A registered speech recognizer makes the voice button show, and its first
 * match fills the field and is searched the same way. Taps on a catalog cell then toggle a
 * favorite, and oneFeed reads the user's feed back from the CMS to see each change. The catalog
 * checks depend on the CMS state that the first tap leaves behind.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.ext.content.IntentUtils;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;

/** Typed and voice search of tags, and the catalog. */
public class SearchTest extends UserJobSupport {

    @Test
    public void searchOpensTheFlowOfAPickedTagAndTheCatalogMakesFavorites() throws Exception {
        user();
        // A speech recognizer on the device shows the voice button.
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        // Registering the component alone is not enough: the ACTION_RECOGNIZE_SPEECH filter on the
        // next line is what makes a query for recognizers resolve to it, and both must be in place
        // before any search screen is built.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.edit);

        // One letter is too short: no search starts.
        edit.setText("B");
        // Two seconds is more than the one-second pause that lets "Base" be searched, so a null
        // adapter here shows the single letter was ignored and is not just still pending.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(edit.getAdapter());

        edit.setText("Base");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The idle only lets the delayed search begin; waitFor keeps polling because the adapter
        // may fill later.
        assertTrue(waitFor(() -> edit.getAdapter() != null && edit.getAdapter().getCount() > 0));
        ListAdapter results = edit.getAdapter();
        // Exactly one tag matches "Base".
        assertEquals(1, results.getCount());
        assertEquals("Baseball", ((Tag) results.getItem(0)).name);

        // performCompletion takes the selected row as a user pick, which the screen answers by
        // starting FlowActivity.
        edit.setListSelection(0);
        edit.performCompletion();
        Intent flow = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        // The tag travels as extra "arg0"; the Tag class loader is passed so it can be read back,
        // and id 301 is the Baseball tag.
        assertEquals(301, ((Tag) IntentUtils.getIntentExtra(flow, "arg0", Tag.class.getClassLoader())).id);
        assertTrue(search.isFinishing());

        // Voice: the recognizer's first match goes into the field and is searched.
        SearchActivity voice = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        // Visible only because a recognizer was registered above.
        View speak = voice.findViewById(R.id.speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        // The click asks for a result, and the recorded intent is kept so the test can answer that
        // exact request.
        Intent asked = Shadows.shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> matches = new ArrayList<String>();
        matches.add("elections");
        matches.add("election");
        // Two matches come back; only the first, "elections", is expected in the field.
        Shadows.shadowOf(voice).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches));
        AutoCompleteTextView field = (AutoCompleteTextView) voice.findViewById(R.id.edit);
        assertEquals("elections", field.getText().toString());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0));
        // The spoken lowercase word still finds the tag "Elections".
        assertEquals("Elections", ((Tag) field.getAdapter().getItem(0)).name);

        // The catalog: a tap on a topic makes it a favorite, kept by the CMS (its One Feed then
        // holds that topic's news only); a second tap takes it back.
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, new Intent(app, CatalogActivity.class)).setup().get();
        GridView grid = (GridView) catalog.findViewById(R.id.grid);
        assertTrue(waitFor(() -> grid.getAdapter() != null));
        // Keeps the index of the last cell named Baseball; if none exists it stays -1.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if ("Baseball".equals(((Tag) grid.getAdapter().getItem(i)).name)) position = i;
        Tag baseball = (Tag) grid.getAdapter().getItem(position);
        assertFalse(catalog.isFavorite(baseball));
        // One cell view is built and passed to both taps, so its check box can be read after the
        // first.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        assertTrue(catalog.isFavorite(baseball));
        assertTrue(((CheckedTextView) cell.findViewById(R.id.check)).isChecked());
        // Polls until the CMS reports a One Feed with only news 3001.
        assertTrue(waitFor(() -> oneFeed().equals("[3001]")));
        grid.performItemClick(cell, position, position);
        assertFalse(catalog.isFavorite(baseball));
        // Once the favorite is taken back, the feed holds 3001 and 3002 again.
        assertTrue(waitFor(() -> oneFeed().equals("[3001,3002]")));
    }

    /** Ids of the news of the user's One Feed (tag -1014) at the CMS stand-in. */
    private String oneFeed() {
        try {
            org.json.JSONArray news = new org.json.JSONObject(cms("flow", "tag_id=" + API.getTagId(-1014))).getJSONArray("news");
            StringBuilder ids = new StringBuilder();
            // Joins the ids in order with commas, so ids 3001 and 3002 give "[3001,3002]".
            for (int i = 0; i < news.length(); i++) ids.append(i > 0 ? "," : "").append(news.getJSONObject(i).getInt("id"));
            return "[" + ids + "]";
        } catch (Exception e) {
            // Any request or JSON failure is rethrown unchecked, so the method declares no checked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
