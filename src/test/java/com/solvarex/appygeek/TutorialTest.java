/*
 * Checks TutorialActivity, the overlay that the screens start. Each tutorial is built from
 * positional extras arg0, arg1 and so on. It must show its text and finish on a tap of its content
 * view, which may start a next screen. HomeActivity starts the catalog tutorial itself for a
 * returning user with a Baseball tag and a sessions count of 3. The test builds the other
 * tutorials directly with tutorial().
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.cms.Tag;

/** The tutorial overlays, as the screens start them. */
public class TutorialTest extends ScreenJobSupport {

    /** Shows the tutorial, taps it; what the tap started. */
    private Intent tap(Intent intent, String text) {
        // setup() takes the activity through create, start and resume, so its layout exists before
        // its text is searched.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertTrue(texts(tutorial.getWindow().getDecorView()).contains(text));
        tutorial.findViewById(android.R.id.content).performClick();
        assertTrue(tutorial.isFinishing());
        // The intent the tap started, or null when the tutorial only closed.
        return Shadows.shadowOf(tutorial).getNextStartedActivity();
    }

    private Intent tutorial(Object... args) {
        Intent intent = new Intent(app, TutorialActivity.class);
        // In the calls below arg0 holds the tutorial number and any later value is its argument,
        // such as a Tag or a string.
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        return intent;
    }

    @Test
    public void tutorialsOverlayTheScreenUntilTapped() throws Exception {
        Tag baseball = tag(301, "Baseball", 3);
        returning(baseball);
        // A sessions count of 3 in HomeActivity's preferences is written before Home starts; with
        // it Home opens the catalog tutorial.
        Preferences.getSharedPreferences(app, HomeActivity.class).edit().putInt("sessions", 3).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent[] catalogTutorial = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled; the loop ends at
        // the first non-null one.
        assertTrue(waitFor(() -> (catalogTutorial[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null));
        // Tapping the catalog tutorial must go on to CatalogActivity.
        assertEquals(CatalogActivity.class.getName(), tap(catalogTutorial[0], "Add topics from the catalog.").getComponent().getClassName());

        Intent cloud = tap(tutorial(2, baseball), "See the topics\u2122 of this flow as a cloud.");
        assertEquals(CloudActivity.class.getName(), cloud.getComponent().getClassName());
        // The cloud screen gets the same tag the tutorial was given, id 301.
        assertEquals(301, ((Tag) cloud.getParcelableExtra("arg0")).id);

        assertNull(tap(tutorial(0), "Touch and hold a topic to move or remove it."));
        assertNull(tap(tutorial(3, baseball), "Add this topic to your favorites."));
        assertNull(tap(tutorial(4), "The more you read, the better your news fit you."));
        assertNull(tap(tutorial(5), "Swipe to read the next news."));
        // With a string in place of a Tag, the same cloud tutorial starts no screen.
        assertNull(tap(tutorial(2, "test"), "See the topics\u2122 of this flow as a cloud.")); // the debug screen's preview

        // A tutorial that does not exist closes at once.
        assertTrue(Robolectric.buildActivity(TutorialActivity.class, tutorial(6)).setup().get().isFinishing());
    }
}
