/*
 * Stores the user's favorites, fake tags, saved news, per-news flags and source filter in separate
 * files under the app's files directory. Each file is read and written through a Content that
 * pairs a reader with a writer: JSON via Parser and Writer for tags, flows and providers, and a
 * count-prefixed binary int format for fake favorite ids and news flags. Every public method is
 * synchronized on the class, so a load-modify-save sequence such as saveFakeFavorite or
 * setFakeFavorite does not interleave with another public call. Writes go through AtomicFile,
 * which writes a fresh copy and swaps it in.
 */
package com.solvarex.appygeek.db;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;
import android.util.SparseIntArray;

import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Parser;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.cms.Writer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The user's data on the device, one file each under the app's files dir: favorites, fake
 * favorites (every saved fake tag, and the ids of those that are favorites), saved news, news
 * flags and the source filter. Loads return new objects; saving null deletes the data. Errors
 * are logged, and a load that fails returns no data.
 */
public final class Database
{
    private static final String TAG = "Database";

    /**
     * The two files without a .json suffix hold the binary int format of INTS.
     */
    private static final String FAVORITES = "favorites.json";
    private static final String FAKE_TAGS = "fake_tags.json";
    private static final String FAKE_FAVORITES = "fake_favorites";
    private static final String NEWS = "news.json";
    private static final String FLAGS = "flags";
    private static final String FILTER = "filter.json";

    /**
     * read gets an open stream that load closes afterwards. write must push every byte into out
     * before returning, because save then finishes and closes the file.
     */
    private interface Content<T>
    {
        T read(InputStream in) throws Exception;

        void write(OutputStream out, T value) throws Exception;
    }

    /**
     * Shared by the favorites file and the fake tags file, which use the same tag-list layout.
     */
    private static final Content<ArrayList<Tag>> TAGS = new Content<ArrayList<Tag>>()
    {
        public ArrayList<Tag> read(InputStream in) throws Exception { return Parser.parseTags(in); }

        public void write(OutputStream out, ArrayList<Tag> tags) throws Exception { Writer.writeTags(out, tags); }
    };

    private static final Content<ArrayList<News>> FLOW = new Content<ArrayList<News>>()
    {
        public ArrayList<News> read(InputStream in) throws Exception { return Parser.parseFlow(in, null); }

        public void write(OutputStream out, ArrayList<News> flow) throws Exception { Writer.writeFlow(out, flow); }
    };

    private static final Content<ArrayList<Provider>> PROVIDERS = new Content<ArrayList<Provider>>()
    {
        public ArrayList<Provider> read(InputStream in) throws Exception { return Parser.parseProviders(in); }

        public void write(OutputStream out, ArrayList<Provider> providers) throws Exception { Writer.writeProviders(out, providers); }
    };

    /**
     * Pairs of ints: the number of pairs, then key and value of each.
     */
    private static final Content<SparseIntArray> INTS = new Content<SparseIntArray>()
    {
        // A file holding 2, 5, 7, 9, 3 reads back as {5:7, 9:3}. A stored count of 0 or less gives
        // an empty array. A file cut short throws EOFException, which load turns into null.
        public SparseIntArray read(InputStream in) throws Exception
        {
            SparseIntArray values = new SparseIntArray();
            DataInputStream data = new DataInputStream(in);
            // SparseIntArray.put keeps keys sorted, and a repeated key keeps its last value.
            for (int n = data.readInt(); n > 0; n--)
                values.put(data.readInt(), data.readInt());
            return values;
        }

        public void write(OutputStream out, SparseIntArray values) throws Exception
        {
            DataOutputStream data = new DataOutputStream(out);
            // Pairs go out in index order, which for SparseIntArray is ascending key order, so a
            // read rebuilds the same mapping.
            data.writeInt(values.size());
            for (int i = 0; i < values.size(); i++)
            {
                data.writeInt(values.keyAt(i));
                data.writeInt(values.valueAt(i));
            }
            // Flushing pushes everything through the DataOutputStream wrapper before save finishes
            // the underlying file.
            data.flush();
        }
    };

