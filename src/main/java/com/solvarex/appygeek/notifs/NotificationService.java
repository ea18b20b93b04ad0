/*
 * Handles its intents one at a time in the background and logs every failure instead of letting it
 * escape. push reads numeric ids from the extras, fetches that news and posts it when its tag is
 * enabled. poll collects the enabled tags and fetches a short flow for each. It counts the news
 * newer than the date stored for that tag, posts the newest with that count, and stores its date
 * in this class's own preferences. post builds the deep link, picks the sound and channel through
 * Notifications, and notifies under the tag id.
 */
package com.solvarex.appygeek.notifs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solvarex.appygeek.DeepLinkActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

import java.util.ArrayList;

/**
 * Posts the news notifications. PUSH (String extras tagId, tagName, articleId) notifies one
 * news; POLL asks the server for the news of every enabled tag and notifies those newer than
 * the last poll. A notification opens its news through DeepLinkActivity.
 */
public class NotificationService extends IntentService
{
    static final String ACTION_PUSH = "notifs.intent.action.PUSH";
    static final String ACTION_POLL = "notifs.intent.action.POLL";

    /**
     * News fetched per tag on each poll; newer news beyond these are not counted.
     */
    private static final int SIZE = 10;

    public NotificationService()
    {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;
        try
        {
            // Unknown actions are ignored, and any exception is caught below so that one bad
            // intent only gets logged.
            if (ACTION_PUSH.equals(intent.getAction()))
                push(intent.getExtras());
            else if (ACTION_POLL.equals(intent.getAction()))
                poll();
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }

    private void push(Bundle extras) throws Exception
    {
        // Missing extras or non-numeric ids throw here, and onHandleIntent catches and logs it.
        int tagId = Integer.parseInt(extras.getString("tagId"));
        int newsId = Integer.parseInt(extras.getString("articleId"));
        // An articleId of 0 names no news.
        if (newsId == 0 || !Notifications.isNotificationsEnabled(this, tagId))
            return;
        Tag tag = getTag(tagId, extras.getString("tagName"));
        News news = API.getNews(this, tag, newsId, getSource(tag));
        // A push always notifies a single news.
        if (news != null)
            post(tag, news, 1);
    }

    private void poll() throws Exception
    {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        // Breaking news are polled only when pushes don't deliver them.
        if (Notifications.isNotificationsEnabled(this, -1003) && !Notifications.hasPush(this))
            tags.add(getTag(-1003, null));
        if (Notifications.isNotificationsEnabled(this, -1015))
            tags.add(getTag(-1015, null));
        // Custom tag ids are stored as strings.
        for (String id : Notifications.getCustomNews(Preferences.getSharedPreferences(this)))
            tags.add(getTag(Integer.parseInt(id), null));

        // Keyed by tag id as a string; each value is the pubDate of the newest news seen at the
        // last poll.
        SharedPreferences last = Preferences.getSharedPreferences(this, NotificationService.class);
        for (Tag tag : tags)
        {
            ArrayList<News> flow;
            try
            {
                // A failed tag is logged and skipped, and its stored date stays as it was, so the
                // next poll counts from the same point.
                flow = API.getFlow(this, tag, 1, 0, SIZE, false, getSource(tag));
            }
            catch (Exception e)
            {
                Log.e(e);
                continue;
            }
            // 0 means the tag has never been polled.
            long lastDate = last.getLong("" + tag.id, 0);
            News newest = null;
            int count = 0;
            for (News news : flow)
            {
                // For example, with lastDate 100 and pubDates 90, 120 and 150, count is 2 and
                // newest has 150.
                if (news.pubDate > lastDate)
                    count++;
                if (newest == null || news.pubDate > newest.pubDate)
                    newest = news;
            }
            // An empty flow keeps the stored date.
            if (newest == null)
                continue;
            // The first poll of a tag only marks where its news start.
            if (lastDate != 0 && count > 0)
                post(tag, newest, count);
            // Stored even on the first poll and when nothing is new, so every later poll compares
            // against it.
            last.edit().putLong("" + tag.id, newest.pubDate).apply();
        }
    }

    /**
     * The favorite of that id (it carries the name and edition), else a new tag.
     */
    private Tag getTag(int tagId, String name)
    {
        // Favorites and fake favorites are loaded again on each call, and the first one with a
        // matching id wins.
        ArrayList<Tag> favorites = Database.loadFavorites(this);
        favorites.addAll(Database.loadFakeFavorites(this));
        for (Tag tag : favorites)
            if (tag.id == tagId)
                return tag;
        // An unknown id becomes a new tag with the given name, which is null when called from
        // poll.
        return Tag.makeTag(this, tagId, name, 0, null);
    }

    private static String getSource(Tag tag)
    {
        // The source string goes to the API and into the deep link.
        switch (tag.id)
        {
            case -1003:
                return "breaking news notification";
            case -1015:
                return "notification";
            default:
                return "topic notification";
        }
    }

    private void post(Tag tag, News news, int count)
    {
        Context context = this;
        Intent intent = new Intent(Intent.ACTION_VIEW, DeepLinkActivity.getUri(context, tag, news, getSource(tag)), context, DeepLinkActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code tag.id gives each tag its own PendingIntent, which FLAG_UPDATE_CURRENT
        // refreshes with the latest link.
        PendingIntent open = PendingIntent.getActivity(context, tag.id, intent, flags);

        // During silent hours the sound is null, which also selects the silent channel.
        Uri sound = Notifications.isSilentHours(context) ? null : Notifications.getSound(context);
        // When set, an update of the same notification does not alert again.
        boolean once = Preferences.getSharedPreferences(context).getBoolean("notifs_once", false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Notifications.getChannel(context, sound))
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(tag.name)
            .setContentText(news.title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(news.title))
            .setNumber(count)
            .setWhen(news.pubDate)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(once)
            .setSound(sound);
        // One notification per tag: a newer news of the same tag replaces it.
        NotificationManagerCompat.from(context).notify(tag.id, builder.build());
    }
}
