// Stand-in for the Samsung accessory SDK's SAPeerAgent, here the watch itself: connect(agent), send(channel, bytes), then receive(channel, timeout) what the agent sent back.
package com.samsung.android.sdk.accessory;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {

    private SASocket mSocket;
    private final Map<Integer, BlockingQueue<byte[]>> mReceived = new ConcurrentHashMap<>();

    /** Call on the agent's (main) thread; the agent gets onServiceConnectionResponse(socket, 0). */
    public void connect(SAAgent agent) {
        mSocket = agent.accept(this);
    }

    public void send(int channelId, byte[] data) {
        mSocket.receive(channelId, data);
    }

    /** The next bytes the agent sent on channelId, or null after timeoutMillis. */
    public byte[] receive(int channelId, long timeoutMillis) throws InterruptedException {
        return queue(channelId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    void deliver(int channelId, byte[] data) {
        queue(channelId).add(data);
    }

    private BlockingQueue<byte[]> queue(int channelId) {
        return mReceived.computeIfAbsent(channelId, c -> new LinkedBlockingQueue<>());
    }
}
