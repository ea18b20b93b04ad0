/*
 * Replaces text literally inside a SpannableStringBuilder copy, so spans of the input survive.
 */
package android.ext.text;

import android.text.SpannableStringBuilder;

public class TextUtils {

    /** Replaces every literal occurrence of target, keeping the text's spans. */
    public static CharSequence replaceAll(CharSequence text, String target, String replacement) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int index = android.text.TextUtils.indexOf(builder, target, 0);
        while (index != -1) {
            builder.replace(index, index + target.length(), replacement);
            // Searching resumes after the inserted text, so a replacement that contains target is
            // not replaced again: "a" to "aa" turns "a" into "aa".
            index = android.text.TextUtils.indexOf(builder, target, index + replacement.length());
        }
        return builder;
    }
}
