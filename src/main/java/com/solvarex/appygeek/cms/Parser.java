/*
 * Converts JSON text into the cms model objects. read pulls the whole stream into a UTF-8 string,
 * and the public parse methods open the top-level object and hand its arrays to per-type builders.
 * Those builders nest: news builds its medias, tags, section, adverts and activities, while an
 * activity builds an account, a tag and a news, and a tag builds its own flow of news. The depth
 * of recursion therefore follows the document. Absent keys go through opt* lookups or string(), so
 * only malformed elements, such as a non-object entry in an array, raise JSONException. Streams
 * are read but not closed here.
 */
package com.solvarex.appygeek.cms;

import android.util.Base64;

import com.solvarex.appygeek.accounts.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the JSON documents that Writer writes and the server sends:
 * a flow {"count": n, "news": [news...]}, tags {"tags": [tag...]}, providers
 * {"providers": [provider...]}. Absent keys keep the model defaults.
 */
public final class Parser
{
    /**
     * The news of a flow document. A "count" in it (the flow's full size) is set on tag,
     * when tag is not null.
     */
    public static ArrayList<News> parseFlow(InputStream in, Tag tag) throws IOException, JSONException
    {
        // The whole document is read into memory first; the stream stays open for the caller to
        // close, as Cache.loadFlow does.
        JSONObject flow = new JSONObject(read(in));
        // tag may be null, as when Cache reads a stored flow. The count only changes when the key
        // exists.
        if (tag != null && flow.has("count"))
            tag.count = flow.getInt("count");
        // A missing "news" array yields an empty list rather than null.
        return newsList(flow.optJSONArray("news"));
    }

    public static ArrayList<Tag> parseTags(InputStream in) throws IOException, JSONException
    {
        return tags(new JSONObject(read(in)).optJSONArray("tags"));
    }

    public static ArrayList<Provider> parseProviders(InputStream in) throws IOException, JSONException
    {
        JSONArray array = new JSONObject(read(in)).optJSONArray("providers");
        ArrayList<Provider> providers = new ArrayList<Provider>();
        // A missing "providers" array gives an empty list. A non-object element makes
        // getJSONObject throw JSONException.
        for (int i = 0; array != null && i < array.length(); i++)
            providers.add(provider(array.getJSONObject(i)));
        return providers;
    }

    /* Objects */

    static News news(JSONObject o) throws JSONException
    {
        News news = new News();
        // A missing id becomes 0.
        news.id = o.optInt("id");
        // The second argument is the constructor default, so absent keys leave type, title and
        // desc as News set them.
        news.type = o.optInt("type", news.type);
        news.title = o.optString("title", news.title);
        news.desc = o.optString("desc", news.desc);
        news.link = string(o, "link");
        news.shareLink = string(o, "shareLink");
        news.provId = o.optInt("provId");
        news.provName = string(o, "provName");
        news.provIcon = string(o, "provIcon");
        news.provTagId = o.optInt("provTagId");
        news.copyright = string(o, "copyright");
        news.pubDate = o.optLong("pubDate");
        // A present locale is parsed as a BCP 47 language tag. Otherwise API.getLocale() is used.
        news.locale = o.has("locale") ? Locale.forLanguageTag(o.getString("locale")) : API.getLocale();
        news.editoType = o.optInt("editoType");
        news.sponsored = o.optBoolean("sponsored");
        news.rss = o.optBoolean("rss");
        news.social = o.optBoolean("social");
        news.trackerNews = string(o, "trackerNews");
        news.trackerVideo = string(o, "trackerVideo");
        news.trackerFlow = string(o, "trackerFlow");

        JSONArray medias = o.optJSONArray("medias");
        for (int i = 0; medias != null && i < medias.length(); i++)
            news.medias.add(media(medias.getJSONObject(i)));

        // Replaces the constructor's empty list. Each tag may carry its own "flow", which is
        // parsed through news() again.
        news.tags = tags(o.optJSONArray("tags"));

        JSONObject section = o.optJSONObject("section");
        if (section != null)
            news.section = section(section);

        JSONArray adverts = o.optJSONArray("adverts");
        for (int i = 0; adverts != null && i < adverts.length(); i++)
            news.adverts.add(advert(adverts.getJSONObject(i)));

        JSONArray activities = o.optJSONArray("activities");
        for (int i = 0; activities != null && i < activities.length(); i++)
            news.activities.add(activity(activities.getJSONObject(i)));

        news.nbRates = o.optInt("nbRates");
        JSONArray rates = o.optJSONArray("rates");
        // Bounded by both lengths: 20 JSON values fill only the 16 slots, while 3 values fill
        // slots 0 to 2 and leave the rest 0.
        for (int i = 0; rates != null && i < rates.length() && i < news.rates.length; i++)
            news.rates[i] = rates.getInt(i);
        // An absent key keeps -1, so the news still reads as "counts not fetched".
        news.nbComments = o.optInt("nbComments", news.nbComments);
        JSONArray comments = o.optJSONArray("comments");
        // comments stays null when the key is absent, even if nbComments was given.
        if (comments != null)
        {
            news.comments = new ArrayList<String>();
            for (int i = 0; i < comments.length(); i++)
                news.comments.add(comments.getString(i));
        }
        news.nbShares = o.optInt("nbShares");
        return news;
    }

