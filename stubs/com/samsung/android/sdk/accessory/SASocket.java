// Stand-in for the Samsung accessory SDK's SASocket: a link to one SAPeerAgent; what the peer sends reaches onReceive on the socket's own thread.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SASocket {

    SAPeerAgent mPeer;
    private final ExecutorService mReader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SASocket");
        t.setDaemon(true);
        return t;
    });

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (mPeer == null) {
            throw new IOException("Not connected");
        }
        mPeer.deliver(channelId, data);
    }

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    protected abstract void onServiceConnectionLost(int errorCode);

    void receive(final int channelId, final byte[] data) {
        mReader.execute(() -> onReceive(channelId, data));
    }
}
