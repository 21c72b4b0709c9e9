/*
 * Turns local broadcasts from the active engine into MeasurementResult objects, stores nonzero
 * readings and passes them to one listener. The constructor registers the receiver and starts
 * measuring if the engine is already connected. setListener and setSuspended replay latestResult,
 * so a newly attached or unpaused listener sees the last reading at once. While paused, readings
 * are still stored and kept as latestResult but are not forwarded.
 */
package app.radiation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;

import broadcast.LocalBroadcaster;
import app.engine.Engine;
import app.server.SyncStatus;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.engines.EngineManager;

import java.util.Date;

public class RadiationMeasurer {
    private Handler handler;
    private BroadcastReceiver receiver;
    private Engine engine;
    private MeasurementResult latestResult;
    /**
     * Lets sendInitialReading emit its start-up readings only once per instance.
     */
    private boolean firstRun = true;
    private MeasurementListener listener;
    private LocalBroadcaster broadcastManager;
    private boolean paused = false;
    private long lastRawValue = 0L;

    RadiationMeasurer(Context context) {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.cyvetec.greentest.ACTION_RADIATION_MEASURED".equals(action)) {
                    // MotoModEngine and the BleEngine relay send the reading as a String, BleManager
                    // as a Long, so it is read through its text.
                    Object extra = intent.getExtras() == null ? null : intent.getExtras().get("com.cyvetec.greentest.EXTRA_DATA");
                    // A missing extra counts as 0; Long.parseLong throws if the text is not a
                    // number.
                    long radiationReading = extra == null ? 0L : Long.parseLong(extra.toString());

                    // Zero readings, and any reading that arrives while no listener is attached,
                    // are neither stored nor kept as latestResult.
                    if (radiationReading != 0 && listener != null) {
                        latestResult = createResult(radiationReading);
                        recordResult(latestResult);

                        if (!paused) {
                            listener.onMeasurement(latestResult);
                        }
                    }

                    lastRawValue = radiationReading;
                } else if ("com.cyvetec.greentest.DEVICE_CONNECTED".equals(action)) {
                    // Uses the engine captured at construction.
                    engine.startRadiationMeasurement();
                } else if ("com.cyvetec.greentest.DEVICE_DISCONNECTED".equals(action) || "com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE".equals(action)) {
                    // This zero result goes out even while paused and does not replace
                    // latestResult, so unpausing replays the last real reading.
                    if (listener != null) {
                        listener.onMeasurement(createResult(0L));
                    }
                }
            }
        };

        this.handler = new Handler();
        this.broadcastManager = LocalBroadcaster.getInstance(context);
        // Starts as a zero result, so setListener and setSuspended always have something to
        // replay.
        this.latestResult = createResult(0L);
        this.engine = EngineManager.getInstance().getActive();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyvetec.greentest.ACTION_RADIATION_MEASURED");
        intentFilter.addAction("com.cyvetec.greentest.DEVICE_CONNECTED");
        intentFilter.addAction("com.cyvetec.greentest.DEVICE_DISCONNECTED");
        intentFilter.addAction("com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE");
        this.broadcastManager.register(this.receiver, intentFilter);

        // The connect broadcast may already have been missed, so start the measurement here if the
        // device is connected.
        if (this.engine.isConnected()) {
            this.engine.startRadiationMeasurement();
        }
    }

    private void notifyEmpty() {
        if (this.listener != null) {
            this.listener.onMeasurement(createResult(0L));
        }
    }

    private void recordResult(MeasurementResult newResult) {
        // Negative raw values are not stored.
        if (newResult.rawValue >= 0) {
            GreentestApplication.storage.insertMeasurementRecord(newResult, false);
        }
    }

    public void setListener(MeasurementListener listener) {
        this.listener = listener;

        // The listener must be non-null, because it is called at once unless paused.
        if (!paused) {
            listener.onMeasurement(latestResult);
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * resultValue is the unscaled raw value; the fragment divides it by 100. Only zero gets an
     * explicit state, ZERO. The device id comes from whichever engine is active at call time, not
     * the cached engine, and the location fields stay unset when there is no last location.
     */
    MeasurementResult createResult(long value) {
        MeasurementResult newResult = new MeasurementResult();

        newResult.productId = 0;
        newResult.rawValue = value;
        newResult.resultValue = value;

        if (value == 0) {
            newResult.state = MeasurementResult.MeasurementState.ZERO;
        }

        newResult.timestamp = new Date();
        newResult.deviceId = EngineManager.getInstance().getActive().getDeviceId();

        Location location = GreentestApplication.dataSource.getLastLocation();

        if (location != null) {
            newResult.longitude = location.getLongitude();
            newResult.latitude = location.getLatitude();
        }

        newResult.syncStatus = SyncStatus.NEW;
        newResult.isValid = true;

        return newResult;
    }

    public void setSuspended(boolean paused) {
        this.paused = paused;
        // Unpausing replays latestResult, which kept updating during the pause; a listener must be
        // attached at that point.
        if (!paused) {
            listener.onMeasurement(latestResult);
        }
    }

    public void sendInitialReading() {
        // Runs only when ignoreLowValues is set and on the first call. It sends a reading of 330
        // at once (3.30 on the scale), then a zero result 800 ms later through the handler made in
        // the constructor. firstRun is cleared even when no listener is attached, so later calls
        // do nothing.
        if (GreentestApplication.ignoreLowValues && firstRun) {
            if (listener != null) {
                listener.onMeasurement(createResult(330L));
            }

            this.handler.postDelayed(() -> notifyEmpty(), 800L);
            firstRun = false;
        }
    }
}
