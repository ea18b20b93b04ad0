package android.ext.text.format;

import android.content.Context;

public class DateUtils {

    /** "5 min. ago" style text of time against now (which may be a server clock, not the device's). */
    public static CharSequence getRelativeTimeSpanString(Context context, long time, long now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, now,
                android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE);
    }
}