    /* Favorites */

    public static synchronized ArrayList<Tag> loadFavorites(Context context)
    {
        // A missing or unreadable file gives an empty list, never null.
        ArrayList<Tag> tags = load(context, FAVORITES, TAGS);
        return tags != null ? tags : new ArrayList<Tag>();
    }

    public static synchronized void saveFavorites(Context context, ArrayList<Tag> favorites)
    {
        // The whole file is replaced by the given list. Nothing is merged with what was stored.
        save(context, FAVORITES, TAGS, favorites);
    }

    /* Fake favorites */

    /**
     * The fake tags that are favorites, in the order they were added, without the saved-news
     * tag (-1002).
     */
    public static synchronized ArrayList<Tag> loadFakeFavorites(Context context)
    {
        // The stored fake tags are loaded once and reused for every id looked up below.
        ArrayList<Tag> tags = loadFakeTags(context);
        ArrayList<Tag> favorites = new ArrayList<Tag>();
        // The ids come in stored position order (0, 1, 2...), which is the order they were
        // enabled.
        for (int id : loadFakeFavoriteIds(context))
            if (id != -1002)
                favorites.add(getFakeTag(context, tags, id));
        return favorites;
    }

    /**
     * The stored fake tag tagId, or a new one when it was never saved.
     */
    public static synchronized Tag loadFakeFavorite(Context context, int tagId)
    {
        return getFakeTag(context, loadFakeTags(context), tagId);
    }

    public static synchronized void saveFakeFavorite(Context context, Tag tag)
    {
        ArrayList<Tag> tags = loadFakeTags(context);
        // indexOf uses Tag.equals, which compares ids only, so a stored tag with the same id is
        // replaced in its slot. Otherwise the tag is appended.
        int idx = tags.indexOf(tag);
        if (idx != -1)
            tags.set(idx, tag);
        else
            tags.add(tag);
        // The whole fake tag list is rewritten, not just this tag.
        save(context, FAKE_TAGS, TAGS, tags);
    }

    public static synchronized void setFakeFavorite(Context context, int tagId, boolean enabled)
    {
        ArrayList<Integer> ids = loadFakeFavoriteIds(context);
        // Passing an Integer removes by value. An int would remove by index. Removing first, then
        // appending, moves a re-enabled id to the end: [-1003, -1005] with -1003 enabled gives
        // [-1005, -1003].
        ids.remove(Integer.valueOf(tagId));
        if (enabled)
            ids.add(tagId);

        // Stored as position -> id, which keeps the order they were added in.
        SparseIntArray values = new SparseIntArray();
        // For example, [-1005, -1003] is stored as {0:-1005, 1:-1003}. Ascending keys give the
        // same order on load.
        for (int i = 0; i < ids.size(); i++)
            values.put(i, ids.get(i));
        // An empty list saves a file holding a count of 0; the file is not deleted.
        save(context, FAKE_FAVORITES, INTS, values);
    }

    public static synchronized boolean isFakeFavorite(Context context, int tagId)
    {
        // contains boxes tagId and compares by value. It is false when the file is missing or
        // unreadable.
        return loadFakeFavoriteIds(context).contains(tagId);
    }

    private static ArrayList<Tag> loadFakeTags(Context context)
    {
        ArrayList<Tag> tags = load(context, FAKE_TAGS, TAGS);
        return tags != null ? tags : new ArrayList<Tag>();
    }

    private static Tag getFakeTag(Context context, ArrayList<Tag> tags, int tagId)
    {
        // This is a linear scan that returns the first tag whose id matches.
        for (Tag tag : tags)
            if (tag.id == tagId)
                return tag;
        // The context overload fills in the resource name when the id is fake.
        return Tag.makeTag(context, tagId, null, 0, null);
    }

