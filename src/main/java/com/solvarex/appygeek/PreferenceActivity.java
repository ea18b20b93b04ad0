/*
 * Base class for the settings screens. It forwards each lifecycle step to Stats and places the
 * preference list under a custom action bar. It applies the black theme when night mode is stored
 * and recreates the screen if night mode changed while it was stopped. All helpers share one
 * SharedPreferences obtained from Preferences.getSharedPreferences, used for defaults, the debug
 * flag and night mode. It also offers helpers to hide and restore preferences and to start
 * activities with positional extras.
 */
package com.solvarex.appygeek;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.app.Application;
import android.ext.content.IntentUtils;
import android.ext.content.res.ResourcesUtils;
import android.ext.preference.Preferences;
import android.ext.support.LayoutInflaterCompat;
import android.ext.support.ViewCompat;
import android.ext.widget.AlertUtils;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeek.stats.Stats;

import java.util.HashMap;

public class PreferenceActivity extends android.preference.PreferenceActivity
{
    /**
     * m_restart is set in onRestart and consumed and cleared in onStart, so Stats can tell a
     * restart from a first start.
     */
    private boolean m_restart = false;
    /**
     * Holds the preferences taken off the screen by hidePreference, keyed by preference key, so
     * showPreference can add them back.
     */
    private HashMap<String, Preference> PREFS = new HashMap<>();
    /**
     * m_lastNight holds the night flag last read by isNightMode. onRestart compares it with the
     * stored value.
     */
    private boolean m_lastNight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Stats.onCreateActivity(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        m_restart = true;
        // The screen is recreated only when the stored night flag differs from the one used when
        // the content was last set up.
        handleNightMode();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Stats.onStartActivity(this, m_restart);
        m_restart = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Stats.onPauseActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Stats.onResumeActivity(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Stats.onStopActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Stats.onDestroyActivity(this);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The theme is set before initActionBar inflates any view, so the inflated layouts pick up
        // the black theme.
        if (isNightMode())
            setTheme(R.style.Theme_Black);
        initActionBar(layoutResID);
        ListView lv = getListView();
        if (lv!=null)
        {
            // The list's padding is zeroed, and its selector and divider are taken from the
            // current theme attributes.
            lv.setPadding(0, 0, 0, 0);
            lv.setSelector(ResourcesUtils.getDrawable(this, android.R.attr.listSelector));
            lv.setDivider(ResourcesUtils.getDrawable(this, android.R.attr.listDivider));
        }
    }

    private void initActionBar(int layoutResID)
    {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflaterCompat.from(this);
        inflater.inflate(R.layout.action_bar, screen, true);
        // The contents are inflated without attaching, then added with height 0 and weight 1, so
        // they fill the space below the action bar.
        View contents = inflater.inflate(layoutResID, screen, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        screen.addView(contents, params);
        // This calls the View overload, not the int override above, so it does not recurse.
        setContentView(screen);
        View action_bar = screen.findViewById(R.id.action_bar_);
        ViewCompat.setElevation(action_bar, getResources().getDimensionPixelOffset(R.dimen.action_bar_elevation));
        View home_as_up = action_bar.findViewById(R.id.home_as_up);
        home_as_up.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The up button and the home menu item both go through onNavigateUp, which simply
                // finishes the activity.
                PreferenceActivity.this.onNavigateUp();
            }
        });
        TextView title = (TextView)action_bar.findViewById(R.id.title);
        title.setText(getTitle());
    }

    @Override
    public boolean onNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onNavigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true with no items shows an empty options menu.
        return true;
    }

    public SharedPreferences getSharedPreferences()
    {
        return Preferences.getSharedPreferences(this);
    }

    public Preference findPreference(String key)
    {
        return super.findPreference(key);
    }

    public boolean hasPreference(String key)
    {
        return findPreference(key)!=null;
    }

    public void removePreference(String key)
    {
        // The key must exist on the screen. Unlike hidePreference, this method does not check for
        // null.
        getPreferenceScreen().removePreference(findPreference(key));
    }

    public void hidePreference(String key)
    {
        Preference preference = findPreference(key);
        if (preference!=null)
        {
            // The removed preference is kept in PREFS. A second hide of the same key finds nothing
            // and leaves the stored one in place.
            PREFS.put(key, preference);
            getPreferenceScreen().removePreference(preference);
        }
    }

    public void showPreference(String key)
    {
        // Only keys previously hidden are restored. The entry is dropped from PREFS once the
        // preference is re-added.
        Preference preference = PREFS.get(key);
        if (preference!=null)
        {
            PREFS.remove(key);
            getPreferenceScreen().addPreference(preference);
        }
    }

    public void setDefaultValue(String key, Object defaultValue)
    {
        SharedPreferences settings = getSharedPreferences();
        // Writes only when the key is absent, so a user's choice is never overwritten. Values
        // other than Boolean must be Strings.
        if (!settings.contains(key))
        {
            SharedPreferences.Editor editor = settings.edit();
            if (defaultValue instanceof Boolean)
                editor.putBoolean(key, (Boolean)defaultValue);
            else
                editor.putString(key, (String)defaultValue);
            editor.apply();
        }
    }

    public boolean isDebug()
    {
        SharedPreferences settings = getSharedPreferences();
        return settings.getBoolean("debug", false);
    }

    public static String getAppName()
    {
        return Application.getInstance().getString(R.string.app_name);
    }

    public static String getAppVersion()
    {
        return Activity.getPackageInfo(Application.getInstance()).versionName;
    }

    public void setNightMode(boolean night_)
    {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("night", night_);
        editor.apply();
    }

    public boolean isNightMode()
    {
        SharedPreferences settings = getSharedPreferences();
        // Reading the flag also updates m_lastNight, so setContentView records the mode it
        // applied.
        m_lastNight = settings.getBoolean("night", false);
        return m_lastNight;
    }

    private void handleNightMode()
    {
        if (m_lastNight != isNightMode())
            recreate();
    }

    public void startActivity(Class cls, Object arg0)
    {
        startActivity(cls, new Object[] {arg0});
    }

    public void startActivity(Class cls, Object[] args)
    {
        startActivity(cls, args, 0);
    }

    public void startActivity(Class cls, Object[] args, int flags)
    {
        // Arguments become extras named "arg0", "arg1" and so on, by position. A flags value of 0
        // adds no flags.
        Intent intent = new Intent(this, cls);
        if (args!=null)
            for (int i = 0; i < args.length; i++)
                IntentUtils.putExtra(intent, "arg"+i, args[i]);
        if (flags!=0)
            intent.addFlags(flags);
        startActivity(intent);
    }

    public ProgressDialog makeProgress(String title)
    {
        return AlertUtils.createProgressDialog(this, title);
    }

    public void showInformationMessage(CharSequence title, CharSequence message)
    {
        // This is a single-button dialog, labelled with the close string, and it is shown
        // immediately.
        AlertUtils.createDialog(this, title, message, getString(R.string.close), null, null).show();
    }
}
