/*
 * Sets up a returning user with two favorite topics and debug on, chooses one topic for
 * notifications in the settings screens, then runs NotificationService by hand on the intents the
 * app started and checks what it posts. nextService drains the application's started services
 * until one of the wanted class turns up, and run builds the service, delivers the intent and
 * waits for it to stop itself.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.notifs.NotificationService;

/** Notification settings, then the service posts the news of the chosen tags only. */
public class NotificationsTest extends JobSupport {

    /** The next start of cls the app asked for, waiting for background work to ask. */
    static Intent nextService(Context app, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call removes the intent it reads, so non-matching starts polled here are gone
            // for later callers.
            for (Intent next; found[0] == null && (next = Shadows.shadowOf((android.app.Application) app).getNextStartedService()) != null; )
                if (next.getComponent().getClassName().equals(cls.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the intent service on the intent until it stops itself. */
    static <T extends IntentService> void run(Class<T> cls, Intent intent) {
        // create then startCommand with no flags and start id 1 hands the intent to the service as
        // a system start would.
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        // Waits because an IntentService works off the main thread and ends by stopping itself.
        assertTrue(waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void pollNotifiesTheChosenTagOnly() throws Exception {
        SettingsTest.returningUser(app);
        API.getConfig(app, 1);
        API.getSession(app, "test");
        Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
        Database.saveFavorites(app, new ArrayList<>(Arrays.asList(Tag.makeTag(app, 101, "Football", 1, null), Tag.makeTag(app, 102, "Politique", 1, null))));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        SettingsTest.click(settings, "notifications");
        NotificationsActivity notifs = SettingsTest.open(settings, NotificationsActivity.class);
        assertEquals("AppyGeek sound", notifs.findPreference("notifs_sound_").getSummary());
        SettingsTest.click(notifs, "custom_news");
        AlertDialog topics = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks the first topic of the list; the summary then counts one chosen topic.
        topics.getListView().performItemClick(null, 0, 0);
        SettingsTest.ok(topics);
        assertEquals("1 topic", notifs.findPreference("custom_news").getSummary());
        SettingsTest.click(notifs, "digest");

        // The debug test push of a breaking news posts nothing while breaking news are off.
        SettingsTest.click(notifs, "notifs_test");
        run(NotificationService.class, nextService(app, NotificationService.class));
        assertEquals(0, Shadows.shadowOf(manager).size());

        // Leaving the screen polls now and every "notifs_delay" minutes.
        notifs.finish();
        Intent poll = nextService(app, NotificationService.class);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm repeating every 60 min, 60 × 60000 = 3,600,000 ms.
        assertEquals(1, alarms.size());
        assertEquals(60 * 60000L, alarms.get(0).getIntervalMs());

        // Polled an hour ago: the news since then of the chosen tag only.
        long mark = System.currentTimeMillis() - 60 * 60000L;
        // Each tag's last poll time is stored under its id as a string key, here an hour back, so
        // news of the last hour are due.
        Preferences.getSharedPreferences(app, NotificationService.class).edit().putLong("101", mark).putLong("102", mark).putLong("-1015", mark).commit();
        run(NotificationService.class, poll);
        List<Notification> posted = Shadows.shadowOf(manager).getAllNotifications();
        // A single notification although three marks were set: only the chosen topic is notified.
        assertEquals(1, posted.size());
        assertEquals("Football", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Le club de la capitale s'impose en finale", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The content intent opens the news through DeepLinkActivity, with the article id in its
        // data.
        Intent open = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getDataString().contains("articleid=1001"));
    }
}
