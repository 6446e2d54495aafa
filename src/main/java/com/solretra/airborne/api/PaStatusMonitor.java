/*
 * Keeps one process-wide websocket to the public announcement status feed. Its messages become PA
 * on and off events for activity listeners, and its connection changes become events for status
 * listeners. Socket callbacks arrive off the main thread, so message handling and every listener
 * call are posted to the main looper, and paState is updated there. A lost or failed connection
 * schedules a retry after 10 seconds on a separate handler, until disconnect() clears
 * autoReconnect and removes pending retries. connect() and disconnect() share socket,
 * autoReconnect and disconnectPending, so a disconnect that comes while the socket is still
 * connecting is carried out when onConnected fires.
 */
package com.solretra.airborne.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solretra.core.codes.SuccessCode;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.playback.PlaybackControl;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public announcement status notifier.
 */
public class PaStatusMonitor {

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares one socket and one set of listeners.
     */
    private static final PaStatusMonitor INSTANCE = new PaStatusMonitor();

    /**
     * Last received public announcement status
     */
    private static volatile PlaybackControl.PaState paState = PlaybackControl.PaState.PA_UNAVAILABLE;
    /**
     * Stays 0 until the first PA_ON and is never reset, so each PA_OFF is measured from the latest
     * PA_ON; a PA_OFF 42,000 ms after PA_ON logs "PA Off, duration: 42000".
     */
    private static long paOnTimestamp;
    final static String TAG = "c";
    WebSocket socket;

    /**
     * Created on the thread that runs this class's initializer and bound to that thread's looper;
     * it carries only ReconnectTask posts, which disconnect() removes.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared only by disconnect() and set again by connect(); the socket callbacks read it to
     * decide whether to schedule a retry.
     */
    private boolean autoReconnect = true;
    private final List<PlaybackControl.ActivityListener> paListeners = new ArrayList<>();
    private final List<PlaybackControl.StatusListener> statusListeners = new ArrayList<>();
    /**
     * Last state passed to notifyStatus; addStatusListener reads it to replay an up state to
     * listeners added late.
     */
    private volatile boolean paConnected = false;
    /**
     * Set when disconnect() finds the socket still in CREATED or CONNECTING, acted on in
     * onConnected, and reset by connect().
     */
    private boolean disconnectPending = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static PaStatusMonitor getInstance() {
        return INSTANCE;
    }

    private PaStatusMonitor() {
    }

    private final class PaSocketListener extends WebSocketAdapter {

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            Log.d(TAG, "WebSocket connected");
            // A disconnect() made mid-connect is carried out here instead of reporting up. The
            // close then reaches onDisconnected, which reports down and, with autoReconnect
            // cleared, schedules no retry.
            if (disconnectPending) {
                socket.disconnect();
            } else {
                notifyStatus(true);
            }
        }