    static Tag tag(JSONObject o) throws JSONException
    {
        // makeTag sets the base fields. The later lines only override its defaults where the key
        // is present, except newCount, topIdx, lastIdx and weight, which fall back to 0.
        Tag tag = Tag.makeTag(o.optInt("id"), string(o, "name"), o.optInt("regionId"), string(o, "media"));
        tag.position = o.optInt("position", tag.position);
        tag.width = o.optInt("width", tag.width);
        tag.height = o.optInt("height", tag.height);
        tag.count = o.optInt("count", tag.count);
        tag.newCount = o.optInt("newCount");
        tag.topIdx = o.optInt("topIdx");
        tag.lastIdx = o.optInt("lastIdx");
        tag.weight = o.optInt("weight");
        // Each true key adds its flag bit. For example, "rss" and "videos" both true give Tag.RSS
        // | Tag.VIDEOS.
        tag.flags = (o.optBoolean("rss") ? Tag.RSS : 0)
                  | (o.optBoolean("social") ? Tag.SOCIAL : 0)
                  | (o.optBoolean("photos") ? Tag.PHOTOS : 0)
                  | (o.optBoolean("videos") ? Tag.VIDEOS : 0)
                  | (o.optBoolean("rainbow") ? Tag.RAINBOW : 0);
        // The flow is always a list, empty when the tag has no "flow".
        tag.flow = newsList(o.optJSONArray("flow"));
        return tag;
    }

    static Media media(JSONObject o)
    {
        Media media = new Media();
        media.url = string(o, "url");
        media.contentType = string(o, "contentType");
        media.link = string(o, "link");
        media.title = string(o, "title");
        media.copyright = string(o, "copyright");
        media.width = o.optInt("width");
        media.height = o.optInt("height");
        return media;
    }

    static Section section(JSONObject o)
    {
        Section section = new Section();
        section.name = string(o, "name");
        section.tagId = o.optInt("tagId");
        section.url = string(o, "url");
        return section;
    }

    static Advert advert(JSONObject o)
    {
        Advert advert = new Advert();
        advert.id = o.optInt("id");
        advert.type = string(o, "type");
        advert.provId = o.optInt("provId");
        advert.info1 = string(o, "info1");
        advert.info2 = string(o, "info2");
        return advert;
    }

    static Provider provider(JSONObject o)
    {
        Provider provider = Provider.makeProvider(o.optInt("id"), string(o, "name"));
        provider.desc = string(o, "desc");
        provider.category = string(o, "category");
        provider.new_ = o.optBoolean("new");
        provider.filter = o.optBoolean("filter");
        return provider;
    }

