package com.evtenia.speed;

/**
 * Lowest level that PZLog writes.
 */
public enum PZLogLevel {
    pzlogDEBUG,
    pzlogINFO,
    pzlogERROR
}
