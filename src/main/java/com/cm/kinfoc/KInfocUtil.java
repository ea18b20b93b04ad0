package com.cm.kinfoc;

public class KInfocUtil {

    // Logs every counter change and report
    public static boolean debugLog = false;
}
