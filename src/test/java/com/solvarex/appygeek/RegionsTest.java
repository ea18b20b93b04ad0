/*
 * Opens the editions screen twice for a user of edition 3: choosing the checked edition only
 * closes the screen, while choosing another loads that edition's config and restarts the app at
 * Home in a fresh task. The helpers wait for the list to load and read its edition names.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Region;

/** Another edition gives a new config and session, and the app restarts at Home. */
public class RegionsTest extends UserJobSupport {

    @Test
    public void anotherEditionRestartsTheAppAtHome() throws Exception {
        user();
        assertEquals(3, API.getRegionId());

        // The edition in use: the screen just closes.
        RegionsActivity same = open();
        ListView list = (ListView) same.findViewById(R.id.regions);
        assertEquals("[France, India, United Kingdom, United States]", names(list));
        // Row 3 carries the check, marking it as the edition in use.
        assertTrue(((CheckedTextView) list.getAdapter().getView(3, null, list).findViewById(R.id.check)).isChecked());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(same.isFinishing());
        // Picking the current edition finishes the screen without starting anything.
        assertNull(Shadows.shadowOf(same).getNextStartedActivity());

        RegionsActivity screen = open();
        list = (ListView) screen.findViewById(R.id.regions);
        // Row 2 is United Kingdom in the names above; the API then reports edition 2 with its
        // British strings.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        final Intent[] home = new Intent[1];
        assertTrue(waitFor(() -> (home[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null));
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        // The old screens go: a new task of Home only.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the two flags checks that both are set while any other flags are ignored.
        assertEquals(flags, home[0].getFlags() & flags);
        assertTrue(screen.isFinishing());
        assertEquals(2, API.getRegionId());
        assertEquals("United Kingdom", API.getRegionName());
        assertEquals("Add Business to your topics?", API.getString("featured"));
    }

    private RegionsActivity open() {
        RegionsActivity screen = Robolectric.buildActivity(RegionsActivity.class, new Intent(app, RegionsActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.regions);
        // The list may have no adapter at first; waiting for it lets callers read and click rows.
        assertTrue(waitFor(() -> list.getAdapter() != null));
        return screen;
    }

    private static String names(ListView list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Region) list.getAdapter().getItem(i)).name);
        return names.toString();
    }
}
