/*
 * Installs, measures, clears and flushes the process-wide HttpResponseCache that HttpURLConnection
 * uses, stored in an http folder under the app cache directory. install records that folder in
 * s_dir so that clear can put an empty cache back there after deleting the old one. size, clear
 * and flush act on whatever cache is installed, and do nothing or report 0 when none is.
 */
package android.ext.net;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The HTTP response cache used by HttpURLConnection, kept in cacheDir/http.
 */
public class HttpCache {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the limit for both the first install and the reinstall
     * in clear.
     */
    private static final long MAX_SIZE = 10 * 1024 * 1024;

    private static File s_dir;

    static void install(Context context) {
        s_dir = new File(context.getCacheDir(), "http");
        try {
            HttpResponseCache.install(s_dir, MAX_SIZE);
        } catch (IOException e) {
            // A failed install is only logged, so the app goes on without a response cache.
            Log.e("HttpCache", "" + e.getMessage(), e);
        }
    }

    public static long size() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        return cache != null ? cache.size() : 0;
    }

    public static void clear() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache == null) {
            return;
        }
        try {
            // delete() also uninstalls the cache, so an empty one is put back in its place.
            cache.delete();
            // When install has not run there is no folder to reinstall into, so after delete no
            // cache is installed.
            if (s_dir != null) {
                HttpResponseCache.install(s_dir, MAX_SIZE);
            }
        } catch (IOException e) {
            Log.e("HttpCache", "" + e.getMessage(), e);
        }
    }

    public static void flush() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }
}
