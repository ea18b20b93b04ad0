/*
 * Holds one request body's bytes, handed to an IHttpSender for posting.
 */
package com.cm.kinfoc;

/**
 * A form-encoded request body.
 */
public class KHttpData {

    private final byte[] mData;

    public KHttpData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
