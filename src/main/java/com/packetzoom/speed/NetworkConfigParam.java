package com.packetzoom.speed;

/**
 * The PZNetworkConfig parameters, keyed by ordinal; PARAMS_COUNT is their number.
 */
public enum NetworkConfigParam {
    CONCURRENCY,
    LOCAL_CACHE_SIZE,
    CONNECT_TIMEOUT,
    READ_TIMEOUT,
    PARAMS_COUNT
}
