/*
 * Process start-up hook: it turns on crash reporting before any screen runs, then keeps one Wi-Fi
 * state receiver registered for the life of the process.
 */
package com.solretra.ife;

import android.app.Application;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.bugsnag.android.Bugsnag;
import com.solretra.ife.utils.NetworkStateReceiver;

/**
 * Starts Bugsnag before any activity sets its context, with the API key from the manifest, and
 * listens for Wi-Fi changes for the app's lifetime (since Android 8 a receiver declared in the
 * manifest no longer gets this broadcast).
 */
public class IfeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bugsnag.init(this);
        // Registered in code and never unregistered, so the receiver lasts until the process ends.
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }
}
