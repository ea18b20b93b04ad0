package com.cm.kinfoc;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KHttpPoster implements IHttpSender {

    private ThreadPoolExecutor mThreadPool;
    
    public KHttpPoster() {
        // The unbounded queue never fills, so the pool stays at one core thread.
        mThreadPool = new ThreadPoolExecutor(1, 5, 60 * 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
    
    @Override
    public boolean httpPost(KHttpData data, String url, OnResultListener listener) {
        return false;
    }
    
}
