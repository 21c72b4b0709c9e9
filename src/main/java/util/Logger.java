/*
 * Thin wrapper over android.util.Log at the debug, info and error levels.
 */
package util;

import android.util.Log;

/**
 * The app's one log, written to logcat under a single tag.
 */
public class Logger {

    private static final String TAG = "Greentest";

    public static void log(String message) {
        // String.valueOf turns a null message into the text null, and log and debug both write at
        // debug level.
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
