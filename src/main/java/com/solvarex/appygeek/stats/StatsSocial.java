package com.solvarex.appygeek.stats;

import android.app.Application;
import android.content.Context;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;

import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Activity_;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;

/**
 * The social side of the reports: the counting urls a news may carry (hit when it is shown in a
 * flow, read or played) and the user's shares and comments, added to his activities on the
 * content server when the app goes to the background.
 */
public final class StatsSocial {

    private static Context s_context = null;
    // Activities in wire form ("share:a=42") waiting for the next background
    private static final ArrayList<String> s_activities = new ArrayList<String>();

    public static void onCreateApplication(Application context) {
        s_context = context;
    }

    public static void onApplicationBackground(Context context) {
        final ArrayList<String> activities;
        synchronized (s_activities) {
            activities = new ArrayList<String>(s_activities);
            s_activities.clear();
        }
        // Activities belong to an account: without one they are dropped.
        if (!activities.isEmpty() && AccountManager.isConnected(context)) {
            new SimpleAsyncTask() {
                @Override
                protected void doInBackground() throws Exception {
                    API.setActivities(s_context, activities);
                }
            }
            .execute();
        }
    }

    /**
     * A null or empty url (the news has no tracker) is ignored. HttpClient refuses the hit until
     * the disclaimer is accepted.
     */
    public static void onTrackerUrl(final String url) {
        if (url != null && url.length() > 0) {
            new SimpleAsyncTask() {
                @Override
                protected void doInBackground() throws Exception {
                    HttpClient.doPost(s_context, null, url, null).disconnect();
                }
            }
            .execute();
        }
    }

    // Favorites and moods reach the activities through API's own calls; reading, saving and
    // deleting are not activities.

    public static void onAddFavorite(Tag tag) {
    }

    public static void onRemoveFavorite(Tag tag) {
    }

    public static void onReadNews(News news, Tag tag) {
    }

    public static void onRateNews(News news, int symbol) {
    }

    public static void onUnrateNews(News news, int symbol) {
    }

    public static void onSaveNews(News news) {
    }

    public static void onDeleteNews(News news) {
    }

    public static void onShareNews(News news, String application) {
        addActivity("share", news);
    }

    public static void onCommentNews(News news) {
        addActivity("comment", news);
    }

    private static void addActivity(String type, News news) {
        synchronized (s_activities) {
            s_activities.add(Activity_.makeActivity(type, "a=" + news.id).toString());
        }
    }
}
