/*
 * Represents one user action on a news or a tag, with its parameters kept as a query string.
 * Parser.activity builds instances through makeActivity, which guarantees a non-null params string
 * for getParam and toString. getAction turns the type into a localized label through
 * getActionResource and wraps the account name, label and target in text spans. equals and
 * hashCode identify an activity by its type, account id and news or tag id, not by its timestamp
 * or params. writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.solvarex.appygeek.cms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.accounts.Account;

/**
 * Something a user did: type ("rec" recommend, "rate", "comment", "share", "fav") with its
 * parameters as a query string ("a=<news id>&c=<comment>"), on a news or a tag. Two activities
 * are equal when they have the same type, user, news and tag.
 */
public class Activity_ implements Parcelable
{
    /**
     * Must not be null: equals, hashCode and the switch in getActionResource all call methods on
     * it.
     */
    public String type;
    /**
     * Query-string form such as "a=12&c=Nice%20one"; makeActivity stores "" in place of null.
     */
    String params;
    public long timestamp;
    public Account account;
    public Tag tag;
    public News news;

    Activity_()
    {
    }

    public static Activity_ makeActivity(String type, String params)
    {
        Activity_ activity = new Activity_();
        activity.type = type;
        // A null becomes "", which split("&") turns into one empty pair with no '=', so every
        // getParam lookup on it returns def.
        activity.params = params != null ? params : "";
        return activity;
    }

    public static void updateActivity(Activity_ dst, Activity_ src)
    {
        // dst keeps its own news; account and tag are copied as references, so dst and src share
        // those objects.
        dst.type = src.type;
        dst.params = src.params;
        dst.timestamp = src.timestamp;
        dst.account = src.account;
        dst.tag = src.tag;
    }

    /**
     * The decoded value of key in the parameters, or def.
     */
    public String getParam(String key, String def)
    {
        // Keys are compared undecoded and the first match wins. For params "a=12&c=Nice%20one",
        // getParam("c", null) skips "a=12", matches "c" before the first '=', and returns
        // Uri.decode("Nice%20one"), which is "Nice one".
        for (String pair : params.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq != -1 && pair.substring(0, eq).equals(key))
                return Uri.decode(pair.substring(eq + 1));
        }
        return def;
    }

    /**
     * "<user> <action>", the user in bold, the action in a lighter shade of color and slightly
     * smaller than textSize (pixels); withTarget appends the news title or tag name.
     */
    public CharSequence getAction(Context context, int color, float textSize, boolean withTarget)
    {
        SpannableStringBuilder text = new SpannableStringBuilder();

        if (account != null)
        {
            text.append(account.name());
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int resid = getActionResource();
        if (resid != 0)
        {
            if (text.length() > 0) text.append(' ');
            int start = text.length();
            text.append(context.getString(resid));
            // Integer math keeps two thirds of the alpha: 255 becomes 170, and 128 becomes 85. The
            // RGB channels stay the same.
            int faded = Color.argb(Color.alpha(color) * 2 / 3, Color.red(color), Color.green(color), Color.blue(color));
            text.setSpan(new ForegroundColorSpan(faded), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The label is 90% of textSize, rounded: 20 gives 18 and 15 gives round(13.5) = 14.
            text.setSpan(new AbsoluteSizeSpan(Math.round(textSize * 0.9f)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A news title takes precedence over a tag name when both are set.
        String target = news != null ? news.title : tag != null ? tag.name : null;
        if (withTarget && target != null)
        {
            text.append(' ');
            int start = text.length();
            text.append(target);
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private int getActionResource()
    {
        switch (type)
        {
            case "rec":     return R.string.activity_rec;
            case "rate":    return R.string.activity_rate;
            case "comment": return R.string.activity_comment;
            case "share":   return R.string.activity_share;
            case "fav":     return R.string.activity_fav;
            // getAction treats 0 as no label, so an unknown type shows only the name and target.
            default:        return 0;
        }
    }

    /**
     * The wire form: "<type>:<params>".
     */
    @Override
    public String toString()
    {
        return type + ":" + params;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Activity_))
            return false;

        Activity_ other = (Activity_) o;
        return type.equals(other.type)
            && equals(accountId(), other.accountId())
            && (news != null ? news.id : 0) == (other.news != null ? other.news.id : 0)
            && (tag != null ? tag.id : 0) == (other.tag != null ? other.tag.id : 0);
    }

    @Override
    public int hashCode()
    {
        // Combines the type with the news id, or with the tag id when there is no news.
        return type.hashCode() * 31 + (news != null ? news.id : tag != null ? tag.id : 0);
    }

    private String accountId()
    {
        return account != null ? account.id : null;
    }

    private static boolean equals(String a, String b)
    {
        // Null-safe comparison: two missing account ids count as equal, and one missing id does
        // not equal a present one.
        return a != null ? a.equals(b) : b == null;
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
        // CREATOR reads these back in this exact order, so the two must change together.
        out.writeString(type);
        out.writeString(params);
        out.writeLong(timestamp);
        out.writeParcelable(account, flags);
        out.writeParcelable(tag, flags);
        out.writeParcelable(news, flags);
    }

    public static final Creator<Activity_> CREATOR = new Creator<Activity_>()
    {
        @Override
        public Activity_ createFromParcel(Parcel in)
        {
            Activity_ activity = new Activity_();
            activity.type = in.readString();
            activity.params = in.readString();
            activity.timestamp = in.readLong();
            // Uses this class's loader to find the Account, Tag and News classes; null references
            // are written and read back as null.
            ClassLoader loader = Activity_.class.getClassLoader();
            activity.account = in.readParcelable(loader);
            activity.tag = in.readParcelable(loader);
            activity.news = in.readParcelable(loader);
            return activity;
        }

        @Override
        public Activity_[] newArray(int size)
        {
            return new Activity_[size];
        }
    };
}
