package com.solretra.airborne.api;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;

/**
 * Reconnection task to reopen the websocket connection.
 */
final class ReconnectTask implements Runnable {

    final PaStatusMonitor monitor;

    ReconnectTask(PaStatusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        Log.d(PaStatusMonitor.TAG, "Reconnecting");
        try {
            // Posted only from socket callbacks, so socket exists here. The new socket's state
            // comes back through the monitor's listener callbacks. A socket that connect() has
            // reopened meanwhile, open or on its way, is left alone.
            final WebSocketState state = monitor.socket.getState();
            if (state != WebSocketState.OPEN && state != WebSocketState.CONNECTING && state != WebSocketState.CREATED) {
                monitor.socket = monitor.socket.recreate().connectAsynchronously();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
