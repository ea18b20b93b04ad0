package android.ext.text;

import android.ext.util.Config;
import android.graphics.Color;
import android.text.Spanned;

import java.util.Locale;

public class Html {

    public interface ImageGetter extends android.text.Html.ImageGetter {
    }

    /** The result is a SpannableStringBuilder. */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source, ImageGetter imageGetter, android.text.Html.TagHandler tagHandler) {
        if (Config.API_LEVEL >= 24) {
            return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        }
        return android.text.Html.fromHtml(source, imageGetter, tagHandler);
    }

    /** Plain text of an HTML fragment: tags dropped, entities decoded, image marks removed. */
    public static String stripHtml(String source) {
        if (source == null) {
            return "";
        }
        return fromHtml(source, null, null).toString().replace("\uFFFC", "").trim();
    }

    /** CSS colour "#RRGGBB" (alpha ignored). */
    public static String getColor(int argb) {
        return String.format("#%06X", argb & 0xFFFFFF);
    }

    /** CSS colour "rgba(r, g, b, a)". */
    public static String getRGBA(int argb) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(argb), Color.green(argb), Color.blue(argb), Color.alpha(argb) / 255f);
    }
}
