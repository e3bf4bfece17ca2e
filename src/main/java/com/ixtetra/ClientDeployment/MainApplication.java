/*
 * Holds one shared helper that logs handled exceptions at error level, with their stack trace,
 * under this class's tag.
 */
package com.ixtetra.ClientDeployment;

import android.app.Application;
import android.util.Log;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";

    /**
     * Logs an exception that is handled by carrying on.
     */
    public static void handleException(final Exception e) {
        Log.e(TAG, "handled exception", e);
    }
}
