/*
 * Stands in for hardware: each nitrates start posts, through a Handler, a delayed zero result.
 * postResult() builds a full MeasurementResult from it and broadcasts it under the same action
 * BleEngine uses for real nitrates data. The extra here is a MeasurementResult object, while
 * BleEngine sends a string. The engine needs no setup: its listener completes at once, and start,
 * stop and prepare do nothing.
 */
package com.cyvetec.greentest.engines;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.utils.PermissionRequester;

import broadcast.LocalBroadcaster;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.engine.EngineCallback;
import app.engine.NullEngine;
import app.server.SyncStatus;

/**
 * Fake engine that always reports itself connected and active, and emits a zero nitrates result
 * after each startNitratesMeasurement.
 */
public class DemoEngine extends NullEngine {
    public static String typeKey = "demo";

    /**
     * Handler bound to the looper of the thread that builds the engine. Every pending demo result
     * is posted here, so stopNitratesMeasurement can cancel all of them in one call.
     */
    Handler handler = new Handler();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();


    private Context context;
    private LocalBroadcaster broadcaster;

    private void sendZeroResult(long id) {
        postResult(id, 0);
    }

    /**
     * Only a value of 0 sets the state to ZERO; other values keep the result's default state. The
     * result and raw values are always equal. For example, postResult(7, 0) gives product 7 a
     * result and raw value of 0, state ZERO, and marks it NEW and valid.
     */
    private void postResult(long id, int value) {
        MeasurementResult result = new MeasurementResult();
        result.productId = id;
        if (value == 0) {
            result.state = MeasurementResult.MeasurementState.ZERO;
        }
        result.resultValue = result.rawValue = value;
        result.timestamp = new Date();

        // Without a known location the coordinates stay at their defaults.
        final Location location = GreentestApplication.dataSource.getLastLocation();
        if (location != null) {
            result.longitude = location.getLongitude();
            result.latitude = location.getLatitude();
        }
        result.syncStatus = SyncStatus.NEW;
        result.isValid = true;
        Intent intent = new Intent("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
        intent.putExtra("com.cyvetec.greentest.EXTRA_DATA", result);
        broadcaster.send(intent);
    }


    public DemoEngine(Context ctx) {
        context = ctx;
        broadcaster = LocalBroadcaster.getInstance(ctx);
    }

    @Override
    public String getDeviceName() {
        return "Demo";
    }

    @Override
    public void reset() {
        // Demo results are zeros, so low values are ignored while demo mode is on.
        // EngineManager.setDemoMode(false) clears the flag when it restores the previous engine.
        GreentestApplication.ignoreLowValues = true;
    }

    @Override
    public void stopNitratesMeasurement() {
        // will remove all sequence of postponed measurements
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void startNitratesMeasurement(long productId, long groupId) {
        // groupId is ignored. For example, startNitratesMeasurement(5, 10) sends a zero
        // result for product 5 after 3 s.
        handler.postDelayed(() -> sendZeroResult(productId), 3000);
    }

    @Override
    public void requestPermission(PermissionRequester requester) {
        // There is nothing to ask permission for, so the requester is aborted.
        requester.abort();
    }

    @Override
    public void prepare() {
        // Nothing to do there
    }


    @Override
    public void setListener(EngineCallback callback) {
        // Completes synchronously, inside the caller's setListener call.
        callback.onComplete();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getTypeKey() {
        return typeKey;
    }


    @Override
    public String getModel() {
        return "Greentest Demo";
    }

    @Override
    public void startRadiationMeasurement() {
        // Nothing to do there
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
    }

    @Override
    public ArrayList<String> getSupportedModes () {
        final ArrayList<String> result = new ArrayList<>();
        // Pairing is offered only on hardware that supports BLE; otherwise the list is empty.
        if (BleEngine.isBleSupported(context)) {
            result.add("pairing");
        }
        return result;
    }
}
