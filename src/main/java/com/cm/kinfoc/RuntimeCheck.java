package com.cm.kinfoc;

import android.util.Log;

/**
 * Notes the process infoc starts in.
 */
public class RuntimeCheck {

    public static void Init(String processName) {
        Log.d("kinfoc", "infoc runs in process " + processName);
    }
}
