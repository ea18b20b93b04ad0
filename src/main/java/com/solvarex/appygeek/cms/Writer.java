/*
 * Turns news, tags, providers and their nested media, sections, adverts, activities and accounts
 * into JSON objects, then writes one top-level document per call as UTF-8 bytes. Each public
 * method wraps one list under a single key: "news", "tags" or "providers". The package-level
 * builders call one another, so a tag carries its flow, a news carries its tags, and an activity
 * can carry an account, a tag and a news. The caller keeps ownership of the stream.
 */
package com.solvarex.appygeek.cms;

import android.util.Base64;

import com.solvarex.appygeek.accounts.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes the JSON documents Parser reads. Null fields are left out. The stream is flushed,
 * not closed.
 */
public final class Writer
{
    /**
     * A null entry in flow is skipped by newsList, not written as a JSON null.
     */
    public static void writeFlow(OutputStream out, ArrayList<News> flow) throws IOException, JSONException
    {
        write(out, new JSONObject().put("news", newsList(flow)));
    }

    /**
     * Each tag is written with its whole flow, so the document grows with every news held by every
     * tag.
     */
    public static void writeTags(OutputStream out, ArrayList<Tag> tags) throws IOException, JSONException
    {
        write(out, new JSONObject().put("tags", tags(tags)));
    }

