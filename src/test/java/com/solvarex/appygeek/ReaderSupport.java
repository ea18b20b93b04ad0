package com.solvarex.appygeek;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.ext.preference.Preferences;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;

/** The reading tests: a returning user of the French edition, against the CMS stand-in. */
@Config(qualifiers = "fr-rFR")
public abstract class ReaderSupport extends JobSupport {

    /**
     * The app's files go with each test but BaseActivity's caches of them are static: they are
     * dropped so that they are read again from the empty files.
     */
    @Before
    public void dropCaches() throws Exception {
        for (String name : new String[] { "m_favorites", "m_savedNews", "m_flags", "m_filter" }) {
            Field field = BaseActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field tags = BaseActivity.class.getDeclaredField("m_tags");
        tags.setAccessible(true);
        ((android.util.SparseArray<?>) tags.get(null)).clear();
    }

    /**
     * As returningUser(), but Stats.onDisclaimerValidated is given an activity, which it casts
     * its context to (the disclaimer calls it from one).
     */
    protected void reader() throws Exception {
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Disclaimer.onReset(app);
        Stats.onDisclaimerValidated(Robolectric.buildActivity(Activity.class).create().get());
        API.getSession(app, "test");
    }

    /** The topic of that name, as the CMS describes it. */
    protected Tag tag(String name) throws Exception {
        for (boolean rss : new boolean[] { false, true })
            for (Tag tag : API.searchTags(app, name, 10, 0, false, rss))
                if (tag.name.equals(name)) return tag;
        throw new AssertionError("no topic " + name);
    }

    /** An intent with launch arguments, as the screens' own startActivity(Class, Object...) makes it. */
    protected static Intent args(Class<?> cls, Object... args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < args.length; i++)
            IntentUtils.putExtra(intent, "arg" + i, args[i]);
        return intent;
    }

    protected static <T extends Activity> T start(Class<T> cls, Object... args) {
        return Robolectric.buildActivity(cls, args(cls, args)).setup().get();
    }

    /** The screen that from started last, checked to be a cls, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The action bar's menu, where the screens put their action buttons. */
    protected static Menu actionBar(Activity activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** Clicks the action bar's button of that id as a user does: it must show. */
    protected static void clickAction(Activity activity, int id) {
        android.support.v7.widget.ActionMenuView buttons = null;
        android.view.ViewGroup bar = (android.view.ViewGroup) activity.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView)
                buttons = (android.support.v7.widget.ActionMenuView) bar.getChildAt(i);
        for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button instanceof android.support.v7.view.menu.ActionMenuItemView && button.isShown()
                    && ((android.support.v7.view.menu.ActionMenuItemView) button).getItemData().getItemId() == id) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + activity.getResources().getResourceEntryName(id) + " shows");
    }

    protected static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    protected static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