        @Override
        public void onTextMessage(WebSocket websocket, final String message) {
            Log.d(TAG, "Text message received: " + message);
            // A message such as {"eventId":"PAStatus","eventValue":"PA_ON"} sets PA_ON and fires
            // onActive. Missing fields read as empty text and are ignored, like any other event id
            // or value.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        if (TextUtils.equals(jsonObject.optString("eventId"), "PAStatus")) {
                            String eventValue = jsonObject.optString("eventValue");
                            if (TextUtils.equals(eventValue, "PA_ON")) {
                                paState = PlaybackControl.PaState.PA_ON;
                                paOnTimestamp = System.currentTimeMillis();
                                GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, "NA", "PA On.");
                                for (PlaybackControl.ActivityListener listener : paListeners) {
                                    listener.onActive();
                                }
                            } else if (TextUtils.equals(eventValue, "PA_OFF")) {
                                paState = PlaybackControl.PaState.PA_OFF;
                                if (paOnTimestamp == 0) {
                                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, "NA", "PA Off.");
                                } else {
                                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, "NA", "PA Off, duration: " + (System.currentTimeMillis() - paOnTimestamp));
                                }
                                for (PlaybackControl.ActivityListener listener : paListeners) {
                                    listener.onInactive();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException: " + message);
                    } catch (NullPointerException ex) {
                        GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, "NA", "NPE on PA: " + ex.toString());
                    }
                }
            });
        }

        @Override
        public void onDisconnected(WebSocket websocket,
                                   WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame,
                                   boolean closedByServer) {
            Log.e(TAG, "onDisconnected");
            notifyStatus(false);
            // A posted runnable is queued with what 0, so this skips a second retry when onError
            // and onDisconnected both fire for one failure, or when a retry is already waiting.
            if (!handler.hasMessages(0)) {
                if (autoReconnect) {
                    handler.postDelayed(new ReconnectTask(PaStatusMonitor.this), 10000);
                }
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) {
            Log.e(TAG, "onError: " + cause.getMessage());
            notifyStatus(false);
            if (!handler.hasMessages(0)) {
                if (autoReconnect) {
                    handler.postDelayed(new ReconnectTask(PaStatusMonitor.this), 10000);
                }
            }
        }
    }

    public final void connect() {
        autoReconnect = true;
        paConnected = false;
        disconnectPending = false;
        try {
            // Three cases. Without a socket, one is built with a 10 s connect timeout and 5 s
            // pings. A closed socket is recreated with the same settings and listeners. An open
            // socket just reports up again, so callers hear the current state.
            if (socket == null) {
                socket = new WebSocketFactory()
                        .setConnectionTimeout(10000)
                        .createSocket("http://iptv.video.skyservice.example/" +
                                "ws?asp_PAStatus")
                        .addListener(new PaSocketListener())
                        .setPingInterval(5000L)
                        .connectAsynchronously();
            } else if (!socket.isOpen()) {
                // A socket that is already connecting, or about to, is left alone, because its
                // result still reaches onConnected or onError.
                if (socket.getState() != WebSocketState.CONNECTING && socket.getState() != WebSocketState.CREATED) {
                    socket = socket.recreate().connectAsynchronously();
                }
            } else {
                notifyStatus(true);
            }
        } catch (IOException e) {
            // A failure here leaves socket as it was and reports no status, so only another
            // connect() tries again.
            e.printStackTrace();
        }
    }

    /**
     * autoReconnect is cleared first so the resulting onDisconnected schedules no retry. A socket
     * that is connecting, or about to, cannot be closed yet, so closing is deferred to onConnected.
     */
    public final void disconnect() {
        autoReconnect = false;
        if (socket != null) {
            if (socket.isOpen()) {
                socket.disconnect();
            } else if (socket.getState() == WebSocketState.CONNECTING || socket.getState() == WebSocketState.CREATED){
                disconnectPending = true;
            }
        }
        // Drops any queued ReconnectTask, so a retry scheduled before this call cannot reopen the
        // socket.
        handler.removeCallbacksAndMessages(null);
    }

    public static PlaybackControl.PaState getPaState() {
        return paState;
    }

    public final void addPaListener(PlaybackControl.ActivityListener listener) {
        paListeners.add(listener);
    }

    /**
     * Duplicates are kept, so a listener added twice hears each event twice. The replay is posted
     * rather than called, so it arrives on the main looper like every other status event.
     */
    public final void addStatusListener(final PlaybackControl.StatusListener listener) {
        if (paConnected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(true);
                }
            });
        }
        statusListeners.add(listener);
    }

    public final void removePaListener(PlaybackControl.ActivityListener listener) {
        paListeners.remove(listener);
    }

    public final void removeStatusListener(PlaybackControl.StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * paConnected changes right away on the calling thread, but listeners hear about it later on
     * the main looper.
     */
    private void notifyStatus(final boolean connected) {
        paConnected = connected;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every call notifies all listeners even if the state did not change, so an
                // onError followed by onDisconnected delivers false twice.
                for (PlaybackControl.StatusListener listener : statusListeners) {
                    listener.onStatusChanged(connected);
                }
            }
        });
    }
}
