/*
 * Drives the offline settings end to end: a returning user with two favorite topics picks one on
 * the offline screen and asks for a save now, whose service run reports three saved articles. With
 * the CMS server stopped, a deep link to a saved article must still open the reader from the
 * cache. The cache is then cleared, and leaving the screen must leave one daily alarm at 7:00.
 * Each step reads the state the previous one left, so the order matters.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Cache;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.offline.OfflineService;

/** Offline settings; "save now" fills the cache that a link then opens without the server. */
public class OfflineTest extends JobSupport {

    /**
     * Session, config and favorites must exist before the settings screen is built, since the
     * offline screen lists its topics from the favorites.
     */
    @Test
    public void saveNowKeepsTheChosenTopicForReadingOffline() throws Exception {
        SettingsTest.returningUser(app);
        API.getConfig(app, 1);
        API.getSession(app, "test");
        Database.saveFavorites(app, new ArrayList<>(Arrays.asList(Tag.makeTag(app, 101, "Football", 1, null), Tag.makeTag(app, 102, "Politique", 1, null))));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        SettingsTest.click(settings, "offline");
        OfflineActivity offline = SettingsTest.open(settings, OfflineActivity.class);

        // Nothing to save before a topic is chosen.
        assertEquals("No topic", offline.findPreference("offline_topics").getSummary());
        assertFalse(offline.findPreference("offline_save").isEnabled());
        SettingsTest.click(offline, "offline_topics");
        AlertDialog topics = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 2 is checked to be Football before the click, so the click is known to pick that
        // topic.
        assertEquals("Football", topics.getListView().getAdapter().getItem(2).toString());
        topics.getListView().performItemClick(null, 2, 2);
        SettingsTest.ok(topics);
        assertEquals("1 topic", offline.findPreference("offline_topics").getSummary());
        assertTrue(offline.findPreference("offline_save").isEnabled());
        // The alarm assertions at the end expect exactly one daily alarm after this click and the
        // screen's finish.
        SettingsTest.click(offline, "offline_cron");

        SettingsTest.click(offline, "offline_save");
        // The save only queues an OfflineService intent; it is taken and run here so the
        // notification exists when it is read.
        NotificationsTest.run(OfflineService.class, NotificationsTest.nextService(app, OfflineService.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("3 articles saved for offline reading", Shadows.shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Without the server, a link to a saved article opens it from the cache.
        cmsserver.CmsServer.stop();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("appygeek://news?regionid=1&articleid=1001&tagid=101&tagname=Football"));
        DeepLinkActivity deeplink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        // A one-slot array lets the lambda hand back the started intent, as lambdas capture only
        // effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(deeplink).getNextStartedActivity()) != null));
        assertEquals(NewsActivity.class.getName(), next[0].getComponent().getClassName());
        // The news list in arg2 begins with the linked article 1001, read from the cache.
        assertEquals(1001, ((ArrayList<News>) next[0].getSerializableExtra("arg2")).get(0).id);

        SettingsTest.click(offline, "offline_clear");
        assertTrue(waitFor(() -> Cache.getSize(app) == 0));

        // Leaving the screen sets the daily download at the chosen time.
        offline.finish();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The trigger time, read in the default time zone, must be 7:00, that is an hour of 7 and
        // a minute of 0.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }
}
