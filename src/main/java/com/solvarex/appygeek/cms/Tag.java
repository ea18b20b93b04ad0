package com.solvarex.appygeek.cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.app.Application;
import android.ext.content.res.ResourcesUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeek.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * A topic and its flow. Ids -1000 to -1026 are fake tags built by the app (all news, saved
 * news, moods...), other ids are the server's. position, width and height are -1 while unset,
 * count is -1 while unknown. Two tags are equal when their ids are.
 */
public class Tag implements Parcelable
{
    public static final int SURVEYS = -1011;
    public static final int FAQ = -1012;

    static final int RSS = 1, SOCIAL = 2, PHOTOS = 4, VIDEOS = 8, RAINBOW = 16;

    private static final int FAV = 1, AGG = 2, SORTED = 4, PHOTO = 8, VIDEO = 16, OFFLINE = 32, PROFILE = 64, NOTIF = 128;

    /**
     * What each fake tag allows, indexed by -id-1000.
     */
    private static final int[] FAKE = new int[]
    {
        FAV | OFFLINE,                      // -1000 all news
        FAV | AGG | OFFLINE,                // -1001 all my topics
        0,                                  // -1002 saved news
        FAV | OFFLINE | NOTIF,              // -1003 breaking news
        0,
        FAV | SORTED | OFFLINE,             // -1005 top stories
        FAV | SORTED,                       // -1006 moods
        0,
        FAV | PHOTO,                        // -1008 photos
        FAV | VIDEO,                        // -1009 videos
        0, 0, 0, 0,
        AGG | OFFLINE | PROFILE,            // -1014 one feed
        AGG | OFFLINE | PROFILE | NOTIF,    // -1015 digest
        FAV | SORTED | OFFLINE | PROFILE,   // -1016 recommended
        FAV | SORTED | OFFLINE,             // -1017 trending articles
        FAV | SORTED | OFFLINE,             // -1018 most commented
        SORTED,                             // -1019 trending topics
        FAV | SORTED | OFFLINE,             // -1020 daily top articles
        SORTED,                             // -1021 daily top topics
        FAV | VIDEO,                        // -1022 video news
        FAV | OFFLINE,                      // -1023 startup news
        VIDEO,                              // -1024 videos, second tab
        0,                                  // -1025 activities
        FAV,                                // -1026 social
    };

    public int id;
    public String name = "";
    public int regionId;
    public int position = -1;
    public int width = -1;
    public int height = -1;
    public int count = -1;
    public int newCount;
    public ArrayList<News> flow = new ArrayList<News>();
    public int topIdx;
    public int lastIdx;
    int weight;
    int flags;
    String media;

    Tag()
    {
    }

    public static boolean isFake(int id)
    {
        return id <= -1000 && id >= -1026;
    }

    public static Tag makeTag(int id, String name, int regionId, String media)
    {
        Tag tag = new Tag();
        tag.id = id;
        tag.name = name != null ? name : "";
        tag.regionId = regionId;
        tag.media = media;
        return tag;
    }

    /**
     * A fake tag without a name takes its name from the R.array.tag_names resource.
     */
    public static Tag makeTag(Context context, int id, String name, int regionId, String media)
    {
        Tag tag = makeTag(id, name, regionId, media);
        if (tag.isFake() && tag.name.length() == 0)
            tag.name = context.getResources().getStringArray(R.array.tag_names)[-id - 1000];
        return tag;
    }

    /**
     * Fills the unset parts of tag (name, region, media, position, sizes, count, empty flow)
     * from other and returns tag. Whichever copy comes first keeps its own values, so either
     * argument order merges a cached copy and a fresh one without losing a change.
     */
    public static Tag updateTag(Tag tag, Tag other)
    {
        if (tag != other)
        {
            if (tag.name.length() == 0) tag.name = other.name;
            if (tag.regionId == 0) tag.regionId = other.regionId;
            if (tag.media == null) tag.media = other.media;
            if (tag.flags == 0) tag.flags = other.flags;
            if (tag.weight == 0) tag.weight = other.weight;
            if (tag.position == -1) tag.position = other.position;
            if (tag.width == -1) tag.width = other.width;
            if (tag.height == -1) tag.height = other.height;
            if (tag.count == -1) tag.count = other.count;

            if (tag.flow.isEmpty())
            {
                tag.flow = other.flow;
                tag.newCount = other.newCount;
                tag.topIdx = other.topIdx;
                tag.lastIdx = other.lastIdx;
            }
        }
        return tag;
    }

    /**
     * A new list of the first n news of flow.
     */
    public static ArrayList<News> getFlow(ArrayList<News> flow, int n)
    {
        ArrayList<News> result = new ArrayList<News>();
        for (News news : flow)
        {
            if (result.size() == n)
                break;
            if (news != null)
                result.add(news);
        }
        return result;
    }

    /* Kinds */

    private int fake()
    {
        return isFake() ? FAKE[-id - 1000] : 0;
    }

    public boolean isFake()
    {
        return isFake(id);
    }

    public boolean isRSS()
    {
        return (flags & RSS) != 0;
    }

    public boolean isSocial()
    {
        return (flags & SOCIAL) != 0;
    }

    public boolean isRainbow()
    {
        return (flags & RAINBOW) != 0;
    }

    /**
     * A photo tag, or an RSS tag the user switched to the gallery view (setGallery).
     */
    public boolean isPhotos()
    {
        return (flags & PHOTOS) != 0 || (fake() & PHOTO) != 0 || isRSS() && getGalleryPreferences(Application.getInstance()).getBoolean("" + id, false);
    }

