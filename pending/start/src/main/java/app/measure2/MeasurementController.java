package app.measure2;

import android.content.Context;

import com.cyvetec.greentest.MeasurementResult;

import base.BaseFragment;

/**
 * Runs the measurement of the measuring screens. Minimal for now: the measuring screens start
 * measurements, so until they land none is ever in progress.
 */
public class MeasurementController {

    private final Context context;
    private MeasurementResult result;

    MeasurementController(Context context) {
        this.context = context;
    }

    /** Stops the measurement in progress and returns its result; null when none runs. */
    public MeasurementResult stopMeasurement(BaseFragment view) {
        return result;
    }
}
