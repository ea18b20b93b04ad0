/*
 * Collects one report's fields as key/value pairs in a ContentValues and renders them as an
 * ampersand-joined key=value string. Subclasses fill the fields through the set overloads and
 * override reset, which the constructor runs once with logging off; the onPreReport and
 * onPostReport hooks are empty here. String values have each ampersand replaced by an underscore,
 * so a value cannot split into a false extra pair. Static helpers supply device facts such as
 * brand, model, Android ID, package version code and locale.
 */
package com.cm.kinfoc;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractTracer {

    private boolean mEnableLog = false;
    protected boolean mEnableForceReport = false;

    String name = "";
    protected ContentValues data;
    /**
     * Shared by every tracer; when false, set skips building its debug message and log prints
     * nothing.
     */
    public static boolean DEBUG = false;

    public AbstractTracer(String name) {
        this.name = name;
        this.data = new ContentValues();
        // Runs the subclass reset during this constructor, so an override sees subclass fields
        // before their initializers have run.
        _reset();
    }

    public String getName() {
        return "";
    }

    protected void setForceReportEnabled() {
        mEnableForceReport = true;
    }

    protected void set(String key, int val) {
        data.put(key, val);
        if (DEBUG) {
            log(name, String.format("SET I: %s=%d", key, data.getAsInteger(key)));
        }
    }

    protected void set(String key, byte val) {
        data.put(key, val);
        if (DEBUG) {
            log(name, String.format("SET I: %s=%d", key, data.getAsByte(key)));
        }
    }

    /**
     * A null value is ignored, so the key keeps any earlier value or stays absent; an empty string
     * is stored unchanged.
     */
    protected void set(String key, String val) {
        if (val != null) {
            if (!TextUtils.isEmpty(val)) {
                val = val.replace("&", "_");
            }

            data.put(key, val);

            if (DEBUG) {
                log(name, String.format("SET I: %s='%s'", key, val));
            }
        }
    }

    protected void log(String tag, String msg) {
        // Needs both the global DEBUG flag and this tracer's own switch, which _reset leaves on.
        if (DEBUG && mEnableLog) {
            Log.d(tag, "mmm " + String.format("[%s] --> %s", name, msg));
        }
    }

    protected void onPreReport() {

    }

    protected void onPostReport() {

    }

    public boolean isValidate() {
        return true;
    }

    protected void _reset() {
        mEnableLog = true;
        // Logging is off while reset runs and back on afterwards, whatever state it had before.
        disableLog();
        reset();
        enableLog();
    }

    public void reset() {

    }

    protected String toInfocString() {
        String infoc = "";

        if (data.valueSet() == null) {
            infoc = "";
        } else {
            StringBuilder str = new StringBuilder();
            ArrayList<String> pairs = new ArrayList<String>();
            // Pairs come in the value set's iteration order, so fields a=1 and b='x' yield either
            // a=1&b=x or b=x&a=1.
            for (Map.Entry<String, Object> e : data.valueSet()) {
                String key = e.getKey();
                Object val = e.getValue();

                if (val instanceof Integer) {
                    str.setLength(0);
                    str.append(key).append("=").append(((Integer)val).intValue());
                    pairs.add(str.toString());
                } else {
                    str.setLength(0);
                    str.append(key).append("=").append(String.valueOf(val));
                    pairs.add(str.toString());
                }
            }
            infoc = TextUtils.join("&",pairs);
        }

        return infoc;


    }

    public String toString() {
        return String.valueOf(data);
    }

    protected void disableLog() {
        mEnableLog = false;
    }

    protected void enableLog() {
        mEnableLog = true;
    }

    /**
     * An empty property falls back to Build.BRAND for the brand key and Build.MODEL for the others,
     * and only then to defaultVal.
     */
    public static String SP2(Context ctx, String key, String defaultVal) {
        String value = SystemPropertiesProxy.get(ctx, key);
        if (TextUtils.isEmpty(value)) {
            value = "ro.product.brand".equals(key) ? Build.BRAND : Build.MODEL;
        }

        if (TextUtils.isEmpty(value)) {
            value = defaultVal;
        }

        return value;
    }

    public static String brand(Context ctx) {
        String brand = SP2(ctx, "ro.product.brand", "");
        // Ampersands become underscores as in set, keeping the result usable as a report value.
        brand = brand.replace("&", "_");
        return brand;
    }

    public static String model(Context ctx) {
        String model = SP2(ctx, "ro.product.model", "");
        model = model.replace("&", "_");
        return model;
    }

    public static int getVersionCode(Context context, String package_name) {
        int versionCode = -1;
        // Returns -1 when the context is null, the package name is null or empty, or the package
        // lookup throws, for example because the package is not installed.
        if (context != null && package_name != null && package_name.length() > 0) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(package_name, 0);
                versionCode = info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    public static String getAndroidID(Context context) {
        String androidId = "";
        // Only a thrown exception yields the empty string; a missing setting comes back as null
        // from Settings.
        try {
            androidId = Settings.System.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        return androidId;
    }

    public static String getCurrentLanguange() {
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        // Country comes before language, so a US English default locale gives US_en.
        return String.format("%s_%s", country,language);
    }
}
