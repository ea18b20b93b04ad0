/*
 * Writes debug and info messages only when level is at or before theirs in enum order; error
 * messages are always written.
 */
package com.packetzoom.speed;

import android.util.Log;

/**
 * The SDK's log, filtered by the level PacketZoomClient.setLogLevel sets.
 */
class PZLog {

    /**
     * ERROR by default, which hides d and i until setLogLevel lowers it.
     */
    static PZLogLevel level = PZLogLevel.pzlogERROR;

    static void d(String tag, String msg) {
        if (level.compareTo(PZLogLevel.pzlogDEBUG) <= 0) {
            Log.d(tag, msg);
        }
    }

    static void i(String tag, String msg) {
        if (level.compareTo(PZLogLevel.pzlogINFO) <= 0) {
            Log.i(tag, msg);
        }
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
