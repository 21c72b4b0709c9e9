/*
 * Adapts the shared BleManager to the engine interface: measurement, device-info and volume calls
 * go straight to the manager, and a receiver turns the BLE worker's and adapter's broadcasts into
 * the app's local broadcasts. reset() initialises the manager and then registers that receiver
 * with the context, and stop() unregisters it. Call reset() before stop(), because
 * Context.unregisterReceiver throws if the receiver was never registered. prepare() and start()
 * only report adapter and device state through local broadcasts. setListener() waits once for the
 * worker-ready action and then calls the callback.
 */
package com.cyvetec.greentest.engines;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;


import com.cyvetec.greentest.ble.BleManager;
import com.cyvetec.greentest.utils.PermissionRequester;

import broadcast.LocalBroadcaster;

import java.util.ArrayList;

import app.engine.EngineCallback;
import app.engine.NullEngine;

public class BleEngine extends NullEngine {
    /**
     * Key that EngineManager uses for its engine map and saves to preferences when this engine is
     * activated.
     */
    public static String typeKey = "ble";

    private Context context;

    /**
     * Taken once from the singleton, so connection and device state are shared with every other
     * user of BleManager.
     */
    private BleManager bleManager = BleManager.getInstance();
    private LocalBroadcaster broadcaster;

    /**
     * EngineManager builds this engine only when isBleSupported() returns true.
     */
    BleEngine(Context ctx) {
        context = ctx;
        broadcaster = LocalBroadcaster.getInstance(ctx);
    }

    /**
     * Undoes both registrations: the receiver with the local broadcaster and the receiver
     * registered with the context in register().
     */
    private void unregister () {
        broadcaster.unregister(receiver);
        context.unregisterReceiver(receiver);
    }

    /**
     * Checks the BLE hardware feature. EngineManager uses it to decide whether to build this
     * engine, and DemoEngine uses it to decide whether to offer pairing.
     */
    static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public String getDeviceName() {
        return bleManager.getHumanName();
    }

    @Override
    public void reset() {
        // The manager must be initialised before the receiver starts delivering its broadcasts.
        bleManager.init(context);
        register();
    }

    @Override
    public void stopNitratesMeasurement() {
        bleManager.stopNitratesMeasurement();
    }

    @Override
    public void startNitratesMeasurement(long productId, long groupId) {
        bleManager.startNitratesMeasurement(productId, groupId);
    }

    @Override
    public void requestPermission(PermissionRequester requester) {
        // This engine requests no runtime permission itself, so the requester is told to abort.
        requester.abort();
    }

    @Override
    public void prepare() {
        // Three outcomes: adapter off sends MEDIA_STATE_UNAVAILABLE; adapter on with a saved
        // device that is not connected sends DEVICE_DISCONNECTED; any other case sends nothing.
        Intent intent = null;

        if (bleManager.isBluetoothEnabled()) {
            if (bleManager.hasSavedDevice() && !bleManager.isConnected()) {
                intent = new Intent("com.cyvetec.greentest.DEVICE_DISCONNECTED");
            }
        } else {
            intent = new Intent("com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE");
        }

        if (intent != null) {
            broadcaster.send(intent);
        }
    }