    /**
     * Each provider keeps its filter flag in the output, so a saved source filter remembers which
     * sources are hidden.
     */
    public static void writeProviders(OutputStream out, ArrayList<Provider> providers) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (Provider provider : providers)
            array.put(provider(provider));
        write(out, new JSONObject().put("providers", array));
    }

    /* Objects */

    static JSONObject news(News news) throws JSONException
    {
        // Keys follow the News field names one for one, so renaming a key here changes the stored
        // layout.
        JSONObject o = new JSONObject();
        o.put("id", news.id);
        o.put("type", news.type);
        o.put("title", news.title);
        o.put("desc", news.desc);
        o.put("link", news.link);
        o.put("shareLink", news.shareLink);
        o.put("provId", news.provId);
        o.put("provName", news.provName);
        o.put("provIcon", news.provIcon);
        o.put("provTagId", news.provTagId);
        o.put("copyright", news.copyright);
        o.put("pubDate", news.pubDate);
        // The locale is stored as a language tag such as "fr-FR", which Locale.forLanguageTag can
        // turn back into a Locale.
        if (news.locale != null)
            o.put("locale", news.locale.toLanguageTag());
        o.put("editoType", news.editoType);
        o.put("sponsored", news.sponsored);
        o.put("rss", news.rss);
        o.put("social", news.social);
        o.put("trackerNews", news.trackerNews);
        o.put("trackerVideo", news.trackerVideo);
        o.put("trackerFlow", news.trackerFlow);

        // Media, adverts, activities and rates are always written as arrays, empty when there are
        // no items, so the key is present for every news.
        JSONArray medias = new JSONArray();
        for (Media media : news.medias)
            medias.put(media(media));
        o.put("medias", medias);

        // A news carries its tags in full, flows included, through the same tag builder that
        // top-level tag lists use.
        o.put("tags", tags(news.tags));

        // The check is needed because section() reads fields from its argument.
        if (news.section != null)
            o.put("section", section(news.section));

        JSONArray adverts = new JSONArray();
        for (Advert advert : news.adverts)
            adverts.put(advert(advert));
        o.put("adverts", adverts);

        JSONArray activities = new JSONArray();
        for (Activity_ activity : news.activities)
            activities.put(activity(activity));
        o.put("activities", activities);

        // The rate count and the individual rates are stored side by side, each exactly as held on
        // the news.
        o.put("nbRates", news.nbRates);
        JSONArray rates = new JSONArray();
        for (int rate : news.rates)
            rates.put(rate);
        o.put("rates", rates);
        o.put("nbComments", news.nbComments);
        if (news.comments != null)
            o.put("comments", new JSONArray(news.comments));
        o.put("nbShares", news.nbShares);
        return o;
    }

    /**
     * The package-private weight and flags fields are readable here because Writer sits in the
     * same package as Tag.
     */
    static JSONObject tag(Tag tag) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("id", tag.id);
        o.put("name", tag.name);
        o.put("regionId", tag.regionId);
        o.put("media", tag.media);
        o.put("position", tag.position);
        o.put("width", tag.width);
        o.put("height", tag.height);
        o.put("count", tag.count);
        o.put("newCount", tag.newCount);
        o.put("topIdx", tag.topIdx);
        o.put("lastIdx", tag.lastIdx);
        o.put("weight", tag.weight);
        // The flags bit field is split into five booleans. For example, flags 5 (RSS | PHOTOS)
        // gives rss and photos true and the other three false. Bits not listed here are not
        // stored.
        o.put("rss", (tag.flags & Tag.RSS) != 0);
        o.put("social", (tag.flags & Tag.SOCIAL) != 0);
        o.put("photos", (tag.flags & Tag.PHOTOS) != 0);
        o.put("videos", (tag.flags & Tag.VIDEOS) != 0);
        o.put("rainbow", (tag.flags & Tag.RAINBOW) != 0);
        // The nested flow uses the same news layout as writeFlow, and null entries are dropped.
        o.put("flow", newsList(tag.flow));
        return o;
    }

    static JSONObject media(Media media) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("url", media.url);
        o.put("contentType", media.contentType);
        o.put("link", media.link);
        o.put("title", media.title);
        o.put("copyright", media.copyright);
        o.put("width", media.width);
        o.put("height", media.height);
        return o;
    }

    static JSONObject section(Section section) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("name", section.name);
        o.put("tagId", section.tagId);
        o.put("url", section.url);
        return o;
    }

    static JSONObject advert(Advert advert) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("id", advert.id);
        o.put("type", advert.type);
        o.put("provId", advert.provId);
        o.put("info1", advert.info1);
        o.put("info2", advert.info2);
        return o;
    }

    static JSONObject provider(Provider provider) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("id", provider.id);
        o.put("name", provider.name);
        o.put("desc", provider.desc);
        o.put("category", provider.category);
        // The field new_ is written under the key "new".
        o.put("new", provider.new_);
        o.put("filter", provider.filter);
        return o;
    }

    /**
     * This builder recurses: a nested news writes its own activities, and a nested tag writes its
     * own flow, so the output depth follows the object graph.
     */
    static JSONObject activity(Activity_ activity) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("type", activity.type);
        o.put("params", activity.params);
        o.put("timestamp", activity.timestamp);
        // Each nested object is written only when set, because the builders it calls read fields
        // from their argument.
        if (activity.account != null)
            o.put("account", account(activity.account));
        if (activity.tag != null)
            o.put("tag", tag(activity.tag));
        if (activity.news != null)
            o.put("news", news(activity.news));
        return o;
    }

    /**
     * Array fields go through ints() and strings(), so a null array becomes an empty JSON array
     * rather than a missing key.
     */
    static JSONObject account(Account account) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("id", account.id);
        o.put("provider", account.provider);
        o.put("uid", account.uid);
        o.put("regionId", account.regionId);
        o.put("firstName", account.firstName);
        o.put("lastName", account.lastName);
        o.put("email", account.email);
        o.put("password", account.password);
        o.put("description", account.description);
        o.put("icon", account.icon);
        o.put("newsletter", account.newsletter);
        o.put("digest", account.digest);
        o.put("privacy", account.privacy);
        o.put("tags", ints(account.tags));
        o.put("filter", ints(account.filter));
        o.put("ranking", account.ranking);
        o.put("rank", account.rank);
        o.put("followings", strings(account.followings));
        o.put("followers", strings(account.followers));
        o.put("expertise", ints(account.expertise));
        o.put("nbActivities", account.nbActivities);
        o.put("nbLike", account.nbLike);
        // NO_WRAP keeps the Base64 text on one line without breaks. Every 3 bytes become 4
        // characters, so 6 bytes give 8 characters.
        if (account.profileData != null)
            o.put("profileData", Base64.encodeToString(account.profileData, Base64.NO_WRAP));
        o.put("nbRead", account.nbRead);
        o.put("nbRate", account.nbRate);
        o.put("nbShare", account.nbShare);
        o.put("status", account.status);
        o.put("errorMessage", account.errorMessage);
        return o;
    }

    /* Helpers */

    static JSONArray newsList(ArrayList<News> list) throws JSONException
    {
        // Null items are skipped, so the array can be shorter than the list.
        JSONArray array = new JSONArray();
        for (News news : list)
            if (news != null)
                array.put(news(news));
        return array;
    }

    static JSONArray tags(ArrayList<Tag> list) throws JSONException
    {
        // The list order is kept, so a position-sorted list stays in order once written.
        JSONArray array = new JSONArray();
        for (Tag tag : list)
            array.put(tag(tag));
        return array;
    }

    /**
     * A null or empty input gives an empty array.
     */
    private static JSONArray ints(int[] values)
    {
        JSONArray array = new JSONArray();
        if (values != null)
            for (int value : values)
                array.put(value);
        return array;
    }

    private static JSONArray strings(String[] values)
    {
        JSONArray array = new JSONArray();
        if (values != null)
            for (String value : values)
                array.put(value);
        return array;
    }

    /**
     * The whole document is turned into one string in memory first, then encoded as UTF-8, so
     * non-ASCII names keep their characters.
     */
    private static void write(OutputStream out, JSONObject document) throws IOException
    {
        out.write(document.toString().getBytes("UTF-8"));
        out.flush();
    }
}
