/*
 * Tracks a process-wide network state for the app and posts it as a local broadcast whenever it
 * changes. Wifi connect or disconnect broadcasts reach onReceive, which schedules refreshState one
 * second later. refreshState marks the state off when no network is connected. Otherwise it asks a
 * media service whether video is online and falls back to a flight-status check, giving
 * video_service, in_air or ground. currentState and lastWifiState are static, so every receiver
 * instance reads and writes the same values.
 */
package com.solretra.ife.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solretra.airborne.api.MediaServiceApi;
import com.solretra.airborne.api.ServiceFactory;
import com.solretra.core.codes.LogCode;

public final class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Starts as unknown, so the first resolved state always counts as a change and is broadcast.
     */
    private static NetworkState currentState = NetworkState.unknown;

    public static NetworkState getCurrentState() {
        return currentState;
    }

    /**
     * Holds the wifi state from the previous broadcast; it stays null until the first one arrives,
     * and that first broadcast never triggers a refresh.
     */
    private static NetworkInfo.State lastWifiState;

    // delays the state refresh after a wifi change
    private final static Handler handler = new Handler();

    //Store the new network state and broadcast it when it changed
    private static void setNetworkState(Context context, NetworkState state) {
        // The intent is built on every call but sent only when the state differs, so repeating the
        // same state sends nothing.
        Intent pushIntentData = new Intent("GVNETWORK_ON_NETWORK_CHANGED");
        pushIntentData.putExtra("GVNETWORK_TYPE_INTENT_EXTRA", state);
        //Check new network state
        if (currentState != state) {
            //Set current network state
            currentState = state;
            //Send update intent
            LocalBroadcastManager.getInstance(context).sendBroadcast(pushIntentData);
        }
    }

    /**
     * Resolves the state in steps through callbacks: checkVideoService, then checkFlightStatus if
     * video is offline or its check fails; a failed flight check yields ground. Each call creates
     * its own service instance.
     */
    public void refreshState(final Context context) {
        ConnectivityManager connManager = null;
        try {
            connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service the method returns without changing the state.
            if (connManager == null)
                return;

            final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                if (currentState != NetworkState.off) {
                    setNetworkState(context, NetworkState.off);
                }
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final MediaServiceApi service = ServiceFactory.create();
        service.setStatusListener(new MediaServiceApi.StatusListener() {
            @Override
            public void onStatus(boolean isVideoServiceOnline) {
                if (isVideoServiceOnline)
                    setNetworkState(context, NetworkState.video_service);
                else
                    service.checkFlightStatus();
            }
        });
        service.setFlightStatusListener(new MediaServiceApi.FlightStatusListener() {
            @Override
            public void onFlightStatus(boolean isInFlight) {
                if (isInFlight)
                    setNetworkState(context, NetworkState.in_air);
                else
                    setNetworkState(context, NetworkState.ground);
            }
        });
        service.setErrorListener(new MediaServiceApi.ErrorListener() {
            @Override
            public void onError(LogCode code, String message) {
                // Codes are compared by their numeric value; errors with any other code leave the
                // state unchanged.
                if (code.getCode() == LogCode.FLIGHT_STATUS_CHECK.getCode())
                    setNetworkState(context, NetworkState.ground);
                else if (code.getCode() == LogCode.VIDEO_SERVICE_CHECK.getCode()) {
                    service.checkFlightStatus();
                }
            }
        });
        service.checkVideoService();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        final Runnable onRefresh = new Runnable() {
            @Override
            public void run() {
                refreshState(context);
            }
        };
        try {
            // Only wifi network-state broadcasts are handled; every other action is ignored.
            if (TextUtils.equals(action, android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo != null) {
                    if (NetworkInfo.State.CONNECTED.equals(netInfo.getState())) {
                        // A refresh is scheduled only on an actual transition, e.g. CONNECTING
                        // then CONNECTED; CONNECTED twice in a row schedules nothing.
                        if (lastWifiState != null && !lastWifiState.equals(netInfo.getState())) {
                            AppLogger.getInstance().info("GVNetworkManager", "Wifi Connected");
                            // Cancelling pending posts collapses rapid toggles into one refresh,
                            // run 1000 ms after the last transition.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(onRefresh, 1000);
                        }
                    } else if (NetworkInfo.State.DISCONNECTED.equals(netInfo.getState())) {
                        if (lastWifiState != null && !lastWifiState.equals(netInfo.getState())) {
                            AppLogger.getInstance().info("GVNetworkManager", "Wifi Disconnected");
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(onRefresh, 1000);
                        }
                    }
                    // Recorded for every state, including intermediate ones, so a later CONNECTED
                    // or DISCONNECTED is compared against it.
                    lastWifiState = netInfo.getState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum NetworkState {
        video_service, in_air, ground, off, unknown
    }
}