    private static ArrayList<Integer> loadFakeFavoriteIds(Context context)
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        SparseIntArray values = load(context, FAKE_FAVORITES, INTS);
        // Missing or unreadable data (values null) gives an empty list. Values are read in key
        // order, which is the order the ids were added.
        for (int i = 0; values != null && i < values.size(); i++)
            ids.add(values.valueAt(i));
        return ids;
    }

    /* Saved news */

    public static synchronized ArrayList<News> loadNews(Context context)
    {
        ArrayList<News> news = load(context, NEWS, FLOW);
        return news != null ? news : new ArrayList<News>();
    }

    public static synchronized void saveNews(Context context, ArrayList<News> news)
    {
        save(context, NEWS, FLOW, news);
    }

    /* News flags */

    public static synchronized SparseIntArray loadNewsFlags(Context context)
    {
        // A missing or unreadable file gives an empty array, never null.
        SparseIntArray flags = load(context, FLAGS, INTS);
        return flags != null ? flags : new SparseIntArray();
    }

    /**
     * Keeps the flags of the maxEntries highest (newest) news ids.
     */
    public static synchronized void saveNewsFlags(Context context, SparseIntArray flags, int maxEntries)
    {
        // A null flags argument keeps kept null, so save deletes the flags file.
        SparseIntArray kept = null;
        if (flags != null)
        {
            kept = new SparseIntArray();
            // Keys are sorted ascending, so the last maxEntries entries hold the highest ids. With
            // 10 entries and maxEntries 4, indices 6 to 9 are kept. When maxEntries is 10 or more,
            // the start is 0 and every entry is kept. When maxEntries is 0 or less, the loop never
            // runs and an empty array is saved.
            for (int i = Math.max(0, flags.size() - maxEntries); i < flags.size(); i++)
                kept.put(flags.keyAt(i), flags.valueAt(i));
        }
        save(context, FLAGS, INTS, kept);
    }

    /* Filter */

    public static synchronized ArrayList<Provider> loadFilter(Context context)
    {
        // A missing or unreadable file gives an empty list, never null.
        ArrayList<Provider> providers = load(context, FILTER, PROVIDERS);
        return providers != null ? providers : new ArrayList<Provider>();
    }

    public static synchronized void saveFilter(Context context, ArrayList<Provider> filter)
    {
        save(context, FILTER, PROVIDERS, filter);
    }

    /* Files */

    private static AtomicFile getFile(Context context, String name)
    {
        // A new AtomicFile is made on each call; all state between calls lives in the files on
        // disk.
        return new AtomicFile(new File(context.getFilesDir(), name));
    }

    /**
     * null when the file does not exist or cannot be read.
     */
    private static <T> T load(Context context, String name, Content<T> content)
    {
        AtomicFile file = getFile(context, name);
        // A file that was never saved returns null without logging a warning.
        if (!file.getBaseFile().exists())
            return null;
        try
        {
            // openRead first restores the backup left by an interrupted write, if there is one.
            InputStream in = file.openRead();
            try
            {
                return content.read(in);
            }
            finally
            {
                // The stream is closed in finally, so the file is released even when parsing
                // throws.
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a parse error, is logged and becomes null. The public loads
            // then report no data.
            Log.w(TAG, "Cannot load " + name, e);
            return null;
        }
    }

    /**
     * Replaces the file at once (no half-written file is ever read); null deletes it.
     */
    private static <T> void save(Context context, String name, Content<T> content, T value)
    {
        AtomicFile file = getFile(context, name);
        if (value == null)
        {
            // AtomicFile.delete removes both the base file and its backup.
            file.delete();
            return;
        }
        FileOutputStream out = null;
        try
        {
            // startWrite keeps the previous content as a backup until finishWrite or failWrite.
            out = file.startWrite();
            content.write(out, value);
            // finishWrite syncs and closes the stream, then drops the backup, so the new file is
            // complete on disk.
            file.finishWrite(out);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot save " + name, e);
            // out is still null when startWrite itself threw. Otherwise failWrite closes the
            // stream, deletes the partial file and brings back the previous content.
            if (out != null)
                file.failWrite(out);
        }
    }
}
