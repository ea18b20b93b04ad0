/*
 * Runs the notification settings screen. Before the preferences are inflated it seeds default
 * values, then it fills the custom-news list from the favorite tags and wires listeners.
 * onSharedPreferenceChanged then recomputes every summary and enabled state from the stored
 * settings. The change handlers report switch and tag toggles to Stats and preview the chosen
 * sound. A debug-only test entry fetches one breaking-news article in the background and sends a
 * PUSH intent to NotificationService. finish restarts the notification service and asks it to
 * poll. The settings listener registered in onCreate is removed in onDestroy.
 */
package com.solvarex.appygeek;

import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.MultiSelectListPreference;
import android.ext.util.ArrayUtils;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.google.gcm.PushReceiver;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.notifs.NotificationService;
import com.solvarex.appygeek.notifs.Notifications;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MultiSelectListPreference.OnPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setDefaultValue("digest", Notifications.hasDigestByDefault(this));
        setDefaultValue("breaking_news", Notifications.hasBreakingNewsByDefault(this));
        // The sound setting is stored as a string: "custom", or the literal text "null" for
        // silence. Both onSharedPreferenceChanged and onPreferenceChange compare against that
        // text.
        setDefaultValue("notifs_sound_", Notifications.hasSoundByDefault(this) ? "custom" : "null");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_notifs);
        SharedPreferences settings = getSharedPreferences();
        settings.registerOnSharedPreferenceChangeListener(this);
        ArrayList<Tag> favorites = Database.loadFavorites(this);
        Collections.sort(favorites, Tag.ORDER_BY_NAME);
        // Fake favorites are inserted at the front, so they stay ahead of the name-sorted
        // favorites and keep their own order.
        favorites.addAll(0, Database.loadFakeFavorites(this));
        // The loop walks backwards so that removing an element never shifts an index that is still
        // to be visited.
        for (int i = favorites.size() - 1; i >= 0; i--)
        {
            Tag tag = favorites.get(i);
            // digest (-1015) and breaking news (-1003) have their own switches
            if (tag.id==-1015 || tag.id==-1003 || !tag.isNotifiable())
                favorites.remove(tag);
        }
        SwitchPreference digest = (SwitchPreference)findPreference("digest");
        digest.setOnPreferenceChangeListener(this);
        SwitchPreference breaking_news = (SwitchPreference)findPreference("breaking_news");
        breaking_news.setOnPreferenceChangeListener(this);
        MultiSelectListPreference custom_news = (MultiSelectListPreference)findPreference("custom_news");
        custom_news.setEntries(getTagEntries(favorites));
        custom_news.setEntryValues(getTagEntryValues(favorites));
        // The cast selects the per-item listener overload, which routes each checkbox toggle to
        // the three-argument onPreferenceChange.
        custom_news.setOnPreferenceChangeListener((MultiSelectListPreference.OnPreferenceChangeListener)this);
        ListPreference sound = (ListPreference)findPreference("notifs_sound_");
        // The "custom" entry label is a format string. The app name is substituted into the
        // entries array in place.
        int index = sound.findIndexOfValue("custom");
        sound.getEntries()[index] = getString(sound.getEntries()[index], getAppName());
        sound.setOnPreferenceChangeListener(this);
        // Debug mode comes from the stored "debug" boolean (see PreferenceActivity.isDebug).
        // Outside debug mode, the three diagnostic entries are removed from the screen.
        if (isDebug())
        {
            Preference test = findPreference("notifs_test");
            test.setOnPreferenceClickListener(this);
            Preference push = findPreference("notifs_push");
            push.setSummary(getPushStatus());
            Preference token = findPreference("notifs_token");
            token.setSummary(getPushToken());
        }
        else
        {
            removePreference("notifs_test");
            removePreference("notifs_push");
            removePreference("notifs_token");
        }
        // The call uses a null key to set all summaries and enabled states once at creation. The
        // handler ignores the key anyway.
        onSharedPreferenceChanged(settings, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Stats.onOpenSettings("notifications");
    }

    @Override
    protected void onDestroy()
    {
        SharedPreferences settings = getSharedPreferences();
        settings.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Builds the display labels in list order. Index i here and in getTagEntryValues refer to the
     * same tag, and the per-item change handler relies on that.
     */
    private String[] getTagEntries(ArrayList<Tag> tags)
    {
        String[] entries = new String[tags.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = API.getTagInternationalName(tags.get(i));
        return entries;
    }

    /**
     * Entry values are the tag ids as decimal strings, for example id 42 becomes "42". They are
     * parsed back with Integer.parseInt when an item is toggled.
     */
    private String[] getTagEntryValues(ArrayList<Tag> tags)
    {
        String[] entryValues = new String[tags.size()];
        for (int i = 0; i < entryValues.length; i++)
            entryValues[i] = ""+tags.get(i).id;
        return entryValues;
    }

    private String getString(CharSequence format, Object arg)
    {
        return String.format(format.toString(), arg);
    }

    /**
     * Counts only the selected values that are still offered as entries, so a stored id that is no
     * longer listed is ignored. For example, entries {"12","40","7"} with values {"40","99"} give
     * n = 1. The three resource ids id, id+1 and id+2 are handed to ResourcesUtils, which picks
     * the string for n.
     */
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
        SwitchPreference digest = (SwitchPreference)findPreference("digest");
        digest.setSummary(getString(R.string.notifs_digest_summary, getString(R.string.tag_digest)));
        SwitchPreference breaking_news = (SwitchPreference)findPreference("breaking_news");
        breaking_news.setSummary(getString(R.string.notifs_breaking_news_summary, getString(R.string.tag_breaking_news)));
        MultiSelectListPreference custom_news = (MultiSelectListPreference)findPreference("custom_news");
        custom_news.setSummary(getQuantityString(R.string.notifs_custom_news_summary, custom_news.getEntryValues(), custom_news.getValues()));
        boolean hasBreakingNews = Notifications.isNotificationsEnabled(this, -1003);
        boolean hasTagNews = Notifications.isNotificationsEnabled(this, 0);
        boolean hasNews = hasBreakingNews || hasTagNews;
        // Push counts only when this device is registered and the server "push" setting is
        // nonzero.
        boolean hasPush = PushReceiver.isRegistered(this) && API.getInt("push")!=0;
        // Polling is needed when breaking news is on without push, or when any tag news is on.
        // Example: breaking news on, push available, tag news off gives hasPoll false, so the
        // delay setting is disabled.
        boolean hasPoll = hasBreakingNews&&!hasPush || hasTagNews;
        ListPreference delay = (ListPreference)findPreference("notifs_delay");
        delay.setEnabled(hasPoll);
        delay.setSummary(getString(R.string.notifs_delay_summary, delay.getEntry()));
        SwitchPreference silent = (SwitchPreference)findPreference("notifs_silent");
        silent.setEnabled(hasNews);
        ListPreference sound = (ListPreference)findPreference("notifs_sound_");
        sound.setEnabled(hasNews);
        sound.setSummary(getString(R.string.notifs_sound_summary, sound.getEntry()));
        SwitchPreference once = (SwitchPreference)findPreference("notifs_once");
        // "Once" depends on a sound being chosen, so it is disabled when the sound value is
        // "null".
        once.setEnabled(hasNews && !sound.getValue().equals("null"));
    }

    private void test()
    {
        new AsyncTask<Tag>(this)
        {
            @Override
            protected void doInBackground() throws Exception
            {
                // The test builds the breaking-news tag (-1003) and fetches its flow in the
                // background. publishProgress hands the filled tag to onProgressUpdate.
                Tag tag = Tag.makeTag(NotificationsActivity.this, -1003, null, 0, null);
                tag.flow = API.getFlow(NotificationsActivity.this, tag, 1, 0, 1, false, "test");
                publishProgress(tag);
            }
            @Override
            protected void onProgressUpdate(Tag tag)
            {
                ArrayList<News> articles = tag.flow;
                News last_news = articles.size()>0 ? articles.get(0) : null;
                Bundle extras = new Bundle();
                extras.putString("tagId", ""+tag.id);
                extras.putString("tagName", tag.name);
                // An empty flow sends article id "0". All extras are strings, shaped like the data
                // a PUSH action carries.
                extras.putString("articleId", last_news!=null ? ""+last_news.id : "0");
                Intent intent = new Intent(NotificationsActivity.this, NotificationService.class);
                intent.setAction("notifs.intent.action.PUSH");
                intent.putExtras(extras);
                NotificationsActivity.this.startService(intent);
            }
        }.execute();
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Every click is reported as handled. Only "notifs_test" triggers an action.
        String key = preference.getKey();
        switch (key)
        {
            case "notifs_test":
                test();
                break;
        }
        return true;
    }

    /**
     * This only records the toggle with Stats. The setting itself is kept by the preference,
     * because the change handlers return true.
     */
    private void setNotifications(int tagId, String tagName, int regionId, boolean active)
    {
        Tag tag = Tag.makeTag(this, tagId, tagName, regionId, null);
        if (active)
            Stats.onActivateNotification(tag);
        else
            Stats.onDesactivateNotification(tag);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        switch (key)
        {
            case "digest":
                setNotifications(-1015, null, 0, (Boolean)newValue);
                break;
            case "breaking_news":
                setNotifications(-1003, null, 0, (Boolean)newValue);
                break;
            case "notifs_sound_":
                // A preview plays for any value except "null": "custom" plays "notif", and
                // everything else plays "default".
                if (!newValue.equals("null"))
                    Notifications.playNotification(this, newValue.equals("custom") ? "notif" : "default");
                break;
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(MultiSelectListPreference preference, int which, Object newValue)
    {
        String key = preference.getKey();
        switch (key)
        {
            case "custom_news":
                // "which" indexes both the entries and the entry values, which line up because
                // both were built from the same filtered list. newValue is the item's new checked
                // state.
                int tagId = Integer.parseInt(preference.getEntryValues()[which].toString());
                String tagName = preference.getEntries()[which].toString();
                setNotifications(tagId, tagName, 0, (Boolean)newValue);
                break;
        }
        return true;
    }

    private String getPushStatus()
    {
        boolean hasPush = PushReceiver.isRegistered(this);
        // In this debug summary, polling is on whenever push is unregistered or disabled by the
        // server. Unlike onSharedPreferenceChanged, it ignores which news types are enabled.
        boolean hasPoll = !hasPush || API.getInt("push")==0;
        return "Push " + status(hasPush) + " - Poll " + status(hasPoll);
    }

    private String getPushToken()
    {
        return PushReceiver.getRegistrationId(this);
    }

    private static String status(boolean enabled)
    {
        return enabled ? "enabled" : "disabled";
    }

    private void poll()
    {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("notifs.intent.action.POLL");
        startService(intent);
    }

    @Override
    public void finish()
    {
        Notifications.startService(this);
        poll();
        super.finish();
    }
}
