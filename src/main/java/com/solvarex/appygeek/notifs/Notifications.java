package com.solvarex.appygeek.notifs;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.google.gcm.PushReceiver;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Notification settings, kept in the default preferences by the notifications screen: "digest"
 * (tag -1015), "breaking_news" (tag -1003), "custom_news" (the other tag ids), "notifs_sound_",
 * "notifs_delay" (minutes between polls), "notifs_silent" and "notifs_once".
 */
public class Notifications
{
    private static final int SILENT_HOURS_START = 22;
    private static final int SILENT_HOURS_END = 7;

    public static boolean hasDigestByDefault(Context context)
    {
        return true;
    }

    public static boolean hasBreakingNewsByDefault(Context context)
    {
        // Off, so that the flow and news screens can offer it.
        return false;
    }

    public static boolean hasSoundByDefault(Context context)
    {
        return true;
    }

    /**
     * tagId 0 asks whether any other tag than digest and breaking news is enabled.
     */
    public static boolean isNotificationsEnabled(Context context, int tagId)
    {
        SharedPreferences settings = Preferences.getSharedPreferences(context);
        switch (tagId)
        {
            case -1015:
                return settings.getBoolean("digest", hasDigestByDefault(context));
            case -1003:
                return settings.getBoolean("breaking_news", hasBreakingNewsByDefault(context));
            case 0:
                return !getCustomNews(settings).isEmpty();
            default:
                return getCustomNews(settings).contains("" + tagId);
        }
    }

    public static void setNotificationsEnabled(Context context, int tagId, boolean enabled)
    {
        SharedPreferences settings = Preferences.getSharedPreferences(context);
        switch (tagId)
        {
            case -1015:
                settings.edit().putBoolean("digest", enabled).apply();
                break;
            case -1003:
                settings.edit().putBoolean("breaking_news", enabled).apply();
                break;
            default:
                Set<String> values = new HashSet<String>(getCustomNews(settings));
                if (enabled)
                    values.add("" + tagId);
                else
                    values.remove("" + tagId);
                settings.edit().putStringSet("custom_news", values).apply();
                break;
        }
    }

    static Set<String> getCustomNews(SharedPreferences settings)
    {
        return settings.getStringSet("custom_news", new HashSet<String>());
    }

    /**
     * Breaking news come by push when this device is registered and the server sends pushes.
     */
    static boolean hasPush(Context context)
    {
        return PushReceiver.isRegistered(context) && API.getInt("push") != 0;
    }

    static boolean hasPoll(Context context)
    {
        return isNotificationsEnabled(context, -1003) && !hasPush(context)
            || isNotificationsEnabled(context, -1015)
            || isNotificationsEnabled(context, 0);
    }

    /**
     * Schedules the polls of NotificationService every "notifs_delay" minutes, or cancels them
     * when nothing needs polling.
     */
    public static void startService(Context context)
    {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(NotificationService.ACTION_POLL);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent poll = PendingIntent.getService(context, 0, intent, flags);
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(poll);
        if (hasPoll(context))
        {
            String delay = Preferences.getSharedPreferences(context).getString("notifs_delay", "60");
            long interval = Integer.parseInt(delay) * 60 * 1000L;
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, poll);
        }
    }

    /**
     * Plays a sound: "default" is the system notification sound, any other name a raw resource of
     * the app ("notif").
     */
    public static void playNotification(Context context, String sound)
    {
        Ringtone ringtone = RingtoneManager.getRingtone(context, getSoundUri(context, sound));
        if (ringtone != null)
            ringtone.play();
    }

    private static Uri getSoundUri(Context context, String sound)
    {
        if (sound.equals("default"))
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
    }

    /**
     * The sound of "notifs_sound_" ("null", "custom" or another value for the system sound), or
     * null for none.
     */
    static Uri getSound(Context context)
    {
        String value = Preferences.getSharedPreferences(context).getString("notifs_sound_", hasSoundByDefault(context) ? "custom" : "null");
        if (value.equals("null"))
            return null;
        return getSoundUri(context, value.equals("custom") ? "notif" : "default");
    }

    /** Hour of the day (local time) when silent hours start. */
    public static int getSilentHoursStart()
    {
        return SILENT_HOURS_START;
    }

    /** Hour of the day (local time) when silent hours end. */
    public static int getSilentHoursEnd()
    {
        return SILENT_HOURS_END;
    }

    static boolean isSilentHours(Context context)
    {
        if (!Preferences.getSharedPreferences(context).getBoolean("notifs_silent", true))
            return false;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= SILENT_HOURS_START || hour < SILENT_HOURS_END;
    }

    /**
     * The channel for a notification with sound (null for none). From API 26 the sound belongs to
     * the channel, so each sound has its own.
     */
    static String getChannel(Context context, Uri sound)
    {
        String id = sound == null ? "notifs_silent" : sound.getScheme().equals("android.resource") ? "notifs_custom" : "notifs_default";
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(id) == null)
            {
                int name = sound == null ? R.string.notifs_channel_silent : id.equals("notifs_custom") ? R.string.notifs_channel_custom : R.string.notifs_channel_default;
                NotificationChannel channel = new NotificationChannel(id, context.getString(name), sound == null ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                manager.createNotificationChannel(channel);
            }
        }
        return id;
    }
}
