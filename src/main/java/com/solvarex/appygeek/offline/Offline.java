package com.solvarex.appygeek.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.os.Build;

import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Offline reading, set up by the offline screen in the default preferences: "offline_topics"
 * (tag ids), "offline_cron" with "offline_time" ("HH:mm") for a daily download,
 * "offline_notif" and "offline_images".
 */
public class Offline
{
    /**
     * Downloads the chosen topics now, in OfflineService.
     */
    public static void saveFlows(Context context)
    {
        context.startService(new Intent(context, OfflineService.class));
    }

    /**
     * Schedules the daily download at "offline_time" when "offline_cron" is on and topics are
     * chosen, else cancels it.
     */
    public static void startService(Context context)
    {
        SharedPreferences settings = Preferences.getSharedPreferences(context);
        Intent intent = new Intent(context, OfflineService.class);
        intent.putExtra(OfflineService.EXTRA_BACKGROUND, true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent download = PendingIntent.getService(context, 0, intent, flags);
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(download);
        if (settings.getBoolean("offline_cron", false) && !getTopics(context).isEmpty())
        {
            String[] time = settings.getString("offline_time", "07:00").split(":");
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            next.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (next.getTimeInMillis() <= System.currentTimeMillis())
                next.add(Calendar.DAY_OF_MONTH, 1);
            alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, download);
        }
    }

    /**
     * The chosen topics; a favorite keeps its name and edition.
     */
    static ArrayList<Tag> getTopics(Context context)
    {
        ArrayList<Tag> favorites = Database.loadFavorites(context);
        favorites.addAll(Database.loadFakeFavorites(context));
        ArrayList<Tag> topics = new ArrayList<Tag>();
        for (String value : Preferences.getSharedPreferences(context).getStringSet("offline_topics", new HashSet<String>()))
        {
            int id = Integer.parseInt(value);
            Tag topic = Tag.makeTag(context, id, null, 0, null);
            for (Tag tag : favorites)
                if (tag.id == id)
                    topic = tag;
            topics.add(topic);
        }
        return topics;
    }
}
