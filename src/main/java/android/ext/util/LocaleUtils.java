package android.ext.util;

import java.util.Locale;

public class LocaleUtils {

    /** "language" or "language_COUNTRY" (fr_FR); null for a null locale. */
    public static String toString(Locale locale) {
        if (locale == null) {
            return null;
        }
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }
}
