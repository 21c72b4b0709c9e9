/*
 * Single callback through which RadiationMeasurer hands each MeasurementResult to its subscriber.
 */
package app.radiation;

import com.cyvetec.greentest.MeasurementResult;

public interface MeasurementListener {
    void onMeasurement(MeasurementResult result);
}
