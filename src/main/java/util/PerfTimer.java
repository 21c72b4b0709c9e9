/*
 * Times work with the uptime clock, which keeps counting during sleep.
 */
package util;

import android.os.SystemClock;

/**
 * Logs how long a piece of work took: start returns a mark, end (or stop) logs the time since it.
 */
public class PerfTimer {

    public static int start() {
        // Cutting to int wraps after about 24 days of uptime, but end also subtracts in int, so
        // shorter spans still come out right.
        return (int) SystemClock.elapsedRealtime();
    }

    public static void end(int start, String message) {
        Logger.debug(message + " in " + ((int) SystemClock.elapsedRealtime() - start) + " ms");
    }

    public static void stop(int start, String message) {
        end(start, message);
    }
}
