package com.solvarex.appygeek.cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpError;
import android.ext.net.HttpUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.SparseArray;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountException;
import com.solvarex.appygeek.accounts.AccountManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * The content server's client. The server addresses are the "NewsService" and "ImageService"
 * entries of the "config" preferences (default R.string.cms_url). A session gives the user id,
 * the server clock and the configuration of the current region (values, urls, regions, tag ids,
 * moods, events, adverts), which is kept in the same preferences.
 * Calls that reach the server run on the caller's thread, except those made from the UI thread
 * (favorites, follows, likes, rates, filter, comments, profile), which run in the background.
 */
public class API
{
    private static final int API_VERSION = 1;
    private static final int PACKAGE_ID = 1;

    private static Context s_context;
    private static volatile String s_userId;
    private static volatile int s_regionId;
    private static volatile long s_timeOffset;
    private static volatile JSONObject s_config = new JSONObject();
    private static volatile ArrayList<Mood> s_moods = new ArrayList<Mood>();

    public static void initialize(Context context)
    {
        s_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = getPreferences();
        s_userId = prefs.getString("UserId", null);
        s_regionId = prefs.getInt("RegionId", 0);
        s_timeOffset = prefs.getLong("TimeOffset", 0);
        try
        {
            setConfig(new JSONObject(prefs.getString("Config", "{}")), false);
        }
        catch (JSONException e)
        {
            Log.e(e);
        }
    }

    /* Session and configuration */

    public static void getSession(Context context, String source) throws Exception
    {
        init(context);
        JSONObject session = read(get("session", params("source", source, "locale", Locale.getDefault().toLanguageTag())));
        s_userId = session.getString("user_id");
        s_timeOffset = session.getLong("time") - System.currentTimeMillis();
        getPreferences().edit().putString("UserId", s_userId).putLong("TimeOffset", s_timeOffset).apply();
        setConfig(session.getJSONObject("config"), true);
    }

    /**
     * Switches to the edition regionId; a new session should follow.
     */
    public static void getConfig(Context context, int regionId) throws Exception
    {
        init(context);
        Properties params = params();
        params.setProperty("region_id", "" + regionId);
        setConfig(read(get("config", params)), true);
    }

    public static String getUserId()
    {
        return s_userId;
    }

    public static int getApiVersion()
    {
        return API_VERSION;
    }

    public static int getPackageId()
    {
        return PACKAGE_ID;
    }

    /**
     * The latest version of the app, or null when unknown.
     */
    public static String getAppVersion()
    {
        return s_config.optString("app_version", null);
    }

    /**
     * The server clock.
     */
    public static long currentTimeMillis()
    {
        return System.currentTimeMillis() + s_timeOffset;
    }

    public static int getInt(String key)
    {
        return object("values").optInt(key, 0);
    }

    public static String getString(String key)
    {
        return object("values").optString(key, "");
    }

    /**
     * "http://" when the server gives no such url.
     */
    public static String getUrl(String key)
    {
        String url = object("urls").optString(key, "");
        return url.length() > 0 ? url : "http://";
    }

    /* Regions */

    public static int getRegionId()
    {
        return s_regionId;
    }

