/*
 * Runs the offline-reading settings screen. It offers a multi-select list of downloadable topics,
 * made of two built-in tags, the fake favorites and the name-sorted favorites, all filtered by
 * isOfflinable. On each settings change it recomputes the summary and enabling: save and
 * scheduling require a topic selection, and time and notification also require the schedule
 * switch. A clear entry shows the combined size of both caches and empties them in the background.
 * On finish it reports the offline configuration to Stats and starts the Offline service.
 */
package com.solvarex.appygeek;

import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpCache;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.MultiSelectListPreference;
import android.ext.preference.TimePreference;
import android.ext.util.ArrayUtils;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Cache;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.offline.Offline;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class OfflineActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_offline);
        SharedPreferences settings = getSharedPreferences();
        settings.registerOnSharedPreferenceChangeListener(this);
        ArrayList<Tag> favorites = Database.loadFavorites(this);
        Collections.sort(favorites, Tag.ORDER_BY_NAME);
        // The resulting order is tag -1014, then -1015, then the fake favorites from index 2, then
        // the sorted favorites.
        favorites.add(0, Tag.makeTag(this, -1014, null, 0, null));
        favorites.add(1, Tag.makeTag(this, -1015, null, 0, null));
        favorites.addAll(2, Database.loadFakeFavorites(this));
        // The loop walks backwards so that removals do not skip the element that slides into the
        // removed slot.
        for (int i = favorites.size() - 1; i >= 0; i--)
        {
            Tag tag = favorites.get(i);
            if (!tag.isOfflinable())
                favorites.remove(tag);
        }
        MultiSelectListPreference topics = (MultiSelectListPreference)findPreference("offline_topics");
        topics.setEntries(getTagEntries(favorites));
        topics.setEntryValues(getTagEntryValues(favorites));
        Preference save = findPreference("offline_save");
        save.setOnPreferenceClickListener(this);
        Preference clear = findPreference("offline_clear");
        // The summary shows the sum of both caches in megabytes.
        clear.setSummary(size(Cache.getSize(this) + HttpCache.size()));
        clear.setOnPreferenceClickListener(this);
        onSharedPreferenceChanged(settings, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Stats.onOpenSettings("offline");
    }

    @Override
    protected void onDestroy()
    {
        SharedPreferences settings = getSharedPreferences();
        settings.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private String[] getTagEntries(ArrayList<Tag> tags)
    {
        String[] entries = new String[tags.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = API.getTagInternationalName(tags.get(i));
        return entries;
    }

    private String[] getTagEntryValues(ArrayList<Tag> tags)
    {
        String[] entryValues = new String[tags.size()];
        for (int i = 0; i < entryValues.length; i++)
            entryValues[i] = ""+tags.get(i).id;
        return entryValues;
    }

    private String getQuantityString(int id, CharSequence[] entryValues, String[] values)
    {
        int n = 0;
        if (entryValues!=null && values!=null)
            for (CharSequence entryValue : entryValues)
                if (ArrayUtils.indexOf(values, entryValue)!=-1)
                    n++;
        return ResourcesUtils.getQuantityString(this, new int[] {id, id+1, id+2}, n);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key)
    {
        MultiSelectListPreference topics = (MultiSelectListPreference)findPreference("offline_topics");
        topics.setSummary(getQuantityString(R.string.offline_topics_summary, topics.getEntryValues(), topics.getValues()));
        // A selection counts as present whenever getValues() is non-null. The schedule switch's
        // state is then read from the preference itself.
        boolean hasTopics = topics.getValues()!=null;
        Preference save = findPreference("offline_save");
        save.setEnabled(hasTopics);
        SwitchPreference cron = (SwitchPreference)findPreference("offline_cron");
        cron.setEnabled(hasTopics);
        boolean hasCron = cron.isChecked();
        TimePreference time = (TimePreference)findPreference("offline_time");
        time.setEnabled(hasTopics && hasCron);
        // The time summary inserts the TimePreference's current value into the resource format
        // string.
        time.setSummary(getString(R.string.offline_time_summary, time.getValue()));
        SwitchPreference notif = (SwitchPreference)findPreference("offline_notif");
        notif.setEnabled(hasTopics && hasCron);
    }

    private void clear()
    {
        // Both caches are cleared off the calling thread. The click handler does not wait for this
        // task to finish.
        new SimpleAsyncTask()
        {
            @Override
            protected void doInBackground() throws Exception
            {
                Cache.clear(OfflineActivity.this);
                HttpCache.clear();
            }
        }.execute();
    }

    private String size(long size)
    {
        String format = getString(R.string.offline_cache_clear_summary);
        // Bytes are divided by 1024*1024 as a float. For example, 3,145,728 bytes becomes 3.0 for
        // the format.
        float size_mo = size/(1024f*1024f);
        return String.format(format, size_mo);
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();
        switch (key)
        {
            case "offline_save":
                Offline.saveFlows(this);
                break;
            case "offline_clear":
                clear();
                // The summary is reset to zero straight away, before the background clear has run.
                preference.setSummary(size(0));
                break;
        }
        return true;
    }

    @Override
    public void finish()
    {
        MultiSelectListPreference topics = (MultiSelectListPreference)findPreference("offline_topics");
        CharSequence[] values = topics.getValues();
        SwitchPreference images = (SwitchPreference)findPreference("offline_images");
        // Stats receives the number of selected topics (0 when nothing is stored), the images
        // switch and a false flag. The Offline service is then started to apply the settings.
        Stats.onStartOffline(values!=null ? values.length : 0, images.isChecked(), false);
        Offline.startService(this);
        super.finish();
    }
}
