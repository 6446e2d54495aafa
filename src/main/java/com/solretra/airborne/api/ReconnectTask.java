package com.solretra.airborne.api;

import android.util.Log;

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
            // comes back through the monitor's listener callbacks.
            monitor.socket = monitor.socket.recreate().connectAsynchronously();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
