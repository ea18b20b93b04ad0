/*
 * Carries a section's name, tag id and page link, rebuilds a bare Tag from them, and passes
 * between Android components as a Parcelable.
 */
package com.solvarex.appygeek.cms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A part of an event or of a news source, with its own tag and an optional web page.
 */
public class Section implements Parcelable
{
    public String name;
    public int tagId;
    public String url;

    /**
     * Builds a new tag on each call, with region 0 and no media; makeTag turns a null name into
     * "", and position, sizes and count stay -1.
     */
    public Tag getTag()
    {
        return Tag.makeTag(tagId, name, 0, null);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in createFromParcel, or values land in the
        // wrong fields.
        out.writeString(name);
        out.writeInt(tagId);
        out.writeString(url);
    }

    public static final Creator<Section> CREATOR = new Creator<Section>()
    {
        @Override
        public Section createFromParcel(Parcel in)
        {
            Section section = new Section();
            section.name = in.readString();
            section.tagId = in.readInt();
            section.url = in.readString();
            return section;
        }

        @Override
        public Section[] newArray(int size)
        {
            return new Section[size];
        }
    };
}
