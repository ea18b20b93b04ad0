package com.packetzoom.speed;

/**
 * Lowest level that PZLog writes.
 */
public enum PZLogLevel {
    pzlogDEBUG,
    pzlogINFO,
    pzlogERROR
}
