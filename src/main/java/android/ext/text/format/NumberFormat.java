package android.ext.text.format;

import android.ext.util.Config;
import android.icu.text.RuleBasedNumberFormat;

import java.util.Locale;

public class NumberFormat {

    /** Caps a count for badges: ellipsize(150, 100) gives "99+". */
    public static String ellipsize(int value, int max) {
        return value < max ? Integer.toString(value) : (max - 1) + "+";
    }

    /** Ordinal in the default locale: "1st" in English, "1er" in French. */
    public static String ordinalize(int value) {
        if (Config.API_LEVEL >= 24) {
            return new RuleBasedNumberFormat(Locale.getDefault(), RuleBasedNumberFormat.ORDINAL).format(value);
        }
        int tens = value % 100;
        if (tens >= 11 && tens <= 13) return value + "th";
        switch (value % 10) {
            case 1: return value + "st";
            case 2: return value + "nd";
            case 3: return value + "rd";
            default: return value + "th";
        }
    }
}
