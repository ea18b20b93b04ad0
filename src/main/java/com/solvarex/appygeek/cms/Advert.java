/*
 * Describes one ad network entry of a news item, filled in by Parser.advert and sent between
 * components as a Parcelable. getType maps a format name, ignoring case, to an integer code, with
 * -1 for null or unknown names. writeToParcel and CREATOR handle the five fields in the same
 * order.
 */
package com.solvarex.appygeek.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One advert network entry of a placement's waterfall: network id, format and the network's
 * two parameters.
 */
public class Advert implements Parcelable
{
    public int id;
    public String type;
    public int provId;
    public String info1;
    public String info2;

    /**
     * Format codes: 0 interstitial, 1 banner, 2 medium rectangle, 256 native, 1024 in-article
     * (HTML injection and video preroll), -1 unknown.
     */
    public static int getType(String type)
    {
        if (type == null)
            return -1;

        // Lower-cases with Locale.US so the matching does not depend on the device language. For
        // example, "BANNER" gives 1 on every device, whereas a Turkish locale would turn 'I' into
        // a dotless 'ı' and miss "interstitial".
        switch (type.toLowerCase(Locale.US))
        {
            case "full":
            case "interstitial":
            case "launcherinterstitial":
            case "videointerstitial":
                return 0;
            case "bottom":
            case "banner":
                return 1;
            case "mrect":
                return 2;
            case "nativead":
                return 256;
            case "htmlinjection":
            case "preroll":
                return 1024;
            default:
                return -1;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // createFromParcel reads in this same order, so the two must change together.
        out.writeInt(id);
        out.writeString(type);
        out.writeInt(provId);
        out.writeString(info1);
        out.writeString(info2);
    }

    public static final Creator<Advert> CREATOR = new Creator<Advert>()
    {
        @Override
        public Advert createFromParcel(Parcel in)
        {
            Advert advert = new Advert();
            advert.id = in.readInt();
            advert.type = in.readString();
            advert.provId = in.readInt();
            advert.info1 = in.readString();
            advert.info2 = in.readString();
            return advert;
        }

        @Override
        public Advert[] newArray(int size)
        {
            return new Advert[size];
        }
    };
}
