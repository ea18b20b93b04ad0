/*
 * Settings screen for network options, built from an XML preference resource. A single change
 * listener refreshes the summaries of the sample-size and autoplay lists and pushes the chosen
 * sample size into BitmapFactory; it is also called once at creation to set the initial state. The
 * "cache_clear" entry shows the combined size of two caches, and tapping it empties both in the
 * background.
 */
package com.solvarex.appygeek;

import android.content.SharedPreferences;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpCache;
import android.ext.os.SimpleAsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.appygeek.cms.Cache;
import com.solvarex.appygeek.stats.Stats;

public class NetworkActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
  @Override
  protected void onCreate(Bundle state)
  {
    super.onCreate(state);

    //Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.settings_network);

    SharedPreferences prefs = getSharedPreferences();
    // Registered here and unregistered in onDestroy, so summaries follow preference edits only
    // while this screen exists.
    prefs.registerOnSharedPreferenceChangeListener(this);

    Preference clear = findPreference("cache_clear");
    // The summary shows the byte total of both caches, converted to megabytes by size().
    clear.setSummary(size(Cache.getSize(this) + HttpCache.size()));
    clear.setOnPreferenceClickListener(this);

    //Force onSharedPreferenceChanged
    onSharedPreferenceChanged(prefs, null);
  }

  @Override
  protected void onDestroy()
  {
    getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    //Stats
    Stats.onOpenSettings("network");
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    ListPreference sample_size = (ListPreference)findPreference("sample_size");
    sample_size.setSummary(getString(R.string.settings_sample_size_summary, sample_size.getEntry()));

    // The stored value must be a decimal integer string; anything else makes Integer.parseInt
    // throw NumberFormatException.
    int sampleSize = Integer.parseInt(sample_size.getValue());
    BitmapFactory.setSampleSize(sampleSize);

    ListPreference autoplay = (ListPreference)findPreference("autoplay");
    autoplay.setSummary(getString(R.string.settings_autoplay_summary, autoplay.getEntry()));
  }
  
  private void clear()
  {
    // Both clears run off the main thread, so the click handler returns before they finish.
    new SimpleAsyncTask()
    {
      @Override
      protected void doInBackground() throws Exception
      {
        Cache.clear(NetworkActivity.this);
        HttpCache.clear();
      }
    }
    .execute();
  }
  
  private String size(final long bytes)
  {
    String pattern = getString(R.string.offline_cache_clear_summary);
    // Example: 3,145,728 bytes gives 3145728 / 1024 / 1024 = 3.0, formatted by the resource
    // pattern.
    return String.format(pattern, (float)bytes / 1024 / 1024);
  }

  @Override
  public boolean onPreferenceClick(Preference pref)
  {
    String key = pref.getKey();
    switch (key)
    {
      case "cache_clear":
      {
        clear();
        // The summary is reset to zero immediately rather than after the background clear
        // completes.
        pref.setSummary(size(0));
        break;
      }
    }

    // Returns true for every key, so all clicks count as handled.
    return true;
  }
}
