/*
 * Sends report bytes as a form-encoded HTTP POST on a background pool and reports success to an
 * optional listener. httpPost only queues the work and returns true at once; the listener is
 * called later on the pool thread.
 */
package com.cm.kinfoc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KHttpPoster implements IHttpSender {

    private ThreadPoolExecutor mThreadPool;
    
    public KHttpPoster() {
        // With an unbounded queue the pool never grows past its single core thread, so posts run
        // one after another in submission order.
        mThreadPool = new ThreadPoolExecutor(1, 5, 60 * 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
    
    @Override
    public boolean httpPost(final KHttpData data, final String url, final OnResultListener listener) {
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                boolean success = false;
                HttpURLConnection cnx = null;
                try {
                    cnx = (HttpURLConnection) new URL(url).openConnection();
                    cnx.setRequestMethod("POST");
                    cnx.setDoOutput(true);
                    cnx.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = cnx.getOutputStream();
                    out.write(data.getData());
                    out.close();
                    // Only a 200 response counts as success; other codes still finish normally
                    // with false.
                    success = cnx.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    // Not sent: success stays false
                } finally {
                    if (cnx != null) {
                        cnx.disconnect();
                    }
                }
                // Called after disconnect, also with false after an I/O failure such as a
                // malformed URL.
                if (listener != null) {
                    listener.onResult(success);
                }
            }
        });
        return true;
    }
    
}
