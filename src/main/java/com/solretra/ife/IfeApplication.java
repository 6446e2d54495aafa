package com.solretra.ife;

import android.app.Application;

import com.bugsnag.android.Bugsnag;

/**
 * Starts Bugsnag before any activity sets its context, with the API key from the manifest.
 */
public class IfeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bugsnag.init(this);
    }
}
