/*
 * Models an article as a flow item identified only by its id, filled in by Parser.news or restored
 * from a Parcel. updateNews merges the social data that changes later (rates, comments, shares,
 * activities) into an existing instance without sharing mutable lists or arrays with the source.
 * The is* methods compute what the UI may offer from the sponsored flag, the share link, the tag
 * list and the viewing tag's id. getMasterTag picks a tag from the favorites, and ORDER_BY_DATE
 * sorts newest first. writeToParcel and CREATOR handle every field in one fixed order.
 */
package com.solvarex.appygeek.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * An article. type is 1 for a plain article and 2 for a survey. nbComments is -1 and comments
 * null until the comment counts are fetched. Two news are equal when their ids are.
 */
public class News extends Item implements Parcelable
{
    public int id;
    /**
     * Parser keeps this default of 1 when the JSON has no "type".
     */
    public int type = 1;
    public String title = "";
    public String desc = "";
    public String link;
    public String shareLink;
    public int provId;
    public String provName;
    public String provIcon;
    public String copyright;
    public long pubDate;
    public Locale locale;
    public ArrayList<Media> medias = new ArrayList<Media>();
    public ArrayList<Tag> tags = new ArrayList<Tag>();
    public Section section;
    public ArrayList<Advert> adverts = new ArrayList<Advert>();
    public ArrayList<Activity_> activities = new ArrayList<Activity_>();
    public int editoType;
    public int nbRates;
    /**
     * Always 16 slots. Parser fills at most this many from "rates", and unfilled slots stay 0.
     */
    public int[] rates = new int[16];
    /**
     * Use -1 to mean "not fetched", and leave comments null until then. updateNews relies on this
     * value to avoid overwriting fetched counts.
     */
    public int nbComments = -1;
    public ArrayList<String> comments;
    public int nbShares;
    public String trackerNews;
    public String trackerVideo;
    public String trackerFlow;
    int provTagId;
    boolean sponsored;
    boolean rss;
    boolean social;

    News()
    {
    }

