/*
 * String helpers for URLs, forms and response bodies used with HttpClient. Query values are read
 * by taking the text between ? and #, splitting it on & and =, and decoding each key. New
 * parameters are inserted before any fragment. getForm and addQueryParameter share encode, which
 * turns URLEncoder output into RFC 3986 form. getContent reads a whole stream into memory before
 * decoding it.
 */
package android.ext.net;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

public class HttpUtils {

    /**
     * The decoded value of the first query parameter called name, or def when there is none.
     */
    public static String getQueryParameter(String url, String name, String def) {
        int start = url.indexOf('?');
        if (start < 0) {
            return def;
        }
        int end = url.indexOf('#', start);
        // The query stops at the first # after the ?, so a fragment is not read as a parameter:
        // for "a?x=1#y" the query is "x=1".
        String query = url.substring(start + 1, end < 0 ? url.length() : end);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                // A key with no = gives an empty value rather than def, so "?flag" returns "" for
                // flag.
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return def;
    }

    public static int getQueryParameter(String url, String name, int def) {
        // Both a missing parameter and a value that does not parse as an int fall back to def.
        // Spaces are trimmed first, so "?n=%2042" decodes to " 42" and gives 42.
        String value = getQueryParameter(url, name, (String) null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String addQueryParameter(String url, String name, String value) {
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String base = hash < 0 ? url : url.substring(0, hash);
        String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + sep + encode(name) + "=" + encode(value) + fragment;
    }

    /**
     * True if the url's host is host or one of its subdomains.
     */
    public static boolean match(String url, String host) {
        if (url == null || host == null) {
            return false;
        }
        String urlHost = Uri.parse(url).getHost();
        if (urlHost == null) {
            return false;
        }
        urlHost = urlHost.toLowerCase();
        host = host.toLowerCase();
        return urlHost.equals(host) || urlHost.endsWith("." + host);
    }

    /**
     * The form as "name=value&..." with RFC 3986 percent-encoding (as OAuth signing expects).
     */
    public static String getForm(Properties form) {
        StringBuilder buf = new StringBuilder();
        // stringPropertyNames has no set order, so the pairs may come out in any order.
        for (String name : form.stringPropertyNames()) {
            if (buf.length() > 0) {
                buf.append('&');
            }
            buf.append(encode(name)).append('=').append(encode(form.getProperty(name)));
        }
        return buf.toString();
    }

    /**
     * Reads the whole stream as text in the charset of contentType, UTF-8 by default.
     */
    public static String getContent(InputStream in, String contentType) throws IOException {
        String charset = "UTF-8";
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                // The name match ignores case, and quotes are stripped, so charset="ISO-8859-1"
                // yields ISO-8859-1. A later charset parameter overrides an earlier one.
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    charset = param.substring(8).replace("\"", "").trim();
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        try {
            return out.toString(charset);
        } catch (UnsupportedEncodingException e) {
            return out.toString("UTF-8");
        }
    }

    private static String encode(String s) {
        try {
            // URLEncoder uses form encoding. These replacements turn + into %20, encode * and
            // leave ~ unescaped, so "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // Malformed escapes such as a lone % leave the text undecoded instead of failing the
            // lookup.
            return s;
        }
    }
}
