package app.measure2;

import android.content.Context;

/**
 * App-wide entry to measuring. init runs once from the application's onCreate and creates the one
 * controller that the screens get from getInstance.
 */
public class MeasurementManager {

    private static MeasurementController controller;

    public static void init(Context context) {
        controller = new MeasurementController(context.getApplicationContext());
    }

    public static MeasurementController getInstance(Context context) {
        return controller;
    }
}