    /**
     * Copies the parts that change after loading (rates, comments, shares, activities) from
     * src into dst. Lists are copied, so dst shares none of them with src.
     */
    public static void updateNews(News dst, News src)
    {
        // Merging an instance into itself is skipped entirely.
        if (dst != src)
        {
            dst.editoType = src.editoType;
            dst.nbRates = src.nbRates;
            // The array is cloned so later changes to dst's rates do not show up in src.
            dst.rates = src.rates.clone();
            // A copy whose comment counts were not fetched keeps dst's.
            if (src.nbComments != -1)
            {
                dst.nbComments = src.nbComments;
                dst.comments = src.comments != null ? new ArrayList<String>(src.comments) : null;
            }
            dst.nbShares = src.nbShares;
            // The list is new, but the Activity_ objects inside it are shared with src.
            dst.activities = new ArrayList<Activity_>(src.activities);
        }
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public int getType()
    {
        // Item type 0 stands for a news in flow lists.
        return 0;
    }

    public boolean isVideo()
    {
        // Only the first media decides, and an empty media list is not video.
        return medias.size() > 0 && medias.get(0).isVideo();
    }

    public boolean isSurvey()
    {
        return type == 2;
    }

    public boolean isSponsored()
    {
        return sponsored;
    }

    public boolean isRSS()
    {
        return rss;
    }

    public boolean isSocial()
    {
        return social;
    }

    /* What can be done with the news when shown in tag */

    public boolean isSaveable(Tag tag)
    {
        // Ignores tag. Only the sponsored flag matters here.
        return !sponsored;
    }

    public boolean isShareable(Tag tag)
    {
        return shareLink != null && shareLink.length() > 0;
    }

    public boolean isTaggable(Tag tag)
    {
        return tags.size() > 0;
    }

    /**
     * Saved copies have their social data stripped, so the saved-news tag offers none.
     */
    public boolean isRateable(Tag tag)
    {
        return !sponsored && tag.id != -1002;
    }

    public boolean isCommentable(Tag tag)
    {
        return !sponsored && tag.id != -1002;
    }

    /**
     * The tag of the news source, or null when the source has none.
     */
    public Tag getProviderTag()
    {
        // A provTagId of 0 means no source tag. Otherwise a new Tag is built on every call from
        // the provider name and icon.
        return provTagId != 0 ? Tag.makeTag(provTagId, provName, 0, provIcon) : null;
    }

    /**
     * The first of the news tags that is a favorite, else its first tag, else tag.
     */
    public Tag getMasterTag(Tag tag, ArrayList<Tag> favorites)
    {
        // Example: with tags [A, B] and favorites containing B, the result is B. If no tag is a
        // favorite, the result is A. With no tags at all, the tag argument is returned.
        for (Tag t : tags)
            if (favorites.contains(t))
                return t;
        return tags.size() > 0 ? tags.get(0) : tag;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof News && ((News) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    /**
     * Newest first.
     */
    public static final Comparator<News> ORDER_BY_DATE = new Comparator<News>()
    {
        @Override
        public int compare(News a, News b)
        {
            // The arguments are swapped for descending order, so pubDate 200 sorts before 100.
            // Long.compare avoids the overflow that subtracting two longs could cause.
            return Long.compare(b.pubDate, a.pubDate);
        }
    };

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
        out.writeInt(type);
        out.writeString(title);
        out.writeString(desc);
        out.writeString(link);
        out.writeString(shareLink);
        out.writeInt(provId);
        out.writeString(provName);
        out.writeString(provIcon);
        out.writeString(copyright);
        out.writeLong(pubDate);
        // The locale is stored as a language tag string. null is written as a null string, and
        // CREATOR restores it as null.
        out.writeString(locale != null ? locale.toLanguageTag() : null);
        out.writeTypedList(medias);
        out.writeTypedList(tags);
        out.writeParcelable(section, flags);
        out.writeTypedList(adverts);
        out.writeTypedList(activities);
        out.writeInt(editoType);
        out.writeInt(nbRates);
        out.writeIntArray(rates);
        out.writeInt(nbComments);
        out.writeStringList(comments);
        out.writeInt(nbShares);
        out.writeString(trackerNews);
        out.writeString(trackerVideo);
        out.writeString(trackerFlow);
        out.writeInt(provTagId);
        // Booleans are written as 1 or 0 and read back as any non-zero value meaning true.
        out.writeInt(sponsored ? 1 : 0);
        out.writeInt(rss ? 1 : 0);
        out.writeInt(social ? 1 : 0);
    }

    public static final Creator<News> CREATOR = new Creator<News>()
    {
        @Override
        public News createFromParcel(Parcel in)
        {
            // Each read must match writeToParcel's order, because one mismatch shifts every later
            // field.
            News news = new News();
            news.id = in.readInt();
            news.type = in.readInt();
            news.title = in.readString();
            news.desc = in.readString();
            news.link = in.readString();
            news.shareLink = in.readString();
            news.provId = in.readInt();
            news.provName = in.readString();
            news.provIcon = in.readString();
            news.copyright = in.readString();
            news.pubDate = in.readLong();
            String locale = in.readString();
            news.locale = locale != null ? Locale.forLanguageTag(locale) : null;
            news.medias = in.createTypedArrayList(Media.CREATOR);
            news.tags = in.createTypedArrayList(Tag.CREATOR);
            news.section = in.readParcelable(Section.class.getClassLoader());
            news.adverts = in.createTypedArrayList(Advert.CREATOR);
            news.activities = in.createTypedArrayList(Activity_.CREATOR);
            news.editoType = in.readInt();
            news.nbRates = in.readInt();
            // The array length comes from the parcel, which is 16 for any News built by this class
            // or Parser.
            news.rates = in.createIntArray();
            news.nbComments = in.readInt();
            news.comments = in.createStringArrayList();
            news.nbShares = in.readInt();
            news.trackerNews = in.readString();
            news.trackerVideo = in.readString();
            news.trackerFlow = in.readString();
            news.provTagId = in.readInt();
            news.sponsored = in.readInt() != 0;
            news.rss = in.readInt() != 0;
            news.social = in.readInt() != 0;
            return news;
        }

        @Override
        public News[] newArray(int size)
        {
            return new News[size];
        }
    };
}
