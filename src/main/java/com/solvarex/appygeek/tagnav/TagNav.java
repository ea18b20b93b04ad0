/*
 * Keeps the on-device reading profile: read, rate and share all go through learn, which loads the
 * JSON from this class's own preferences, adds the action's weight to each tag of the news and
 * writes it back with the matching counter raised by one. train does the same for a whole flow in
 * a single write, dump renders profile and counters for display, and syncAccount moves profile and
 * counters between these preferences and an Account in one direction or the other. The
 * synchronized methods share the class lock, so their load-modify-write steps do not interleave.
 */
package com.solvarex.appygeek.tagnav;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The reading profile kept on the device: a weight per tag, raised by each news read (1),
 * rated (2) or shared (3) through the news' tags, and the counts of those actions. The profile
 * is {"tagId": {"name": ..., "weight": ...}} in JSON; it travels in the account's profileData.
 */
public class TagNav
{
    /**
     * nbRead threshold for isTrained; a train call with a 20-news flow reaches it from an empty
     * profile.
     */
    private static final int TRAINED = 20;
    private static final int READ = 1;
    private static final int RATE = 2;
    private static final int SHARE = 3;
    /**
     * The account holds the profile as bytes; writing and reading both use UTF-8 so tag names
     * round-trip.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static SharedPreferences getPreferences(Context context)
    {
        // Preferences of their own, apart from the default ones, which is why clearProfile can
        // wipe all of them.
        return Preferences.getSharedPreferences(context, TagNav.class);
    }

    /**
     * Enough news were read for the profile to mean something.
     */
    public static boolean isTrained(Context context)
    {
        return getNbRead(context) >= TRAINED;
    }

    public static int getNbRead(Context context)
    {
        return getPreferences(context).getInt("nbRead", 0);
    }

    public static void read(Context context, News news)
    {
        learn(context, news, READ, "nbRead");
    }

    public static void rate(Context context, News news)
    {
        learn(context, news, RATE, "nbRate");
    }

    public static void share(Context context, News news)
    {
        learn(context, news, SHARE, "nbShare");
    }

    private static synchronized void learn(Context context, News news, int weight, String counter)
    {
        SharedPreferences prefs = getPreferences(context);
        JSONObject profile = load(prefs);
        learn(profile, news, weight);
        // Profile and counter go in one edit so they stay in step. E.g. a news tagged 5 and 9,
        // read then shared: both weights become 1+3=4, nbRead 1, nbShare 1.
        prefs.edit().putString("profile", profile.toString()).putInt(counter, prefs.getInt(counter, 0) + 1).apply();
    }

    private static void learn(JSONObject profile, News news, int weight)
    {
        try
        {
            for (Tag tag : news.tags)
            {
                // Tag ids are stored as string keys, since JSON object keys are strings.
                JSONObject entry = profile.optJSONObject("" + tag.id);
                if (entry == null)
                    profile.put("" + tag.id, entry = new JSONObject());
                // The name is rewritten each time, so the latest name of the tag is the one shown.
                entry.put("name", tag.name);
                // optInt gives 0 for a new entry, so a first read sets the weight to 1.
                entry.put("weight", entry.optInt("weight") + weight);
            }
        }
        catch (JSONException e)
        {
            // put declares JSONException; it is rethrown unchecked so callers need no handling.
            throw new RuntimeException(e);
        }
    }

    private static JSONObject load(SharedPreferences prefs)
    {
        try
        {
            // A missing profile reads as "{}"; an unparsable one yields an empty profile instead
            // of failing, and the next write replaces it.
            return new JSONObject(prefs.getString("profile", "{}"));
        }
        catch (JSONException e)
        {
            return new JSONObject();
        }
    }

    /**
     * Reads every news of flow at once; returns the time it took in ms.
     */
    public static synchronized long train(Context context, ArrayList<News> flow)
    {
        long start = System.currentTimeMillis();
        SharedPreferences prefs = getPreferences(context);
        JSONObject profile = load(prefs);
        for (News news : flow)
            learn(profile, news, READ);
        // Unlike learn, nbRead rises by the whole flow size in one edit; an empty flow writes the
        // profile back unchanged.
        prefs.edit().putString("profile", profile.toString()).putInt("nbRead", prefs.getInt("nbRead", 0) + flow.size()).apply();
        return System.currentTimeMillis() - start;
    }

    /**
     * The counts, then the tags from the heaviest.
     */
    public static synchronized String dump(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        final JSONObject profile = load(prefs);
        ArrayList<String> ids = new ArrayList<String>();
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); )
            ids.add(keys.next());
        Collections.sort(ids, new Comparator<String>()
        {
            @Override
            public int compare(String a, String b)
            {
                // b's weight minus a's puts the heaviest first, e.g. 7 before 3.
                return profile.optJSONObject(b).optInt("weight") - profile.optJSONObject(a).optInt("weight");
            }
        });
        StringBuilder dump = new StringBuilder();
        // The result looks like "Read: 3, rated: 1, shared: 0", a blank line, then one "name (id):
        // weight" line per tag.
        dump.append("Read: ").append(prefs.getInt("nbRead", 0))
            .append(", rated: ").append(prefs.getInt("nbRate", 0))
            .append(", shared: ").append(prefs.getInt("nbShare", 0)).append('\n');
        for (String id : ids)
        {
            JSONObject entry = profile.optJSONObject(id);
            dump.append('\n').append(entry.optString("name")).append(" (").append(id).append("): ").append(entry.optInt("weight"));
        }
        return dump.toString();
    }

    public static synchronized void clearProfile(Context context)
    {
        // Removes the profile and all three counters, so isTrained turns false.
        getPreferences(context).edit().clear().apply();
    }

    /**
     * After an account sync: a profile that read more on another device replaces this one;
     * otherwise this one goes into the account, to be sent with it.
     */
    public static synchronized void syncAccount(Context context, Account account, boolean auto)
    {
        SharedPreferences prefs = getPreferences(context);
        // Only a strictly larger nbRead on the account wins; on a tie the local profile is copied
        // into the account.
        if (account.profileData != null && account.nbRead > prefs.getInt("nbRead", 0))
        {
            // All three counters come from the account with the profile, even where the local rate
            // or share counts were higher.
            prefs.edit()
                .putString("profile", new String(account.profileData, UTF8))
                .putInt("nbRead", account.nbRead)
                .putInt("nbRate", account.nbRate)
                .putInt("nbShare", account.nbShare)
                .apply();
        }
        else
        {
            // load re-serializes the profile, so an unparsable local one goes to the account as
            // "{}".
            account.profileData = load(prefs).toString().getBytes(UTF8);
            account.nbRead = prefs.getInt("nbRead", 0);
            account.nbRate = prefs.getInt("nbRate", 0);
            account.nbShare = prefs.getInt("nbShare", 0);
        }
    }
}
