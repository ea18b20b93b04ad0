// Stand-in for the app's content server: the answers, computed from data.json and from what the
// app has sent (favorites, filter, ratings, comments, activities, accounts, likes, follows,
// infoc reports).
package cmsserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Content {

    /** Server ids of the app's fake tags: 9000 + (-clientId - 1000). */
    private static final int FAKE_BASE = 9000;

    static class Answer {
        String text, type = "application/json; charset=utf-8";
        byte[] image;
        int width, height;
        String seed;
    }

    private static class User {
        int regionId;
        final Set<Integer> favorites = new HashSet<Integer>();
        final Set<Integer> filter = new HashSet<Integer>();
    }

    private final JSONObject m_data;
    private final long m_started = System.currentTimeMillis();
    private final Map<String, User> m_users = new HashMap<String, User>();
    private final Map<String, JSONObject> m_accounts = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Set<String>> m_likes = new HashMap<String, Set<String>>();
    private final List<JSONObject> m_activities = new ArrayList<JSONObject>();
    private final Map<Integer, int[]> m_rates = new HashMap<Integer, int[]>();
    private final Map<Integer, List<String>> m_comments = new HashMap<Integer, List<String>>();
    private final Map<String, byte[]> m_uploads = new HashMap<String, byte[]>();
    private final List<JSONObject> m_infoc = new ArrayList<JSONObject>();
    private int m_lastId = 0;

    Content(String data) throws JSONException {
        m_data = new JSONObject(data);
        JSONArray accounts = m_data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = new JSONObject(accounts.getJSONObject(i).toString());
            m_accounts.put(account.getString("id"), account);
        }
        JSONArray news = m_data.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            int[] rates = new int[16];
            JSONArray r = n.optJSONArray("rates");
            for (int j = 0; r != null && j < r.length(); j++) {
                rates[j] = r.getInt(j);
            }
            m_rates.put(n.getInt("id"), rates);
        }
    }

    synchronized Answer handle(String path, Map<String, String> p, String base) throws Exception {
        User user = user(p);
        JSONObject me = m_accounts.get(p.get("account_id"));
        JSONObject out = new JSONObject();
        switch (path) {
            case "session":
                return session(p, base);
            case "config":
                return json(config(region(num(p, "region_id", 0)), base));
            case "regions":
                JSONArray regions = new JSONArray();
                for (JSONObject region : list(m_data.getJSONArray("regions"))) {
                    regions.put(new JSONObject().put("id", region.getInt("id")).put("name", region.getString("name")));
                }
                return json(out.put("regions", regions));
            case "flow":
                return json(flow(user, num(p, "tag_id", 0), num(p, "filter", 1), num(p, "start_id", 0), num(p, "size", 20), base));
            case "news":
                JSONObject found = newsById(num(p, "news_id", 0));
                return found != null ? json(out.put("count", 1).put("news", new JSONArray().put(news(found, base)))) : null;
            case "tags/top":
                return json(out.put("tags", tags(topTags(user.regionId), 0, num(p, "size", 10), base)));
            case "tags/search":
                return json(out.put("tags", tags(searchTags(user.regionId, p), num(p, "offset", 0), num(p, "size", 20), base)));
            case "tags/names":
                List<JSONObject> named = new ArrayList<JSONObject>();
                for (String id : p.get("ids").split(",")) {
                    JSONObject tag = id.length() > 0 ? tag(Integer.parseInt(id)) : null;
                    if (tag != null) named.add(tag);
                }
                return json(out.put("tags", tags(named, 0, -1, base)));
            case "providers":
                return json(out.put("providers", providers(user, "1".equals(p.get("categories")))));
            case "filter":
                user.filter.clear();
                for (String id : p.get("ids").split(",")) {
                    if (id.length() > 0) user.filter.add(Integer.parseInt(id));
                }
                return json(out);
            case "favorites/add":
            case "favorites/remove":
                favorite(user, me, num(p, "tag_id", 0), path.endsWith("add"));
                return json(out);
            case "rate":
            case "unrate":
                rate(me, num(p, "news_id", 0), num(p, "rate", 0), path.equals("rate"));
                return json(out);
            case "comments":
                JSONArray counts = new JSONArray();
                for (String id : p.get("ids").split(",")) {
                    if (id.length() > 0) counts.put(comments(Integer.parseInt(id)));
                }
                return json(out.put("comments", counts));
            case "comments/box":
                return commentsBox(num(p, "article_id", 0), p.get("text"));
            case "activities":
                return json(out.put("activities", activities(p.get("id"), Long.parseLong(p.get("before")), num(p, "size", 20), base)));
            case "activities/set":
                JSONArray sent = new JSONArray(p.get("activities"));
                for (int i = 0; i < sent.length(); i++) {
                    String activity = sent.getString(i);
                    int colon = activity.indexOf(':');
                    addActivity(me, activity.substring(0, colon), activity.substring(colon + 1));
                }
                return json(out);
            case "activities/remove":
                removeActivity(me, p.get("type"), p.get("params"));
                return json(out);
            case "accounts":
                return json(out.put("accounts", accounts(num(p, "type", 3), m_accounts.get(p.get("id")), user.regionId, num(p, "ranking", -1), num(p, "max", -1))));
            case "accounts/search":
                return json(out.put("accounts", search(p.get("q"), num(p, "max", 100))));
            case "account":
                JSONObject account = m_accounts.get(p.get("id"));
                return account != null ? json(out.put("account", account(account))) : null;
            case "account/sync":
                return json(out.put("account", sync(new JSONObject(p.get("account")), user.regionId)));
            case "account/update":
                if (me != null) update(me, new JSONObject(p.get("account")));
                return json(out);
            case "account/image":
                String name = "uploads/" + (++m_lastId) + ".png";
                m_uploads.put(name, Base64.getDecoder().decode(p.get("data")));
                if (me != null) me.put("icon", base + name);
                return json(out.put("url", base + name));
            case "account/like":
                JSONObject liked = m_accounts.get(p.get("id"));
                if (liked != null && me != null) likes(liked.getString("id")).add(me.getString("id"));
                return json(out);
            case "account/follow":
            case "account/unfollow":
                follow(me, m_accounts.get(p.get("id")), path.endsWith("/follow"));
                return json(out);
            case "infoc":
                // A report (table, public, data) is kept; every call answers all those kept.
                if (p.containsKey("table")) m_infoc.add(new JSONObject(p));
                return json(out.put("records", new JSONArray(m_infoc)));
            case "image":
                return image(num(p, "w", 0), num(p, "h", 0), p.get("url"));
            case "provider/icon":
                return image(num(p, "size", 40), num(p, "size", 40), "provider" + p.get("id"));
            case "flag":
                return image(num(p, "size", 24), num(p, "size", 24), "flag" + p.get("region"));
            case "Web/Article":
            case "article":
                return article(num(p, "articleid", num(p, "id", 0)));
            default:
                if (path.startsWith("uploads/") && m_uploads.containsKey(path)) {
                    Answer answer = new Answer();
                    answer.image = m_uploads.get(path);
                    return answer;
                }
                if (path.startsWith("media/") || path.startsWith("mood/")) {
                    return path.startsWith("mood/") ? image(48, 48, path) : image(0, 0, path);
                }
                return null;
        }
    }

    /* Session and configuration */

    private Answer session(Map<String, String> p, String base) throws JSONException {
        String id = p.get("user_id");
        User user = m_users.get(id);
        if (user == null) {
            id = "u" + (++m_lastId);
            user = new User();
            m_users.put(id, user);
        }
        int regionId = num(p, "region_id", 0);
        user.regionId = regionId != 0 ? regionId : regionFor(p.get("locale"));
        JSONObject out = new JSONObject().put("user_id", id).put("time", System.currentTimeMillis());
        return json(out.put("config", config(region(user.regionId), base)));
    }

    /** The region of the device locale ("en-GB"): same locale, else same language, else the first. */
    private int regionFor(String locale) throws JSONException {
        List<JSONObject> regions = list(m_data.getJSONArray("regions"));
        String language = locale != null ? locale.split("-")[0] : "";
        for (JSONObject region : regions) {
            if (region.getString("locale").equalsIgnoreCase(locale)) return region.getInt("id");
        }
        for (JSONObject region : regions) {
            if (region.getString("locale").startsWith(language + "-")) return region.getInt("id");
        }
        return regions.get(0).getInt("id");
    }

    private JSONObject config(JSONObject region, String base) throws JSONException {
        JSONObject config = new JSONObject();
        config.put("region", region(region));
        JSONArray regions = new JSONArray();
        for (JSONObject r : list(m_data.getJSONArray("regions"))) {
            regions.put(region(r));
        }
        config.put("regions", regions);
        config.put("app_version", m_data.getString("app_version"));
        config.put("image_service", base);

        JSONObject values = new JSONObject(m_data.getJSONObject("values").toString());
        if (region.has("featured_text")) values.put("featured", region.getString("featured_text"));
        config.put("values", values);

        JSONObject urls = new JSONObject();
        JSONObject dataUrls = m_data.getJSONObject("urls");
        for (Iterator<String> keys = dataUrls.keys(); keys.hasNext(); ) {
            String key = keys.next();
            urls.put(key, absolute(dataUrls.getString(key), base));
        }
        config.put("urls", urls);

        JSONObject tagIds = new JSONObject();
        for (Iterator<String> keys = m_data.getJSONObject("fake_tags").keys(); keys.hasNext(); ) {
            String key = keys.next();
            tagIds.put(key, FAKE_BASE - Integer.parseInt(key) - 1000);
        }
        if (region.has("featured")) tagIds.put("-1010", region.getInt("featured"));
        config.put("tag_ids", tagIds);

        JSONArray moods = new JSONArray();
        JSONArray moodIds = m_data.getJSONArray("moods");
        for (int i = 0; i < moodIds.length(); i++) {
            moods.put(new JSONObject().put("id", moodIds.getString(i)).put("icon", base + "mood/" + i + ".png"));
        }
        config.put("moods", moods);
        config.put("edito", m_data.getJSONArray("edito"));

        JSONArray events = new JSONArray();
        for (JSONObject event : list(m_data.getJSONArray("events"))) {
            if (event.getInt("regionId") != region.getInt("id")) continue;
            JSONObject e = new JSONObject(event.toString());
            e.put("headerUrl", absolute(e.getString("headerUrl"), base));
            e.put("headerInverseUrl", absolute(e.getString("headerInverseUrl"), base));
            for (JSONObject section : list(e.getJSONArray("sections"))) {
                if (section.has("url")) section.put("url", absolute(section.getString("url"), base));
            }
            events.put(e);
        }
        config.put("events", events);
        config.put("adverts", m_data.getJSONObject("adverts"));
        return config;
    }

    private static JSONObject region(JSONObject region) throws JSONException {
        return new JSONObject().put("id", region.getInt("id")).put("name", region.getString("name"))
                .put("code", region.getString("code")).put("locale", region.getString("locale"));
    }

    private JSONObject region(int id) throws JSONException {
        List<JSONObject> regions = list(m_data.getJSONArray("regions"));
        for (JSONObject region : regions) {
            if (region.getInt("id") == id) return region;
        }
        return regions.get(0);
    }

    /* News */

    private JSONObject flow(User user, int tagId, int filter, int startId, int size, String base) throws JSONException {
        List<JSONObject> flow = news(user, tagId);
        String rule = rule(tagId);
        Comparator<JSONObject> order = BY_DATE;
        if (filter == 2 || "top".equals(rule)) {
            order = byRate(-1);
        } else if (filter < 0) {
            for (Iterator<JSONObject> i = flow.iterator(); i.hasNext(); ) {
                if (m_rates.get(i.next().getInt("id"))[-filter - 1] == 0) i.remove();
            }
            order = byRate(-filter - 1);
        } else if ("comments".equals(rule)) {
            order = BY_COMMENTS;
        }
        Collections.sort(flow, order);

        int start = 0;
        for (int i = 0; startId != 0 && i < flow.size(); i++) {
            if (flow.get(i).getInt("id") == startId) start = i + 1;
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < flow.size() && (size <= 0 || page.length() < size); i++) {
            page.put(news(flow.get(i), base));
        }
        return new JSONObject().put("count", flow.size()).put("news", page);
    }

    /** The news of a tag: a fake tag's rule, a provider's tag or a topic; filtered providers left out. */
    private List<JSONObject> news(User user, int tagId) throws JSONException {
        String rule = rule(tagId);
        int provId = 0;
        for (JSONObject provider : list(m_data.getJSONArray("providers"))) {
            if (provider.optInt("tagId") == tagId) provId = provider.getInt("id");
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject n : list(m_data.getJSONArray("news"))) {
            boolean match;
            if (rule == null) {
                match = provId != 0 ? n.getInt("provId") == provId : has(n.getJSONArray("tags"), tagId);
            } else if (n.getInt("regionId") != user.regionId) {
                match = false;
            } else if (rule.equals("favorites")) {
                match = user.favorites.isEmpty();
                for (int id : user.favorites) match |= has(n.getJSONArray("tags"), id);
            } else if (rule.equals("breaking")) {
                match = n.optBoolean("breaking");
            } else if (rule.equals("videos")) {
                match = n.has("video");
            } else if (rule.equals("photos")) {
                match = n.has("images");
            } else {
                match = true;
            }
            if (match && !user.filter.contains(n.getInt("provId"))) result.add(n);
        }
        return result;
    }

    private JSONObject news(JSONObject n, String base) throws JSONException {
        int id = n.getInt("id");
        JSONObject provider = provider(n.getInt("provId"));
        JSONObject out = new JSONObject();
        out.put("id", id).put("type", n.optInt("type", 1)).put("title", n.getString("title")).put("desc", n.getString("desc"));
        out.put("link", base + "article?id=" + id);
        // The article's page on the app's web domain (string app_domain), as the app expects of
        // share links (DeepLinkActivity.isLink: comments, deep links).
        out.put("shareLink", "https://appygeek.example/Web/Article?articleid=" + id + "&regionid=" + n.getInt("regionId"));
        out.put("provId", provider.getInt("id")).put("provName", provider.getString("name"));
        out.put("provIcon", base + "provider/icon?id=" + provider.getInt("id") + "&size=40");
        out.put("provTagId", provider.optInt("tagId"));
        out.put("pubDate", m_started - n.getLong("age") * 60000);
        out.put("locale", region(n.getInt("regionId")).getString("locale"));
        out.put("editoType", n.optInt("editoType"));
        out.put("sponsored", n.optBoolean("sponsored")).put("rss", n.optBoolean("rss"));

        JSONArray medias = new JSONArray();
        if (n.has("video")) {
            medias.put(new JSONObject().put("contentType", "you").put("link", n.getString("video")).put("url", absolute(n.getString("image"), base)));
        } else if (n.has("image")) {
            medias.put(image(absolute(n.getString("image"), base)));
        }
        JSONArray images = n.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            medias.put(image(absolute(images.getString(i), base)));
        }
        out.put("medias", medias);

        List<JSONObject> tags = new ArrayList<JSONObject>();
        JSONArray tagIds = n.getJSONArray("tags");
        for (int i = 0; i < tagIds.length(); i++) {
            tags.add(tag(tagIds.getInt(i)));
        }
        out.put("tags", tags(tags, 0, -1, base));

        // The region's banner and in-article waterfalls go with every article but sponsored ones.
        JSONArray adverts = new JSONArray();
        for (String placement : new String[] { "Bottom", "HTMLInjection" }) {
            JSONArray list = n.optBoolean("sponsored") ? null : m_data.getJSONObject("adverts").getJSONArray(placement);
            for (int i = 0; list != null && i < list.length(); i++) {
                adverts.put(list.getJSONObject(i));
            }
        }
        out.put("adverts", adverts);

        JSONArray activities = new JSONArray();
        for (JSONObject activity : m_activities) {
            if (activity.optInt("news_id") == id && m_accounts.containsKey(activity.optString("account_id"))) {
                activities.put(activity(activity, null));
            }
        }
        out.put("activities", activities);

        int[] rates = m_rates.get(id);
        int nbRates = 0;
        JSONArray r = new JSONArray();
        for (int rate : rates) {
            nbRates += rate;
            r.put(rate);
        }
        return out.put("nbRates", nbRates).put("rates", r);
    }

    private static JSONObject image(String url) throws JSONException {
        return new JSONObject().put("url", url).put("contentType", "image/png").put("width", 320).put("height", 200);
    }

    private JSONObject newsById(int id) throws JSONException {
        for (JSONObject n : list(m_data.getJSONArray("news"))) {
            if (n.getInt("id") == id) return n;
        }
        return null;
    }

    private String rule(int tagId) throws JSONException {
        return m_data.getJSONObject("fake_tags").optString("" + (FAKE_BASE - tagId - 1000), null);
    }

    private Comparator<JSONObject> byRate(final int index) {
        return new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(rate(b, index), rate(a, index));
            }
        };
    }

    private int rate(JSONObject n, int index) {
        int[] rates = m_rates.get(n.optInt("id"));
        int sum = 0;
        for (int i = 0; i < rates.length; i++) {
            if (index < 0 || i == index) sum += rates[i];
        }
        return sum;
    }

    private static final Comparator<JSONObject> BY_DATE = new Comparator<JSONObject>() {
        public int compare(JSONObject a, JSONObject b) {
            return Long.compare(a.optLong("age"), b.optLong("age"));
        }
    };

    private final Comparator<JSONObject> BY_COMMENTS = new Comparator<JSONObject>() {
        public int compare(JSONObject a, JSONObject b) {
            return Integer.compare(commentCount(b.optInt("id")), commentCount(a.optInt("id")));
        }
    };

    private void rate(JSONObject me, int newsId, int rate, boolean add) throws JSONException {
        int[] rates = m_rates.get(newsId);
        if (rates == null || rate < 1 || rate > rates.length) return;
        rates[rate - 1] = Math.max(0, rates[rate - 1] + (add ? 1 : -1));
        if (add) addActivity(me, "rate", "a=" + newsId + "&r=" + rate);
        else removeActivity(me, "rate", "a=" + newsId + "&r=" + rate);
    }

    /* Comments */

    private int commentCount(int newsId) {
        JSONObject n;
        try {
            n = newsById(newsId);
        } catch (JSONException e) {
            n = null;
        }
        return (n != null ? n.optInt("nbComments") : 0) + comments(newsId, false).size();
    }

    private List<String> comments(int newsId, boolean create) {
        List<String> comments = m_comments.get(newsId);
        if (comments == null) {
            comments = new ArrayList<String>();
            if (create) m_comments.put(newsId, comments);
        }
        return comments;
    }

    private JSONObject comments(int newsId) throws JSONException {
        List<String> comments = comments(newsId, false);
        return new JSONObject().put("id", newsId).put("count", commentCount(newsId))
                .put("comments", new JSONArray(comments.subList(Math.max(0, comments.size() - 3), comments.size())));
    }

    /** The comments page the app opens in a dialog; a posted text is added first. */
    private Answer commentsBox(int newsId, String text) throws JSONException {
        if (text != null && text.trim().length() > 0) comments(newsId, true).add(text.trim());
        StringBuilder html = new StringBuilder("<html><body><h3>" + commentCount(newsId) + " comments</h3><ul>");
        for (String comment : comments(newsId, false)) {
            html.append("<li>").append(escape(comment)).append("</li>");
        }
        html.append("</ul><form method='post'><input type='hidden' name='article_id' value='").append(newsId)
                .append("'><input name='text'><input type='submit' value='Post'></form></body></html>");
        return page(html.toString());
    }

    private Answer article(int newsId) throws JSONException {
        JSONObject n = newsById(newsId);
        return n == null ? null : page("<html><body><h1>" + escape(n.getString("title")) + "</h1><p>" + escape(n.getString("desc")) + "</p></body></html>");
    }

    /* Tags */

    private JSONObject tag(int id) throws JSONException {
        for (JSONObject tag : list(m_data.getJSONArray("tags"))) {
            if (tag.getInt("id") == id) return tag;
        }
        return null;
    }

    private JSONArray tags(List<JSONObject> tags, int offset, int size, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = offset; i < tags.size() && (size < 0 || out.length() < size); i++) {
            JSONObject tag = tags.get(i);
            if (tag == null) continue;
            JSONObject t = new JSONObject(tag.toString()).put("count", tagCount(tag.getInt("id")));
            if (t.has("media")) t.put("media", absolute(t.getString("media"), base));
            out.put(t);
        }
        return out;
    }

    private int tagCount(int id) throws JSONException {
        int count = 0;
        for (JSONObject n : list(m_data.getJSONArray("news"))) {
            if (has(n.getJSONArray("tags"), id)) count++;
        }
        return count;
    }

    /** The region's topics, most followed and most used first (RSS and photo tags left out). */
    private List<JSONObject> topTags(int regionId) throws JSONException {
        final Map<Integer, Integer> weights = new HashMap<Integer, Integer>();
        List<JSONObject> tags = new ArrayList<JSONObject>();
        for (JSONObject tag : list(m_data.getJSONArray("tags"))) {
            if (tag.getInt("regionId") != regionId || tag.optBoolean("rss") || tag.optBoolean("photos")) continue;
            int id = tag.getInt("id"), weight = tagCount(id);
            for (User user : m_users.values()) {
                if (user.favorites.contains(id)) weight += 10;
            }
            weights.put(id, weight);
            tags.add(tag);
        }
        Collections.sort(tags, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(weights.get(b.optInt("id")), weights.get(a.optInt("id")));
            }
        });
        return tags;
    }

    private List<JSONObject> searchTags(int regionId, Map<String, String> p) throws JSONException {
        String q = p.get("q").toLowerCase();
        boolean rss = "1".equals(p.get("rss")), international = "1".equals(p.get("international"));
        List<JSONObject> tags = new ArrayList<JSONObject>();
        for (JSONObject tag : list(m_data.getJSONArray("tags"))) {
            if ((international || tag.getInt("regionId") == regionId) && tag.optBoolean("rss") == rss
                    && tag.getString("name").toLowerCase().contains(q)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private void favorite(User user, JSONObject me, int tagId, boolean add) throws JSONException {
        if (add) user.favorites.add(tagId);
        else user.favorites.remove(tagId);
        if (me != null && tag(tagId) != null) {
            JSONArray tags = me.optJSONArray("tags");
            me.put("tags", add ? with(tags, tagId) : without(tags, tagId));
            if (add) addActivity(me, "fav", "t=" + tagId);
            else removeActivity(me, "fav", "t=" + tagId);
        }
    }

    /* Providers */

    private JSONObject provider(int id) throws JSONException {
        for (JSONObject provider : list(m_data.getJSONArray("providers"))) {
            if (provider.getInt("id") == id) return provider;
        }
        return null;
    }

    /** The region's sources, each category (when asked for) first of its own sources. */
    private JSONArray providers(User user, boolean categories) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> providers = list(m_data.getJSONArray("providers"));
        for (JSONObject category : providers) {
            if (category.getInt("id") >= 0 || category.getInt("regionId") != user.regionId) continue;
            if (categories) out.put(new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")));
            for (JSONObject provider : providers) {
                if (provider.getInt("id") > 0 && category.getString("name").equals(provider.optString("category"))
                        && provider.getInt("regionId") == user.regionId) {
                    out.put(new JSONObject(provider.toString()).put("filter", user.filter.contains(provider.getInt("id"))));
                }
            }
        }
        return out;
    }

    /* Activities */

    private void addActivity(JSONObject me, String type, String params) throws JSONException {
        removeActivity(me, type, params);
        JSONObject activity = new JSONObject().put("type", type).put("params", params).put("timestamp", System.currentTimeMillis());
        if (me != null) activity.put("account_id", me.getString("id"));
        for (String pair : params.split("&")) {
            if (pair.startsWith("a=")) activity.put("news_id", Integer.parseInt(pair.substring(2)));
            if (pair.startsWith("t=")) activity.put("tag_id", Integer.parseInt(pair.substring(2)));
        }
        m_activities.add(0, activity);
    }

    private void removeActivity(JSONObject me, String type, String params) {
        String id = me != null ? me.optString("id") : "";
        for (Iterator<JSONObject> i = m_activities.iterator(); i.hasNext(); ) {
            JSONObject activity = i.next();
            if (activity.optString("type").equals(type) && activity.optString("params").equals(params)
                    && activity.optString("account_id").equals(id)) {
                i.remove();
            }
        }
    }

    private JSONArray activities(String accountId, long before, int size, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject activity : m_activities) {
            if (out.length() == size) break;
            if (activity.optString("account_id").equals(accountId) && (before == 0 || activity.getLong("timestamp") < before)) {
                JSONObject a = activity(activity, base);
                if (a.has("news") || a.has("tag")) out.put(a);
            }
        }
        return out;
    }

    /** An activity as the app reads it; with a base, its news or tag goes with it. */
    private JSONObject activity(JSONObject activity, String base) throws JSONException {
        JSONObject out = new JSONObject().put("type", activity.getString("type")).put("params", activity.getString("params"))
                .put("timestamp", activity.getLong("timestamp"));
        JSONObject account = m_accounts.get(activity.optString("account_id"));
        if (account != null) out.put("account", account(account));
        if (base != null && activity.has("news_id")) {
            JSONObject n = newsById(activity.getInt("news_id"));
            if (n != null) out.put("news", news(n, base));
        }
        if (base != null && activity.has("tag_id")) {
            List<JSONObject> tag = new ArrayList<JSONObject>();
            tag.add(tag(activity.getInt("tag_id")));
            JSONArray tags = tags(tag, 0, 1, base);
            if (tags.length() > 0) out.put("tag", tags.getJSONObject(0));
        }
        return out;
    }

    /* Accounts */

    private Set<String> likes(String id) {
        Set<String> likes = m_likes.get(id);
        if (likes == null) m_likes.put(id, likes = new HashSet<String>());
        return likes;
    }

    /** The account as sent to the app: no password, with its counters and region ranking. */
    private JSONObject account(JSONObject account) throws JSONException {
        JSONObject out = new JSONObject(account.toString());
        out.remove("password");
        out.put("nbLike", likes(account.getString("id")).size());
        out.put("nbActivities", activityCount(account));
        out.put("ranking", ranked(account.optInt("regionId")).indexOf(account) + 1);
        return out;
    }

    private int activityCount(JSONObject account) {
        int count = account.optInt("nbActivities");
        for (JSONObject activity : m_activities) {
            if (activity.optString("account_id").equals(account.optString("id"))) count++;
        }
        return count;
    }

    /** The region's accounts, most active first. */
    private List<JSONObject> ranked(int regionId) {
        List<JSONObject> accounts = new ArrayList<JSONObject>();
        for (JSONObject account : m_accounts.values()) {
            if (account.optInt("regionId") == regionId) accounts.add(account);
        }
        Collections.sort(accounts, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int sa = activityCount(a) + likes(a.optString("id")).size(), sb = activityCount(b) + likes(b.optString("id")).size();
                return sa != sb ? Integer.compare(sb, sa) : a.optString("id").compareTo(b.optString("id"));
            }
        });
        return accounts;
    }

    /** 0 followings of who, 1 followers of who, 2 suggestions for who, 3 top users after ranking, 4 experts. */
    private JSONArray accounts(int type, JSONObject who, int regionId, int ranking, int max) throws JSONException {
        List<JSONObject> accounts = new ArrayList<JSONObject>();
        if (type == 0 || type == 1) {
            JSONArray ids = who != null ? who.optJSONArray(type == 0 ? "followings" : "followers") : null;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject account = m_accounts.get(ids.getString(i));
                if (account != null) accounts.add(account);
            }
        } else {
            List<JSONObject> ranked = ranked(who != null ? who.optInt("regionId") : regionId);
            for (int i = 0; i < ranked.size(); i++) {
                JSONObject account = ranked.get(i);
                boolean match;
                if (type == 2) {
                    match = account != who && account.optInt("privacy") == 1 && !(who != null && has(who.optJSONArray("followings"), account.getString("id")));
                } else if (type == 3) {
                    match = i + 1 > ranking;
                } else {
                    match = "expert".equals(account.optString("rank"));
                }
                if (match) accounts.add(account);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject account : accounts) {
            if (max >= 0 && out.length() == max) break;
            out.put(account(account));
        }
        return out;
    }

    private JSONArray search(String q, int max) throws JSONException {
        JSONArray out = new JSONArray();
        q = q.toLowerCase();
        for (JSONObject account : m_accounts.values()) {
            String name = account.optString("firstName") + " " + account.optString("lastName");
            if (out.length() < max && account.optInt("privacy") == 1 && name.toLowerCase().contains(q)) out.put(account(account));
        }
        return out;
    }

    /**
     * The user's own account. An id updates it; an "MR" e-mail logs in (status 5, 6 for a wrong
     * password) or creates the account (status 3); another network's uid finds or creates it.
     */
    private JSONObject sync(JSONObject sent, int regionId) throws JSONException {
        JSONObject account = m_accounts.get(sent.optString("id"));
        int status = 0;
        if (account == null) {
            String provider = sent.optString("provider"), email = sent.optString("email"), uid = sent.optString("uid");
            boolean mr = "MR".equals(provider);
            for (JSONObject a : m_accounts.values()) {
                if (mr ? email.equalsIgnoreCase(a.optString("email")) : provider.equals(a.optString("provider")) && uid.equals(a.optString("uid"))) {
                    account = a;
                }
            }
            if (mr && (email.length() == 0 || sent.optString("password").length() == 0)) {
                return new JSONObject().put("status", 2).put("errorMessage", "E-mail and password are required");
            }
            if (account != null && mr && !sent.optString("password").equals(account.optString("password"))) {
                return new JSONObject().put("status", 6).put("errorMessage", "Wrong password");
            }
            if (account == null) {
                account = new JSONObject().put("id", "m" + (++m_lastId)).put("provider", provider).put("privacy", 1)
                        .put("regionId", sent.optInt("regionId") != 0 ? sent.optInt("regionId") : regionId);
                if (mr) account.put("email", email).put("password", sent.optString("password"));
                else account.put("uid", uid);
                m_accounts.put(account.getString("id"), account);
                update(account, sent);
                status = 3;
            } else {
                status = 5;
            }
        } else {
            update(account, sent);
        }
        return account(account).put("status", status);
    }

    private static void update(JSONObject account, JSONObject sent) throws JSONException {
        for (String key : new String[] { "firstName", "lastName", "description", "icon", "newsletter", "digest", "privacy", "filter", "profileData" }) {
            if (sent.has(key)) account.put(key, sent.get(key));
        }
        if (sent.optInt("regionId") != 0) account.put("regionId", sent.getInt("regionId"));
        JSONArray tags = account.optJSONArray("tags"), sentTags = sent.optJSONArray("tags");
        for (int i = 0; sentTags != null && i < sentTags.length(); i++) {
            tags = with(tags, sentTags.getInt(i));
        }
        if (tags != null) account.put("tags", tags);
    }

    private void follow(JSONObject me, JSONObject account, boolean follow) throws JSONException {
        if (me == null || account == null || me == account) return;
        String myId = me.getString("id"), id = account.getString("id");
        me.put("followings", follow ? with(me.optJSONArray("followings"), id) : without(me.optJSONArray("followings"), id));
        account.put("followers", follow ? with(account.optJSONArray("followers"), myId) : without(account.optJSONArray("followers"), myId));
    }

    /* Helpers */

    private User user(Map<String, String> p) {
        User user = m_users.get(p.get("user_id"));
        if (user == null) {
            user = new User();
            if (p.get("user_id") != null && p.get("user_id").length() > 0) m_users.put(p.get("user_id"), user);
        }
        if (p.containsKey("region_id") && num(p, "region_id", 0) != 0) user.regionId = num(p, "region_id", 0);
        return user;
    }

    private static Answer image(int width, int height, String seed) {
        Answer answer = new Answer();
        answer.image = new byte[0];
        answer.width = width > 0 ? Math.min(width, 1024) : 320;
        answer.height = height > 0 ? Math.min(height, 1024) : answer.width * 5 / 8;
        answer.seed = seed != null ? seed : "";
        return answer;
    }

    private static Answer json(JSONObject o) {
        Answer answer = new Answer();
        answer.text = o.toString();
        return answer;
    }

    private static Answer page(String html) {
        Answer answer = new Answer();
        answer.text = html;
        answer.type = "text/html; charset=utf-8";
        return answer;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String absolute(String url, String base) {
        return url.startsWith("/") ? base + url.substring(1) : url;
    }

    private static int num(Map<String, String> p, String key, int def) {
        String value = p.get(key);
        return value != null && value.length() > 0 ? Integer.parseInt(value) : def;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static boolean has(JSONArray array, Object value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.get(i).equals(value)) return true;
        }
        return false;
    }

    private static JSONArray with(JSONArray array, Object value) throws JSONException {
        JSONArray out = array != null ? array : new JSONArray();
        if (!has(out, value)) out.put(value);
        return out;
    }

    private static JSONArray without(JSONArray array, Object value) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (!array.get(i).equals(value)) out.put(array.get(i));
        }
        return out;
    }
}
