package com.cm.util;

import android.os.SystemClock;

/**
 * Adds up the time between each resume() and the following end().
 */
public class TimeAdder {

    private long mStart = -1;
    private int mTotal = 0;

    public void resume() {
        mStart = SystemClock.elapsedRealtime();
    }

    /**
     * Stops counting and returns the total in ms.
     */
    public int end() {
        if (mStart != -1) {
            mTotal += (int) (SystemClock.elapsedRealtime() - mStart);
            mStart = -1;
        }
        return mTotal;
    }

    public void zero() {
        mStart = -1;
        mTotal = 0;
    }
}
