/*
 * Holds the display settings screen, which keeps the font size summary in step with the stored
 * value, rebuilds itself when the theme changes, and offers a reset of favorite layouts. onCreate
 * registers this activity as listener for preference changes and clicks, and onDestroy unregisters
 * it again. The reset path loads real and fake favorites, clears their position and size, saves
 * them back, and then restarts the task at the home screen.
 */
package com.solvarex.appygeek;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

public class DisplayActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        addPreferencesFromResource(R.xml.settings_display);

        SharedPreferences prefs = getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        Preference reset = findPreference("reset");
        reset.setOnPreferenceClickListener(this);

        Preference theme = findPreference("theme");
        theme.setOnPreferenceChangeListener(this);
        // Calling the listener once with a null key fills the font size summary before any change
        // happens. The key is ignored there anyway.
        onSharedPreferenceChanged(prefs, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Stats.onOpenSettings("display");
    }

    @Override
    protected void onDestroy()
    {
        SharedPreferences prefs = getSharedPreferences();
        // Unregisters the listener that onCreate registered, so the preferences no longer call
        // back into a destroyed activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Clears the stored position and size of every real and fake favorite and saves them back
     * after BaseActivity.clearFavorites, which drops the favorites it holds and the stored ones.
     */
    private void resetFavorites()
    {
        // The favorites are loaded before clearFavorites runs, because clearing drops the stored
        // copies that are about to be saved back.
        ArrayList<Tag> favorites = Database.loadFavorites(this);
        BaseActivity.clearFavorites(this);
        resetFavorites(favorites);
        Database.saveFavorites(this, favorites);

        favorites = Database.loadFakeFavorites(this);

        // One extra fake favorite, fetched with a fixed argument, is added so its layout is reset
        // and saved along with the others.
        favorites.add(Database.loadFakeFavorite(this, -1002));
        resetFavorites(favorites);
        for (Tag tag : favorites)
        {
            Database.saveFakeFavorite(this, tag);
        }
    }

    /**
     * Uses -1 for position, width and height in every tag; the list is changed in place and the
     * caller saves it.
     */
    private void resetFavorites(ArrayList<Tag> favorites)
    {
        for (Tag tag : favorites)
        {
            tag.position = -1;
            tag.width = -1;
            tag.height = -1;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        ListPreference font_size = (ListPreference) findPreference("fontSize_");
        // Runs on any key change and always recomputes the summary from the entry currently
        // selected for "fontSize_".
        font_size.setSummary(getString(R.string.settings_font_size_summary, font_size.getEntry()));
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue)
    {
        String key = pref.getKey();
        switch (key)
        {
        case "theme":
            // Night mode is on only for the value "dark", and recreate() rebuilds the screen with
            // the new theme. Returning true lets the new value be stored.
            setNightMode(newValue.equals("dark"));
            recreate();
            break;
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        String key = pref.getKey();
        switch (key)
        {
        case "reset":
            resetFavorites();
            // CLEAR_TASK (which needs NEW_TASK) starts the home screen with no earlier activities
            // left in the task.
            startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // finish() closes this screen after the home screen has been started.
            finish();
            break;
        }

        return true;
    }
}