    static Activity_ activity(JSONObject o) throws JSONException
    {
        // An absent type becomes "" so Activity_.equals and hashCode never call methods on null. A
        // null params is replaced by "" inside makeActivity.
        Activity_ activity = Activity_.makeActivity(o.optString("type", ""), string(o, "params"));
        activity.timestamp = o.optLong("timestamp");
        JSONObject account = o.optJSONObject("account");
        if (account != null)
            activity.account = account(account);
        JSONObject tag = o.optJSONObject("tag");
        if (tag != null)
            activity.tag = tag(tag);
        // The nested news may itself hold activities, so this recursion goes as deep as the
        // document does.
        JSONObject news = o.optJSONObject("news");
        if (news != null)
            activity.news = news(news);
        return activity;
    }

    static Account account(JSONObject o) throws JSONException
    {
        Account account = new Account();
        account.id = string(o, "id");
        account.provider = string(o, "provider");
        account.uid = string(o, "uid");
        account.regionId = o.optInt("regionId");
        account.firstName = string(o, "firstName");
        account.lastName = string(o, "lastName");
        account.email = string(o, "email");
        account.password = string(o, "password");
        account.description = string(o, "description");
        account.icon = string(o, "icon");
        account.newsletter = o.optBoolean("newsletter");
        account.digest = o.optBoolean("digest");
        account.privacy = o.optInt("privacy");
        account.tags = ints(o.optJSONArray("tags"));
        account.filter = ints(o.optJSONArray("filter"));
        account.ranking = o.optInt("ranking");
        account.rank = o.optString("rank", account.rank);
        account.followings = strings(o.optJSONArray("followings"));
        account.followers = strings(o.optJSONArray("followers"));
        account.expertise = ints(o.optJSONArray("expertise"));
        account.nbActivities = o.optInt("nbActivities");
        account.nbLike = o.optInt("nbLike");
        String profileData = string(o, "profileData");
        // Decoding malformed Base64 throws IllegalArgumentException, which is not a JSONException.
        if (profileData != null)
            account.profileData = Base64.decode(profileData, Base64.NO_WRAP);
        account.nbRead = o.optInt("nbRead");
        account.nbRate = o.optInt("nbRate");
        account.nbShare = o.optInt("nbShare");
        account.status = o.optInt("status");
        account.errorMessage = string(o, "errorMessage");
        return account;
    }

    /* Helpers */

    static ArrayList<News> newsList(JSONArray array) throws JSONException
    {
        ArrayList<News> list = new ArrayList<News>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(news(array.getJSONObject(i)));
        return list;
    }

    static ArrayList<Tag> tags(JSONArray array) throws JSONException
    {
        ArrayList<Tag> list = new ArrayList<Tag>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(tag(array.getJSONObject(i)));
        return list;
    }

    private static int[] ints(JSONArray array) throws JSONException
    {
        // An absent array returns Account's shared constant instead of allocating a new one. A
        // present but empty array gives a new zero-length array.
        if (array == null)
            return Account.I_EMPTY;
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = array.getInt(i);
        return values;
    }

    private static String[] strings(JSONArray array) throws JSONException
    {
        // An absent array returns Account's shared constant, in the same way as ints.
        if (array == null)
            return Account.S_EMPTY;
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = array.getString(i);
        return values;
    }

    /**
     * The string at key, or null when absent or JSON null.
     */
    static String string(JSONObject o, String key)
    {
        // isNull is true both for a missing key and for JSON null. optString turns other values
        // into text, so 42 becomes "42".
        return o.isNull(key) ? null : o.optString(key);
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Copies the stream in 8192-byte chunks until read returns -1 at its end.
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        // Decodes all bytes at once, so a multi-byte UTF-8 character split across two chunks still
        // decodes correctly.
        return bytes.toString("UTF-8");
    }
}
