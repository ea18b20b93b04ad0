/*
 * Runs the offline download on the IntentService worker thread: onHandleIntent takes the chosen
 * topics from Offline.getTopics, fetches a page of each through API.getFlow, walks the media of
 * those news through saveImages when images are wanted, then posts one notification carrying the
 * number of news fetched. Offline.saveFlows starts it directly, and Offline.startService schedules
 * it with EXTRA_BACKGROUND set.
 */
package com.solvarex.appygeek.offline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.support.DisplayCompat;
import android.ext.util.Log;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Media;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads the first page of each offline topic; API.getFlow keeps it in the Cache. With
 * "offline_images" the images go into the HTTP cache too, at the size the gallery asks for.
 */
public class OfflineService extends IntentService
{
    /**
     * Set to true only on the intent Offline.startService schedules, so only the daily run is
     * reported through Stats.onStartOffline.
     */
    static final String EXTRA_BACKGROUND = "background";

    /**
     * Page size passed to API.getFlow for every topic.
     */
    private static final int SIZE = 30;
    private static final int NOTIFICATION_ID = 1;

    public OfflineService()
    {
        super("OfflineService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences settings = Preferences.getSharedPreferences(this);
        boolean images = settings.getBoolean("offline_images", true);
        ArrayList<Tag> topics = Offline.getTopics(this);
        // The intent can be null when the system restarts the service, so the extra is read only
        // on a real intent.
        if (intent != null && intent.getBooleanExtra(EXTRA_BACKGROUND, false))
            Stats.onStartOffline(topics.size(), images, true);

        int count = 0;
        for (Tag tag : topics)
        {
            // A failing topic is logged and skipped: its news add nothing to count and the
            // following topics still download.
            try
            {
                ArrayList<News> flow = API.getFlow(this, tag, 1, 0, SIZE, false, "offline");
                // count sums the pages, e.g. topics returning 30, 12 and 0 news give 42.
                count += flow.size();
                if (images)
                    saveImages(flow);
            }
            catch (Exception e)
            {
                Log.e(e);
            }
        }

        // The notification is on by default and is posted even when count is 0, using the plural
        // form for zero.
        if (settings.getBoolean("offline_notif", true))
            post(count);
    }

    private void saveImages(ArrayList<News> flow)
    {
        // A square of the longer screen side, as GalleryActivity loads them.
        DisplayMetrics metrics = DisplayCompat.getRealMetrics(this);
        // The longer side, e.g. 2340 for a 1080x2340 screen, is used for both width and height.
        int size = Math.max(metrics.widthPixels, metrics.heightPixels);
        byte[] buffer = new byte[8192];
        for (News news : flow)
            for (Media media : news.medias)
            {
                if (media.url == null)
                    continue;
                try
                {
                    // Reading the whole response stores it in the installed HTTP cache.
                    URLConnection cnx = new URL(API.getImageUrl(this, media.url, size, size, 48)).openConnection();
                    cnx.setUseCaches(true);
                    InputStream in = cnx.getInputStream();
                    try
                    {
                        while (in.read(buffer) != -1);
                    }
                    finally
                    {
                        // Closed in finally so the stream is released even when a read fails
                        // midway.
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    // One failed image is logged; the other media of the flow still load.
                    Log.e(e);
                }
            }
    }

    private void post(int count)
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Creating the channel on every post is allowed; for an existing id Android only
            // updates its name.
            manager.createNotificationChannel(new NotificationChannel("offline", getString(R.string.offline_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "offline")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.offline_notif_title))
            .setContentText(getResources().getQuantityString(R.plurals.offline_notif_text, count, count))
            .setAutoCancel(true);
        // A fixed id makes each run replace the previous run's notification instead of adding
        // another.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }
}
