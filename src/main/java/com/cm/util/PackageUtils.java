/*
 * Asks PackageManager for the installer package name; an install with no installer recorded gives
 * def.
 */
package com.cm.util;

import android.content.Context;

/**
 * The store that installed the app, or def.
 */
public class PackageUtils {

    public static String getInstallSource(Context context, String def) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null ? installer : def;
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
