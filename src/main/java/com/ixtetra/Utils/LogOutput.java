/*
 * Sends the client library's log lines to the platform log, always under one tag, which the tests
 * look up to check what was logged.
 */
package com.ixtetra.Utils;

import android.util.Log;

/**
 * Log output of the client library; a level is an android.util.Log priority (3 is DEBUG).
 */
public class LogOutput {
    private static final String TAG = "ClientDeployment";

    public static void println(int level, String message)
    { Log.println(level, TAG, message); }

    public static void debugln(String message)
    { Log.d(TAG, message); }

    public static void warningln(String message, Exception e)
    { Log.w(TAG, message, e); }
}