    @Override
    public void setListener(final EngineCallback listener) {
        // One-shot listener. The receiver unregisters itself after the first ready action, so
        // onComplete runs at most once for each setListener call.
        broadcaster.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.greentest.greentesteco.BLEWORKER_READY".equals(intent.getAction())) {
                    listener.onComplete();
                    broadcaster.unregister(this);
                }
            }
        }, new IntentFilter("com.greentest.greentesteco.BLEWORKER_READY"));
    }

    @Override
    public boolean isConnected() {
        return bleManager.isConnected();
    }

    @Override
    public String getHardwareRevision() {
        return bleManager.getHardwareRevision();
    }

    @Override
    public boolean isActive() {
        // Reports whether the adapter is available, not whether a device is connected.
        return bleManager.isAdapterAvailable();
    }

    @Override
    public String getTypeKey() {
        return typeKey;
    }

    @Override
    public int getDeviceId() {
        return bleManager.getDeviceId();
    }

    @Override
    public boolean isVolumeEnabled() {
        return bleManager.isVolumeEnabled();
    }

    @Override
    public String getModel() {
        return "Greentest Mini / Greentest 6";
    }

    @Override
    public void startRadiationMeasurement() {
        bleManager.startRadiationMeasurement();
    }

    @Override
    public void start() {
        // With a saved device nothing is sent here; connection changes arrive later through the
        // receiver.
        if (!bleManager.hasSavedDevice()) {
            Intent intent = new Intent("com.cyvetec.greentest.SEARCH_NEW_DEVICE");
            broadcaster.send(intent);
        }
    }

    @Override
    public void stop() {
        unregister();
    }

    @Override
    public String getSerial() {
        return bleManager.getSerialNumber();
    }

    @Override
    public String getFirmware() {
        return bleManager.getSoftwareRevision();
    }

    @Override
    public void setVolumeEnabled(boolean on) {
        bleManager.setVolume(on);
    }

    @Override
    public ArrayList<String> getSupportedModes () {
        // A new list is built on every call, so callers can change it freely.
        ArrayList<String> modes = new ArrayList<>();
        modes.add("pairing");
        modes.add("volume");
        modes.add("hw_version");
        modes.add("fw_version");
        modes.add("serial");
        return modes;
    }

    private void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.greentest.greentesteco.ACTION_GATT_CONNECTED");
        filter.addAction("com.greentest.greentesteco.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.greentest.greentesteco.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.greentest.greentesteco.ACTION_DATA_NITRATES");
        filter.addAction("com.greentest.greentesteco.ACTION_DATA_RADIATION");
        filter.addAction("com.greentest.greentesteco.ACTION_DATA_BATTERY_LEVEL");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        // GATT_CONNECTED is in the filter but produces no local broadcast.
        // The core library here has no ContextCompat.registerReceiver; the flag exists from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // Translates BLE worker and adapter broadcasts into the app's local broadcasts
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast without an action matches no branch, so it is dropped early.
            if (action == null) {
                return;
            }

            Intent out = null;
            String data = null;

            // Data actions copy the worker's string payload. It is re-attached under the app's own
            // extra key below.
            if ("com.greentest.greentesteco.ACTION_DATA_NITRATES".equals(action)) {
                out = new Intent("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
                data = intent.getStringExtra("com.greentest.greentesteco.EXTRA_DATA");
            } else if ("com.greentest.greentesteco.ACTION_DATA_RADIATION".equals(action)) {
                out = new Intent("com.cyvetec.greentest.ACTION_RADIATION_MEASURED");
                data = intent.getStringExtra("com.greentest.greentesteco.EXTRA_DATA");
            } else if (action.equals("com.greentest.greentesteco.ACTION_GATT_SERVICES_DISCOVERED")) {
                // The device counts as connected only once its services are discovered, so
                // commands can be sent as soon as listeners hear of it.
                out = new Intent("com.cyvetec.greentest.DEVICE_CONNECTED");
            } else if (action.equals("com.greentest.greentesteco.ACTION_GATT_DISCONNECTED")) {
                out = new Intent("com.cyvetec.greentest.DEVICE_DISCONNECTED");
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to ERROR. That value, like the TURNING_ON and
                // TURNING_OFF states, matches no case, leaves out null and sends nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth power on
                        out = new Intent("com.cyvetec.greentest.MEDIA_STATE_AVAILABLE");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth power off
                        out = new Intent("com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE");
                        break;
                }
            } else if (action.equals("com.greentest.greentesteco.ACTION_DATA_BATTERY_LEVEL")) {
                out = new Intent("com.cyvetec.greentest.BATTERY");
                data = intent.getStringExtra("com.greentest.greentesteco.EXTRA_DATA");
            }


            // Connection events carry no data, so the extra is added only when a payload was read.
            // For example, DISCONNECTED sends a bare DEVICE_DISCONNECTED intent.
            if (out != null) {
                if (data != null) {
                    out.putExtra("com.cyvetec.greentest.EXTRA_DATA", data);
                }

                broadcaster.send(out);
            }
        }
    };
}
