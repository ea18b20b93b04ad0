/*
 * The channel id is read once, on the first getInstance, and cached for the life of the process.
 */
package com.cm.kinfoc.api;

import android.content.Context;
import android.ext.content.pm.PackageUtils;

import com.cm.kinfoc.CH;

/**
 * The channel built into the package: the manifest meta-data "com.cmcm.infoc.cn", else the
 * default channel.
 */
public class CnParser {

    private static CnParser sInstance;

    private final int mCn;

    public static synchronized CnParser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CnParser(context);
        }
        return sInstance;
    }

    private CnParser(Context context) {
        Object cn = PackageUtils.getMetaData(context, "com.cmcm.infoc.cn");
        // Only an integer meta-data value counts; a string value or a missing key falls back to
        // the default channel.
        mCn = cn instanceof Integer ? (Integer) cn : CH.getDefaultChannelId();
    }

    public int getCN() {
        return mCn;
    }
}
