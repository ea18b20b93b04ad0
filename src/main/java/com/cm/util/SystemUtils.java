/*
 * Both values are read fresh on each call: total RAM from ActivityManager's memory info, and the
 * capacity of the data partition, not its free space, from StatFs.
 */
package com.cm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Device sizes in bytes.
 */
public class SystemUtils {

    public static long getTotalRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public static long getTotalStorageSize(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Needs API level 18 or later.
        return stat.getTotalBytes();
    }
}
