/*
 * Keeps integer network parameters keyed by NetworkConfigParam ordinal and validates them. It
 * applies them to the platform HTTP stack through the http.maxConnections system property and the
 * installed HttpResponseCache. It saves them to and restores them from the "netcfg"
 * SharedPreferences. Stored keys combine keyPrefix, version and ordinal, so setKeyPrefix and
 * setVersion must run before loadMap or applyConfig for those calls to read or write the intended
 * entries. applyConfig changes nothing and persists nothing unless isValid passes.
 */
package com.packetzoom.speed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PZNetworkConfig {

    final private String prefsName = "netcfg";

    private int version;
    private String keyPrefix;

    private Map paramValues = new HashMap();

    public PZNetworkConfig() {
    }

    /**
     * For example, keyPrefix "abc" and version 3 give "abc;3;", so parameter 2 is stored as
     * "abc;3;2". A null or empty prefix gives "3;".
     */
    private String buildKeyPrefix() {
        String prefix;
        if (keyPrefix != null && !keyPrefix.isEmpty()) {
            prefix = keyPrefix + ";" + version + ";";
        } else {
            prefix = version + ";";
        }
        return prefix;
    }

    private void persistConfig(Context context) {
        PZLog.d("libpz", "persistConfig");
        String prefix = buildKeyPrefix();
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Values were boxed as Integer by addKeyValue, so the casts unbox them into int
        // preferences.
        for (Object key : paramValues.keySet()) {
            editor.putInt(prefix + (int) key, (int) paramValues.get((int) key));
        }
        editor.commit();
    }

    protected void setVersion(int ver) {
        version = ver;
    }

    protected synchronized void addKeyValue(int key, int value) {
        PZLog.d("libpz", "addKeyValue k=" + key + " value=" + value);
        if (paramValues.containsKey(key)) {
            paramValues.remove(key);
        }
        paramValues.put(key, value);
    }

    protected synchronized void applyConfig(Context context) {
        PZLog.d("libpz", "apply config to HttpUrlConnection");

        if(this.isValid()) {

            PZLog.d("libpz", "set http.maxConnections to " + getConcurrency());

            System.setProperty("http.maxConnections", "" + getConcurrency());

            PZLog.d("libpz", "set max cache size to " + getCacheSizeInBytes());

            // A size of zero disables the cache. isValid has already rejected negative sizes and
            // sizes above 100 MiB.
            if (getCacheSizeInBytes() > 0) {
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                // The cache is reinstalled only when none is installed or its size differs, so
                // repeated calls with the same size keep the existing cache.
                if (cache == null || (cache != null && cache.maxSize() != getCacheSizeInBytes())) {
                    try {
                        File httpCacheDir = new File(context.getCacheDir(), "http");
                        HttpResponseCache.install(httpCacheDir, getCacheSizeInBytes());
                        PZLog.d("libpz", "set local cache size to " + getCacheSizeInBytes());

                    } catch (IOException e) {
                        PZLog.e("libpz", "HTTP response cache installation failed:" + e);
                    }
                }
            } else { // disable caching
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                if (cache != null) { // we had cache installed, let's disable it
                    try {
                        // Install and delete failures are only logged, and the config is still
                        // persisted afterwards.
                        cache.delete();
                    } catch (IOException e) {
                        PZLog.e("libpz", "HTTP response cache delete failed:" + e);
                    }
                }
            }

            persistConfig(context);
        }
    }

    protected void setKeyPrefix(String key) {
        keyPrefix = key;
    }

    protected synchronized boolean loadMap(Context context) {

        String prefix = buildKeyPrefix();
        Map tmpParams = new HashMap();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        Map preferencesMap = prefs.getAll();

        // Every ordinal below PARAMS_COUNT must be present. The first missing key returns false
        // and leaves the current paramValues untouched.
        for (int i = 0; i < NetworkConfigParam.PARAMS_COUNT.ordinal(); i++) {
            if (preferencesMap.get(prefix + i) != null) {
                tmpParams.put(i, (Integer) preferencesMap.get(prefix + i));
            } else {
                PZLog.d("libpz", "loadMap failed to load key = " + prefix + i);
                return false;
            }
        }

        if (tmpParams.size() == NetworkConfigParam.PARAMS_COUNT.ordinal()) {
            paramValues = tmpParams;
            PZLog.d("libpz", "loadMap success");
        } else {
            PZLog.d("libpz", "loadMap failed  " + paramValues.size());
            return false;
        }

        return true;
    }

    /**
     * These getters unbox the stored Integer, so a missing parameter throws NullPointerException.
     * Check isValid first.
     */
    public int getCacheSizeInBytes() {
        return (int)paramValues.get(NetworkConfigParam.LOCAL_CACHE_SIZE.ordinal());
    }

    public int getConcurrency() {
        return (int) paramValues.get(NetworkConfigParam.CONCURRENCY.ordinal());
    }

    public int getConnectTimeoutInMs() {
        return (int) paramValues.get(NetworkConfigParam.CONNECT_TIMEOUT.ordinal());
    }

    public int getReadTimeoutInMs() {
        return (int) paramValues.get(NetworkConfigParam.READ_TIMEOUT.ordinal());
    }

    /**
     * A config is valid only when all parameters are present and in range: concurrency 1 to 128,
     * cache 0 to 104857600 bytes, and each timeout 0 to 60000 ms.
     */
    public boolean isValid() {
        boolean valid = false;

        if (paramValues.size() == NetworkConfigParam.PARAMS_COUNT.ordinal()) {
            valid = true;

            // only the first out-of-range value is reported
            if (getConcurrency() > 128 || getConcurrency() < 1) {
                PZLog.e("libpz", "config CONCURRENCY value is out of range");
                valid = false;
            } else if (getCacheSizeInBytes() > 100 * 1024 * 1024 || getCacheSizeInBytes() < 0) { // 100Mb
                PZLog.e("libpz", "config LOCAL_CACHE_SIZE value is out of range");
                valid = false;
            } else if (getReadTimeoutInMs() > 1000 * 60 || getReadTimeoutInMs() < 0) { // 60 sec
                PZLog.e("libpz", "config READ_TIMEOUT value is out of range");
                valid = false;
            } else if (getConnectTimeoutInMs() > 1000 * 60 || getConnectTimeoutInMs() < 0) { // 60 sec
                PZLog.e("libpz", "config CONNECT_TIMEOUT value is out of range");
                valid = false;
            }
        }
        return valid;
    }
}
