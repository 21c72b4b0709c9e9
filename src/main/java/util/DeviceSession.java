/*
 * Writes one info line to the log naming the phone's maker, model, Android release and API level.
 */
package util;

import android.os.Build;

/**
 * Opens the app's session in the log with the device it runs on.
 */
public class DeviceSession {

    public static void init() {
        Logger.info("Session on " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }
}
