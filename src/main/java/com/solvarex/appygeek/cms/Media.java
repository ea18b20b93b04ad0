package com.solvarex.appygeek.cms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image or video of a news. contentType is a MIME type, or "you" for a YouTube video whose
 * id or address is in link. equals is left to identity, so equal copies stay distinct items.
 */
public class Media implements Parcelable
{
    public String url;
    public String contentType;
    public String link;
    public String title;
    public String copyright;
    int width;
    int height;

    public static Media makeImage(String url, int width, int height)
    {
        Media media = new Media();
        media.url = url;
        media.contentType = "image";
        media.width = width;
        media.height = height;
        return media;
    }

    boolean isVideo()
    {
        return contentType != null && (contentType.equals("you") || contentType.startsWith("video"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(contentType);
        out.writeString(link);
        out.writeString(title);
        out.writeString(copyright);
        out.writeInt(width);
        out.writeInt(height);
    }

    public static final Creator<Media> CREATOR = new Creator<Media>()
    {
        @Override
        public Media createFromParcel(Parcel in)
        {
            Media media = new Media();
            media.url = in.readString();
            media.contentType = in.readString();
            media.link = in.readString();
            media.title = in.readString();
            media.copyright = in.readString();
            media.width = in.readInt();
            media.height = in.readInt();
            return media;
        }

        @Override
        public Media[] newArray(int size)
        {
            return new Media[size];
        }
    };
}
