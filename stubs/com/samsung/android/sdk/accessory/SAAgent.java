// Stand-in for the Samsung accessory SDK's SAAgent: a Service that accepts connections from an SAPeerAgent (the watch, see there).
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {

    private final Class<? extends SASocket> mSocketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mSocketClass = socketClass;
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SASocket socket, int result);

    /** A peer's connection: a new socket of the agent's class, reported with result 0 (success). */
    SASocket accept(SAPeerAgent peer) {
        SASocket socket;
        try {
            socket = mSocketClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket.mPeer = peer;
        onServiceConnectionResponse(socket, 0);
        return socket;
    }
}
