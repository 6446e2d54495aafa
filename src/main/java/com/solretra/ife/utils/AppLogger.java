/*
 * Single shared logger whose methods pass the caller's tag and message to android.util.Log at
 * debug, info or warn priority.
 */
package com.solretra.ife.utils;

import android.util.Log;

/**
 * The app's logger, writing to Android's log.
 */
public final class AppLogger {

    /**
     * Created eagerly when the class loads.
     */
    private static final AppLogger INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
