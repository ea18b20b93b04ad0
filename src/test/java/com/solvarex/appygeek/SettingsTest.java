package com.solvarex.appygeek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.ext.widget.ImageViewUtils;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeek.advert.AdvertTest;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Cache;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;

/** The settings root and its Display, Network, Help and Debug screens. */
public class SettingsTest extends JobSupport {

    /**
     * A returning user as the app starts one: the disclaimer accepted before, the Application
     * set up again with it, and a session from the CMS. (JobSupport.returningUser hands
     * Stats.onDisclaimerValidated the Application, which that method casts to an Activity.)
     */
    static void returningUser(android.app.Application app) throws Exception {
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Disclaimer.onReset(app);
        Stats.onCreateApplication(app);
        API.getSession(app, "test");
    }

    /** Taps the row of the preference key, as a tap on the settings list does. */
    static void click(android.preference.PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row " + key);
    }

    /** Taps row index of the list dialog on top. */
    static void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        // A ListPreference closes its dialog through a post to the dialog's window that the test
        // looper does not run: what that post does.
        if (dialog.isShowing()) dialog.dismiss();
        waitFor(() -> true);
    }

    /** Taps OK, whose listener runs from the looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    static List<String> keys(android.preference.PreferenceActivity screen) {
        List<String> keys = new ArrayList<>();
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            keys.add(((Preference) adapter.getItem(i)).getKey());
        return keys;
    }

    /** The title in the screen's bar. */
    static String bar(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.action_bar_).findViewById(R.id.title)).getText().toString();
    }

    static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> cls) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void settingsChangeDisplayNetworkAndHelp() throws Exception {
        returningUser(app);
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        football.position = 3;
        football.width = football.height = 2;
        Database.saveFavorites(app, new ArrayList<>(Arrays.asList(football)));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        assertEquals(Arrays.asList("subscription", "regions", "providers", "display", "notifications", "offline", "network", "help"), keys(settings));
        assertEquals("Settings", bar(settings));
        assertEquals("AppyGeek Premium", settings.findPreference("subscription").getTitle());
        assertEquals("No adverts", settings.findPreference("subscription").getSummary());
        assertEquals("United States", settings.findPreference("regions").getSummary());

        // Display: the dark theme recreates the screen at night; reset clears the favorites' places.
        click(settings, "display");
        Intent intent = Shadows.shadowOf(settings).getNextStartedActivity();
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class, intent).setup();
        DisplayActivity display = controller.get();
        assertEquals("Display", bar(display));
        assertEquals("Large", display.findPreference("fontSize_").getSummary());
        click(display, "theme");
        choose(1);
        assertTrue(display.isNightMode());
        assertTrue(controller.get() != display);
        display = controller.get();
        click(display, "reset");
        Intent home = Shadows.shadowOf(display).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        ArrayList<Tag> favorites = Database.loadFavorites(app);
        assertEquals(1, favorites.size());
        assertEquals(-1, favorites.get(0).position);
        assertEquals(-1, favorites.get(0).width);

        // Network: a lower image quality shows images smaller, after a new start too; clear empties the flow cache.
        API.getFlow(app, football, 1, 0, 10, false, "test");
        assertTrue(Cache.getSize(app) > 0);
        click(settings, "network");
        NetworkActivity network = open(settings, NetworkActivity.class);
        assertEquals("Network", bar(network));
        click(network, "sample_size");
        choose(1);
        assertEquals("Medium", network.findPreference("sample_size").getSummary());
        BitmapFactory.setSampleSize(1); // as a new process starts
        app.onCreate();
        ImageView image = new ImageView(app);
        ImageViewUtils.setImageBitmap(image, API.getImageUrl(app, "http://localhost:" + port + "/media/n1001.png", 320, 200, 48));
        assertTrue(waitFor(() -> image.getDrawable() != null));
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        click(network, "cache_clear");
        assertEquals("0.0 MB", network.findPreference("cache_clear").getSummary());
        assertTrue(waitFor(() -> Cache.getSize(app) == 0));

        // Help: feedback opens the CMS address (no store here: no rate entry); e-mail adds the infos.
        click(settings, "help");
        HelpActivity help = open(settings, HelpActivity.class);
        assertEquals("Help", bar(help));
        assertEquals(Arrays.asList("feedback"), keys(help));
        click(help, "feedback");
        Intent feedback = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("mailto:feedback@example.com", feedback.getDataString());
        HelpActivity.sendEmail(help, API.getUrl("contact"), "Hello");
        Intent mail = Shadows.shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"contact@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello\n\nApplication: AppyGeek 1.0\nEdition: United States\n"));
    }

    /** The debug entry shows with the "debug" preference; its tools store what they set. */
    @Test
    public void debugToolsSetTestIdsTypeRegion() throws Exception {
        returningUser(app);
        Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        assertEquals(Arrays.asList("debug", "help"), keys(settings).subList(7, 9));
        click(settings, "debug");
        DebugActivity debug = open(settings, DebugActivity.class);
        assertEquals("Debug", bar(debug));

        // Test ids: a tap on a type's header row changes nothing; a network row is kept on OK.
        click(debug, "advert_test");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        ok(chooser);
        assertFalse(AdvertTest.hasTestIds(app));
        click(debug, "advert_test");
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 2, 2);
        ok(chooser);
        assertEquals(AdvertTest.getAvailableIds(0)[1], AdvertTest.getTestId(app, 0));
        assertTrue(((SwitchPreference) debug.findPreference("advert_test")).isChecked());

        // A/B type, wizard and tutorial choosers.
        click(debug, "test");
        choose(3);
        assertEquals(2, com.solvarex.appygeek.test.Test.getType(app));
        click(debug, "wizard");
        choose(1);
        assertEquals(Integer.valueOf(1), Shadows.shadowOf(debug).getNextStartedActivity().getExtras().get("arg0"));
        click(debug, "tutorial");
        choose(2);
        Intent tutorial = Shadows.shadowOf(debug).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals("test", tutorial.getStringExtra("arg1"));

        click(debug, "infos");
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("UserId: " + API.getUserId()));

        // Region: a new edition's config and session, then Home on a new task.
        click(debug, "region");
        ((EditTextPreference) debug.findPreference("region")).getEditText().setText("2");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ok(edit);
        assertTrue(waitFor(debug::isFinishing));
        assertEquals(2, API.getRegionId());
        Intent home = Shadows.shadowOf(debug).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }
}
