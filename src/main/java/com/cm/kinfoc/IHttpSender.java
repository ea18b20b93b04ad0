package com.cm.kinfoc;

public interface IHttpSender {

    /**
     * Posts data to url in the background and tells listener how it went; true once under way.
     */
    boolean httpPost(KHttpData data, String url, OnResultListener listener);
}
