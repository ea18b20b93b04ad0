package android.ext.graphics.font;

import android.graphics.Typeface;

/** CSS for showing a Typeface's text in a WebView. */
public class FontManager {

    /** An @font-face rule to put in a style sheet; none is needed for the system families. */
    public static String getFontFace(Typeface typeface) {
        return "";
    }

    /** The CSS font-family matching the typeface. */
    public static String getFontFamily(Typeface typeface) {
        if (typeface == null) {
            return "sans-serif";
        }
        final Typeface plain = Typeface.create(typeface, Typeface.NORMAL);
        if (plain.equals(Typeface.SERIF)) {
            return "serif";
        }
        if (plain.equals(Typeface.MONOSPACE)) {
            return "monospace";
        }
        return "sans-serif";
    }
}
