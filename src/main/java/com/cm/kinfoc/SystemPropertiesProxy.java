package com.cm.kinfoc;

import android.content.Context;

/**
 * Reads an Android system property (hidden API, by reflection); "" when it cannot.
 */
public class SystemPropertiesProxy {

    public static String get(Context context, String key) {
        try {
            Class<?> properties = context.getClassLoader().loadClass("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
