/*
 * Static helpers for checking whether the calling or current process holds a permission, and for
 * setting or clearing one bit of a byte.
 */
package com.packetzoom.speed;

import android.content.Context;
import android.content.pm.PackageManager;

public class PZUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * For example, setBit(0x01, 3, true) gives 0x09, and setBit(0x09, 0, false) gives 0x08.
     */
    public static byte setBit(byte value, int position, boolean on) {
        if (on) {
            return (byte) (value | (1 << position));
        } else {
            return (byte) (value & ~(1 << position));
        }
    }
}