    public static ArrayList<Region> getRegions(Context context) throws Exception
    {
        init(context);
        JSONArray array = read(get("regions", params())).getJSONArray("regions");
        ArrayList<Region> regions = new ArrayList<Region>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            regions.add(Region.makeRegion(o.getInt("id"), o.getString("name")));
        }
        return regions;
    }

    /**
     * A region known to the current configuration, or null.
     */
    public static Region getRegion(int id)
    {
        JSONObject region = region(id);
        return region != null ? Region.makeRegion(id, region.optString("name")) : null;
    }

    public static String getRegionName()
    {
        JSONObject region = region(s_regionId);
        return region != null ? region.optString("name") : "";
    }

    public static String getRegionCode()
    {
        return getRegionCode(s_regionId);
    }

    public static String getRegionCode(int id)
    {
        JSONObject region = region(id);
        return region != null ? region.optString("code") : "";
    }

    /**
     * The language of the current edition.
     */
    public static Locale getLocale()
    {
        JSONObject region = region(s_regionId);
        return region != null ? Locale.forLanguageTag(region.optString("locale")) : Locale.getDefault();
    }

    /**
     * The language of news, else of the edition of tag, else of the current edition.
     */
    public static Locale getLocale(Tag tag, News news)
    {
        if (news != null && news.locale != null)
            return news.locale;
        JSONObject region = tag != null ? region(tag.regionId) : null;
        return region != null ? Locale.forLanguageTag(region.optString("locale")) : getLocale();
    }

    /* Tags */

    /**
     * The server id of a tag: fake tags map through the configuration (0 when the server has
     * none), other ids are the server's own.
     */
    public static int getTagId(int clientTagId)
    {
        return Tag.isFake(clientTagId) ? object("tag_ids").optInt("" + clientTagId, 0) : clientTagId;
    }

    /**
     * The inverse of getTagId. The featured tag (-1010) names a real tag, which keeps its id.
     */
    public static int getClientTagId(int tagId)
    {
        JSONObject ids = object("tag_ids");
        for (Iterator<String> keys = ids.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            if (ids.optInt(key) == tagId && !key.equals("-1010"))
                return Integer.parseInt(key);
        }
        return tagId;
    }

    /**
     * The name, with the region code for a tag of another edition.
     */
    public static String getTagInternationalName(Tag tag)
    {
        return tag.isInternational() ? tag.name + " (" + getRegionCode(tag.regionId) + ")" : tag.name;
    }

    public static String getTagFlagIconUrl(Tag tag)
    {
        return getImageService() + "flag?region=" + Uri.encode(getRegionCode(tag.regionId));
    }

    /**
     * Fills in the names of tags; a tag the server does not know keeps its name.
     */
    public static void getTagNames(Context context, ArrayList<Tag> tags) throws Exception
    {
        init(context);
        StringBuilder ids = new StringBuilder();
        for (Tag tag : tags)
            ids.append(ids.length() > 0 ? "," : "").append(getTagId(tag.id));
        SparseArray<Tag> found = new SparseArray<Tag>();
        for (Tag tag : Parser.tags(read(get("tags/names", params("ids", ids))).optJSONArray("tags")))
            found.put(tag.id, tag);
        for (Tag tag : tags)
        {
            Tag other = found.get(getTagId(tag.id));
            if (other != null)
                Tag.updateTag(tag, other);
        }
    }

    public static ArrayList<Tag> getTopTags(Context context, int size) throws Exception
    {
        init(context);
        return parseTags(get("tags/top", params("size", size)));
    }

    /**
     * Tags whose name contains text: of every edition when international, RSS tags only when rss.
     */
    public static ArrayList<Tag> searchTags(Context context, String text, int size, int offset, boolean international, boolean rss) throws Exception
    {
        init(context);
        return parseTags(get("tags/search", params("q", text, "size", size, "offset", offset, "international", international ? 1 : 0, "rss", rss ? 1 : 0)));
    }

    public static void setGalleryTagId(Context context, int tagId, boolean enable)
    {
        Tag.setGallery(context, tagId, enable);
    }

    public static Event getEvent(Tag tag)
    {
        JSONArray events = s_config.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++)
        {
            JSONObject o = events.optJSONObject(i);
            Event event = new Event();
            event.tagId = o.optInt("tagId");
            event.headerUrl = Parser.string(o, "headerUrl");
            event.headerInverseUrl = Parser.string(o, "headerInverseUrl");
            boolean match = event.tagId == tag.id;
            JSONArray sections = o.optJSONArray("sections");
            for (int j = 0; sections != null && j < sections.length(); j++)
            {
                Section section = Parser.section(sections.optJSONObject(j));
                match |= section.tagId != 0 && section.tagId == tag.id;
                event.sections.add(section);
            }
            if (match)
                return event;
        }
        return null;
    }

    /* Favorites */

    public static void addTag(Context context, Tag tag)
    {
        sendTag(context, "favorites/add", tag);
    }

    public static void removeTag(Context context, Tag tag)
    {
        sendTag(context, "favorites/remove", tag);
    }

    private static void sendTag(Context context, String path, Tag tag)
    {
        init(context);
        int id = getTagId(tag.id);
        if (id != 0)
            send(path, params("tag_id", id));
    }

    /* News */

    public static ArrayList<News> getFlow(Context context, Tag tag, int filter, int startId, int size, boolean cached) throws Exception
    {
        return getFlow(context, tag, filter, startId, size, cached, null);
    }

    /**
     * size news of tag after the news startId (0 = from the top), in the order of filter (1 by
     * date, 2 by moods, -n by mood n). The first page by date is kept in the Cache, and given
     * back from there when cached is true.
     */
    public static ArrayList<News> getFlow(Context context, Tag tag, int filter, int startId, int size, boolean cached, String source) throws Exception
    {
        init(context);
        boolean first = startId == 0 && filter == 1;
        if (cached && first)
        {
            ArrayList<News> flow = Cache.loadFlow(s_context, tag);
            if (flow != null)
                return flow;
        }
        HttpConnection cnx = get("flow", params("tag_id", getTagId(tag.id), "filter", filter, "start_id", startId, "size", size, "source", source));
        ArrayList<News> flow;
        try
        {
            flow = Parser.parseFlow(cnx.getInputStream(), tag);
        }
        finally
        {
            cnx.disconnect();
        }
        if (first)
            Cache.saveFlow(s_context, tag, flow);
        return flow;
    }

    /**
     * The news newsId, or null when the server has no such news.
     */
    public static News getNews(Context context, Tag tag, int newsId, String source) throws Exception
    {
        init(context);
        HttpConnection cnx;
        try
        {
            cnx = get("news", params("tag_id", getTagId(tag.id), "news_id", newsId, "source", source));
        }
        catch (HttpError e)
        {
            if (e.getErrorCode() == 404)
                return null;
            throw e;
        }
        try
        {
            ArrayList<News> flow = Parser.parseFlow(cnx.getInputStream(), null);
            return flow.size() > 0 ? flow.get(0) : null;
        }
        finally
        {
            cnx.disconnect();
        }
    }

    public static String getEditoLabel(Context context, int editoType)
    {
        JSONArray labels = s_config.optJSONArray("edito");
        return labels != null ? labels.optString(editoType, "") : "";
    }

    public static void rateNews(Context context, News news, int rate)
    {
        init(context);
        send("rate", params("news_id", news.id, "rate", rate));
    }

    public static void unrateNews(Context context, News news, int rate)
    {
        init(context);
        send("unrate", params("news_id", news.id, "rate", rate));
    }

    /**
     * Fetches the comment counts of flow in the background, then sets them and runs next on
     * the UI thread.
     */
    public static void getComments(Context context, ArrayList<News> flow, final Runnable next)
    {
        init(context);
        final ArrayList<News> list = new ArrayList<News>(flow);
        StringBuilder ids = new StringBuilder();
        for (News news : list)
            ids.append(ids.length() > 0 ? "," : "").append(news.id);
        final Properties params = params("ids", ids);
        new SimpleAsyncTask()
        {
            @Override
            protected void doInBackground() throws Exception
            {
                final JSONArray counts = read(get("comments", params)).getJSONArray("comments");
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        for (int i = 0; i < counts.length(); i++)
                        {
                            JSONObject o = counts.optJSONObject(i);
                            for (News news : list)
                            {
                                if (news.id == o.optInt("id"))
                                {
                                    news.nbComments = o.optInt("count");
                                    news.comments = new ArrayList<String>();
                                    JSONArray comments = o.optJSONArray("comments");
                                    for (int j = 0; comments != null && j < comments.length(); j++)
                                        news.comments.add(comments.optString(j));
                                }
                            }
                        }
                        next.run();
                    }
                });
            }
        }.execute();
    }

    /* Providers */

    /**
     * The sources of the edition, each category first of its own sources when categories is
     * true. filter tells the ones the user hides.
     */
    public static ArrayList<Provider> getProviders(Context context, boolean categories) throws Exception
    {
        init(context);
        HttpConnection cnx = get("providers", params("categories", categories ? 1 : 0));
        try
        {
            return Parser.parseProviders(cnx.getInputStream());
        }
        finally
        {
            cnx.disconnect();
        }
    }

    /**
     * Sends the hidden sources (filter set).
     */
    public static void updateFilter(Context context, ArrayList<Provider> providers)
    {
        init(context);
        StringBuilder ids = new StringBuilder();
        for (Provider provider : providers)
            if (provider.filter)
                ids.append(ids.length() > 0 ? "," : "").append(provider.id);
        send("filter", params("ids", ids));
    }

    public static String getProviderIconUrl(Context context, int provId, int size)
    {
        return getProviderIconUrl(context, null, provId, 0, size);
    }

    /**
     * The icon at url, or when url is null the icon of the source provId of the edition
     * regionId (0 = the current one), size pixels square.
     */
    public static String getProviderIconUrl(Context context, String url, int provId, int regionId, int size)
    {
        init(context);
        if (url != null)
            return getImageUrl(context, url, size, size, 34);
        return getImageService() + "provider/icon?id=" + provId + "&region=" + (regionId != 0 ? regionId : s_regionId) + "&size=" + size;
    }

    public static Bitmap getProviderIcon(Context context, int provId, int size) throws Exception
    {
        return getBitmap(context, getProviderIconUrl(context, provId, size));
    }

    /* Images */

    /**
     * The url of the image at url resized by the image server (mode as the callers give it);
     * other urls (file://, res://) and null are returned as they are.
     */
    public static String getImageUrl(Context context, String url, int width, int height, int mode)
    {
        init(context);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
            return url;
        return getImageService() + "image?url=" + Uri.encode(url) + "&w=" + width + "&h=" + height + "&mode=" + mode;
    }

    public static Bitmap getImage(Context context, String url, int width, int height, int mode) throws Exception
    {
        return getBitmap(context, getImageUrl(context, url, width, height, mode));
    }

    /* Moods */

    /**
     * The moods a news can be rated with.
     */
    public static ArrayList<Mood> getMoods(Context context)
    {
        ArrayList<Mood> moods = s_moods;
        return new ArrayList<Mood>(moods.subList(Math.min(1, moods.size()), moods.size()));
    }

    /**
     * Mood i (1 to getMoods().size()); 0 is the entry for all moods.
     */
    public static Mood getMood(Context context, int i)
    {
        ArrayList<Mood> moods = s_moods;
        if (i >= 0 && i < moods.size())
            return moods.get(i);
        Mood mood = new Mood();
        mood.id = "";
        return mood;
    }

    /* Adverts */

    public static ArrayList<Advert> getAdverts(Context context, String placement)
    {
        return getAdverts(context, placement, null);
    }

    /**
     * The waterfall of placement. An advert meant for some tags only is left out unless tag is
     * one of them.
     */
    public static ArrayList<Advert> getAdverts(Context context, String placement, Tag tag)
    {
        ArrayList<Advert> adverts = new ArrayList<Advert>();
        JSONArray list = object("adverts").optJSONArray(placement);
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject o = list.optJSONObject(i);
            JSONArray tags = o.optJSONArray("tags");
            boolean match = tags == null;
            for (int j = 0; tags != null && tag != null && j < tags.length(); j++)
                match |= tags.optInt(j) == getTagId(tag.id);
            if (match)
                adverts.add(Parser.advert(o));
        }
        return adverts;
    }

    /**
     * The adverts of the same format as placement.
     */
    public static ArrayList<Advert> filterAdverts(Context context, ArrayList<Advert> adverts, String placement)
    {
        ArrayList<Advert> result = new ArrayList<Advert>();
        int type = Advert.getType(placement);
        if (adverts != null)
            for (Advert advert : adverts)
                if (Advert.getType(advert.type) == type)
                    result.add(advert);
        return result;
    }

    /* Accounts */

    /**
     * Sends the user's own account and returns the server's. An "MR" account without id logs in
     * with its e-mail and password, or is created; a refusal throws an AccountException.
     */
    public static Account syncAccount(Context context, Account account) throws Exception
    {
        init(context);
        Account result = Parser.account(read(post("account/sync", params("account", Writer.account(account)))).getJSONObject("account"));
        switch (result.status)
        {
            case 1: case 2: case 4: case 6:
                throw new AccountException(result.status, result.errorMessage != null ? result.errorMessage : AccountException.getDefaultErrorMessage(result.status));
        }
        return result;
    }

    /**
     * Someone's profile, by id.
     */
    public static Account getAccount(Context context, Account account) throws Exception
    {
        init(context);
        return Parser.account(read(get("account", params("id", account.id))).getJSONObject("account"));
    }

    /**
     * Accounts of type 0 (followed by who), 1 (following who), 2 (suggested to who), 3 (top
     * users of the edition ranked after ranking) or 4 (experts); at most max (-1 = all).
     */
    public static ArrayList<Account> getAccounts(Context context, int type, Account who, int ranking, int max) throws Exception
    {
        init(context);
        return parseAccounts(get("accounts", params("type", type, "id", who != null ? who.id : null, "ranking", ranking, "max", max)));
    }

    public static ArrayList<Account> searchAccounts(Context context, String text, int max) throws Exception
    {
        init(context);
        return parseAccounts(get("accounts/search", params("q", text, "max", max)));
    }

    /**
     * Uploads the picture file as the user's icon and returns its url.
     */
    public static String uploadImage(Context context, String path) throws Exception
    {
        init(context);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(path);
        try
        {
            copy(in, data);
        }
        finally
        {
            in.close();
        }
        return read(post("account/image", params("data", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)))).getString("url");
    }

    /**
     * Sends the connected user's profile.
     */
    public static void updateProfile(Context context)
    {
        init(context);
        Account me = AccountManager.getAccount(context);
        if (me != null)
        {
            try
            {
                send("account/update", params("account", Writer.account(me)));
            }
            catch (JSONException e)
            {
                Log.e(e);
            }
        }
    }

    public static void addLike(Context context, Account account)
    {
        init(context);
        send("account/like", params("id", account.id));
    }

    public static void addFollowing(Context context, Account account)
    {
        init(context);
        send("account/follow", params("id", account.id));
    }

    public static void removeFollowing(Context context, Account account)
    {
        init(context);
        send("account/unfollow", params("id", account.id));
    }

    /* Activities */

    /**
     * The activities of account before the time before (0 = the latest), newest first.
     */
    public static ArrayList<Activity_> getActivities(Context context, Account account, long before, int size) throws Exception
    {
        init(context);
        JSONArray array = read(get("activities", params("id", account.id, "before", before, "size", size))).getJSONArray("activities");
        ArrayList<Activity_> activities = new ArrayList<Activity_>();
        for (int i = 0; i < array.length(); i++)
            activities.add(Parser.activity(array.getJSONObject(i)));
        return activities;
    }

    /**
     * Sends activities in their wire form (Activity_.toString()).
     */
    public static void setActivities(Context context, ArrayList<String> activities) throws Exception
    {
        init(context);
        post("activities/set", params("activities", new JSONArray(activities))).disconnect();
    }

    public static void removeActivity(Context context, Activity_ activity) throws Exception
    {
        init(context);
        post("activities/remove", params("type", activity.type, "params", activity.params)).disconnect();
    }

    /* Internals */

    private static void init(Context context)
    {
        if (s_context == null && context != null)
            initialize(context);
    }

    private static SharedPreferences getPreferences()
    {
        return Preferences.getSharedPreferences(s_context, "config");
    }

    private static String getNewsService()
    {
        return withSlash(getPreferences().getString("NewsService", s_context.getString(R.string.cms_url)));
    }

    private static String getImageService()
    {
        return withSlash(getPreferences().getString("ImageService", getNewsService()));
    }

    private static String withSlash(String url)
    {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Keeps config as the current configuration; a fresh one (from the server) is saved, with
     * the server addresses and the mood icons.
     */
    private static void setConfig(JSONObject config, boolean fresh) throws JSONException
    {
        JSONObject region = config.optJSONObject("region");
        if (region != null)
            s_regionId = region.getInt("id");
        s_config = config;
        if (fresh)
        {
            getPreferences().edit()
                .putString("Config", config.toString())
                .putInt("RegionId", s_regionId)
                .putString("NewsService", getNewsService())
                .putString("ImageService", withSlash(config.optString("image_service", getNewsService())))
                .apply();
        }
        ArrayList<Mood> moods = new ArrayList<Mood>();
        JSONArray array = config.optJSONArray("moods");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            Mood mood = new Mood();
            mood.id = o.optString("id");
            File file = new File(s_context.getFilesDir(), "mood_" + mood.id + ".png");
            if (fresh && !file.exists())
                download(o.optString("icon"), file);
            mood.icon = BitmapFactory.decodeFile(file.getPath());
            moods.add(mood);
        }
        s_moods = moods;
    }

    private static JSONObject object(String key)
    {
        JSONObject o = s_config.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    private static JSONObject region(int id)
    {
        JSONArray regions = s_config.optJSONArray("regions");
        for (int i = 0; regions != null && i < regions.length(); i++)
        {
            JSONObject region = regions.optJSONObject(i);
            if (region.optInt("id") == id)
                return region;
        }
        return null;
    }

    /**
     * The user, edition and account of every request, then the name/value pairs (null values
     * are left out).
     */
    private static Properties params(Object... pairs)
    {
        Properties params = new Properties();
        if (s_userId != null)
            params.setProperty("user_id", s_userId);
        params.setProperty("region_id", "" + s_regionId);
        params.setProperty("package_id", "" + PACKAGE_ID);
        params.setProperty("version", "" + API_VERSION);
        String accountId = AccountManager.getAccountId(s_context);
        if (accountId != null)
            params.setProperty("account_id", accountId);
        for (int i = 0; i + 1 < pairs.length; i += 2)
            if (pairs[i + 1] != null)
                params.setProperty((String) pairs[i], pairs[i + 1].toString());
        return params;
    }

    private static HttpConnection get(String path, Properties params) throws IOException
    {
        return HttpClient.doPost(s_context, null, getNewsService() + path + "?" + HttpUtils.getForm(params), null);
    }

    private static HttpConnection post(String path, Properties params) throws IOException
    {
        return HttpClient.doPost(s_context, null, getNewsService() + path, params);
    }

    private static JSONObject read(HttpConnection cnx) throws IOException, JSONException
    {
        try
        {
            return new JSONObject(HttpUtils.getContent(cnx.getInputStream(), cnx.getContentType()));
        }
        finally
        {
            cnx.disconnect();
        }
    }

    /**
     * Posts in the background; a failure is only logged.
     */
    private static void send(final String path, final Properties params)
    {
        new SimpleAsyncTask()
        {
            @Override
            protected void doInBackground() throws Exception
            {
                post(path, params).disconnect();
            }
        }.execute();
    }

    private static ArrayList<Tag> parseTags(HttpConnection cnx) throws IOException, JSONException
    {
        try
        {
            return Parser.parseTags(cnx.getInputStream());
        }
        finally
        {
            cnx.disconnect();
        }
    }

    private static ArrayList<Account> parseAccounts(HttpConnection cnx) throws IOException, JSONException
    {
        JSONArray array = read(cnx).getJSONArray("accounts");
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (int i = 0; i < array.length(); i++)
            accounts.add(Parser.account(array.getJSONObject(i)));
        return accounts;
    }

    private static Bitmap getBitmap(Context context, String url) throws IOException
    {
        init(context);
        HttpConnection cnx = HttpClient.doPost(s_context, null, url, null);
        try
        {
            return BitmapFactory.decodeStream(cnx.getInputStream());
        }
        finally
        {
            cnx.disconnect();
        }
    }

    private static void download(String url, File file)
    {
        try
        {
            HttpConnection cnx = HttpClient.doPost(s_context, null, url, null);
            try
            {
                OutputStream out = new FileOutputStream(file);
                try
                {
                    copy(cnx.getInputStream(), out);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                cnx.disconnect();
            }
        }
        catch (IOException e)
        {
            file.delete();
            Log.e(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
    }
}
