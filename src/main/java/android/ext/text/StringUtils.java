package android.ext.text;

public class StringUtils {

    /** Upper-cases the first character: "acme" gives "Acme". */
    public static String capitalize(String s) {
        if (s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Joins words separated by '_', '-' or spaces into upper camel case: "deep_link" gives "DeepLink". */
    public static String camelize(String s) {
        StringBuilder buf = new StringBuilder();
        for (String word : s.split("[_\\-\\s]+")) {
            buf.append(capitalize(word));
        }
        return buf.toString();
    }

    /** Joins the non-empty parts with separator. */
    public static String concat(String[] parts, String separator) {
        StringBuilder buf = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (buf.length() > 0) buf.append(separator);
            buf.append(part);
        }
        return buf.toString();
    }

    /** Replaces the first count occurrences of target. */
    public static String replace(String s, int count, String target, String replacement) {
        StringBuilder buf = new StringBuilder(s);
        int index = buf.indexOf(target);
        for (int i = 0; i < count && index != -1; i++) {
            buf.replace(index, index + target.length(), replacement);
            index = buf.indexOf(target, index + replacement.length());
        }
        return buf.toString();
    }
}
