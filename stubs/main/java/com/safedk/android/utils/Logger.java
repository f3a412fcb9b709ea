package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for the SafeDK logger (not available here): writes its message to the log. */
public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
