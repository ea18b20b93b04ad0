/*
 * Callback for the outcome of one post started by IHttpSender.
 */
package com.cm.kinfoc;

public interface OnResultListener {

    void onResult(boolean success);
}
