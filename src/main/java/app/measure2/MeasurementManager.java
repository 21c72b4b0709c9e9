package app.measure2;

import android.content.Context;

/**
 * App-wide entry to measuring. init runs once from the application's onCreate and keeps the
 * application context for the measuring screens.
 */
public class MeasurementManager {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