    public boolean isVideos()
    {
        return (flags & VIDEOS) != 0 || (fake() & VIDEO) != 0;
    }

    public boolean isGallery()
    {
        return isPhotos() || isVideos();
    }

    public boolean isTrending()
    {
        return id == -1017;
    }

    public boolean isEvent()
    {
        Event event = API.getEvent(this);
        return event != null && event.tagId == id;
    }

    /**
     * A tag of another edition than the current one.
     */
    public boolean isInternational()
    {
        return regionId != 0 && regionId != API.getRegionId();
    }

    /**
     * Built from the user's favorites.
     */
    public boolean isAggregate()
    {
        return (fake() & AGG) != 0;
    }

    /**
     * Can be merged into the all-my-topics tag (-1001).
     */
    public boolean isAggregable()
    {
        return !isFake();
    }

    /**
     * Ordered by something else than date, so new-item counts mean nothing.
     */
    public boolean isSorted()
    {
        return (fake() & SORTED) != 0;
    }

    /**
     * Its name is not a topic keyword.
     */
    public boolean isSpecial()
    {
        return isFake() || isRSS();
    }

    public boolean isFavoritable()
    {
        return !isFake() || (fake() & FAV) != 0;
    }

    public boolean isNotifiable()
    {
        return !isFake() && !isRSS() || (fake() & NOTIF) != 0;
    }

    public boolean isOfflinable()
    {
        return (!isFake() || (fake() & OFFLINE) != 0) && !isGallery();
    }

    /**
     * Its flow follows the reading profile.
     */
    public boolean isProfilable()
    {
        return (fake() & PROFILE) != 0;
    }

    public boolean isTaggable()
    {
        return !isFake() && !isRSS();
    }

    public boolean isAdvertisable()
    {
        return id != -1002;
    }

    public String getMediaUrl()
    {
        return media;
    }

    /**
     * The number of items, as "12 news" (or photos, videos), or null while unknown or zero.
     */
    public String getSubtitle(Context context, int index)
    {
        if (count <= 0)
            return null;

        int type = isPhotos() ? R.plurals.photos : isVideos() ? R.plurals.videos : R.plurals.news;
        return ResourcesUtils.getQuantityString(context, type, count);
    }

    /* Gallery view of RSS tags */

    private static SharedPreferences getGalleryPreferences(Context context)
    {
        return context.getSharedPreferences("gallery", Context.MODE_PRIVATE);
    }

    /**
     * Stores whether the RSS tag tagId shows as a gallery (for API.setGalleryTagId).
     */
    static void setGallery(Context context, int tagId, boolean enable)
    {
        getGalleryPreferences(context).edit().putBoolean("" + tagId, enable).apply();
    }

    /* Object */

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Tag && ((Tag) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /* Order */

    static int compareNames(String a, String b)
    {
        return Collator.getInstance().compare(a != null ? a : "", b != null ? b : "");
    }

    public static final Comparator<Tag> ORDER_BY_NAME = new Comparator<Tag>()
    {
        @Override
        public int compare(Tag a, Tag b)
        {
            return compareNames(a.name, b.name);
        }
    };

    public static final Comparator<Tag> ORDER_BY_COUNT = new Comparator<Tag>()
    {
        @Override
        public int compare(Tag a, Tag b)
        {
            return Integer.compare(b.count, a.count);
        }
    };

    public static final Comparator<Tag> ORDER_BY_WEIGHT = new Comparator<Tag>()
    {
        @Override
        public int compare(Tag a, Tag b)
        {
            return Integer.compare(b.weight, a.weight);
        }
    };

    /**
     * Placed tags by position, then unplaced ones: fake tags by id (-1000 first), then the
     * others by name in the context's language.
     */
    public static class ORDER_BY_POSITION implements Comparator<Tag>
    {
        private final Collator m_collator;

        public ORDER_BY_POSITION(Context context)
        {
            Locale locale = context.getResources().getConfiguration().locale;
            m_collator = Collator.getInstance(locale);
        }

        @Override
        public int compare(Tag a, Tag b)
        {
            if (a.position != -1 || b.position != -1)
            {
                if (a.position == -1) return 1;
                if (b.position == -1) return -1;
                return Integer.compare(a.position, b.position);
            }
            if (a.isFake() != b.isFake())
                return a.isFake() ? -1 : 1;
            if (a.isFake())
                return Integer.compare(b.id, a.id);
            return m_collator.compare(a.name, b.name);
        }
    }

    /* Parcelable */

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(regionId);
        out.writeInt(position);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(count);
        out.writeInt(newCount);
        out.writeInt(topIdx);
        out.writeInt(lastIdx);
        out.writeInt(weight);
        out.writeInt(this.flags);
        out.writeString(media);
        out.writeTypedList(flow);
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>()
    {
        @Override
        public Tag createFromParcel(Parcel in)
        {
            Tag tag = new Tag();
            tag.id = in.readInt();
            tag.name = in.readString();
            tag.regionId = in.readInt();
            tag.position = in.readInt();
            tag.width = in.readInt();
            tag.height = in.readInt();
            tag.count = in.readInt();
            tag.newCount = in.readInt();
            tag.topIdx = in.readInt();
            tag.lastIdx = in.readInt();
            tag.weight = in.readInt();
            tag.flags = in.readInt();
            tag.media = in.readString();
            tag.flow = in.createTypedArrayList(News.CREATOR);
            return tag;
        }

        @Override
        public Tag[] newArray(int size)
        {
            return new Tag[size];
        }
    };
}
