/*
 * Keeps one static MeasurementController, created by init or lazily by getInstance. Both are
 * synchronized, so concurrent callers share a single instance.
 */
package app.measure2;

import android.content.Context;

/**
 * App-wide entry to measuring. init runs once from the application's onCreate and keeps the
 * application context for the measuring screens; getInstance hands out the one controller.
 */
public class MeasurementManager {

    private static Context appContext;
    private static MeasurementController instance;

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        // A later init makes a new controller in place of the old one.
        instance = new MeasurementController(appContext);
    }

    /**
     * The screens ask while they are being constructed, before they have a context, so a null
     * context falls back to the one given to init.
     */
    public static synchronized MeasurementController getInstance(Context context) {
        if (instance == null) {
            // The application context is taken, so the controller never holds on to a screen's
            // context.
            instance = new MeasurementController(context != null ? context.getApplicationContext() : appContext);
        }
        return instance;
    }
}
