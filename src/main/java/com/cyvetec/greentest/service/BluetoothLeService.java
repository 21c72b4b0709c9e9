/*
 * Bound service that owns one GATT connection and turns what the device reports into broadcast
 * intents. The gatt callback drives it: a connect starts service discovery, and a successful
 * discovery asks for reads of hardware revision, software revision and serial number. Every
 * successful read or write, and every notification, goes to handleCharacteristic, which picks an
 * action and parser by characteristic UUID and broadcasts the value. Reads run on AsyncTask
 * threads and share a one-permit semaphore with the read and write callbacks, so a queued read
 * waits until the previous operation's callback hands the permit back. close sets bluetoothGatt to
 * null, after which the public GATT methods do nothing.
 */
package com.cyvetec.greentest.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import util.BatteryParser;
import util.GattUuids;
import util.Logger;

import java.util.UUID;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    private static final Integer TIMEOUT_MS = 4000;

    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Holds -1 until a callback reports a status; every read, write and connection callback
     * overwrites lastStatus.
     */
    private int lastStatus = -1;
    private int connectionStatus = -1;
    /**
     * Set only when discovery succeeds, so a failed discovery leaves it at -1 or at an earlier
     * success.
     */
    private int servicesStatus = -1;
    /**
     * One permit: a read takes it before starting, and onCharacteristicRead or
     * onCharacteristicWrite returns it.
     */
    private Semaphore operationLock = new Semaphore(1);
    boolean busy = false;

    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Released before the status check, so a failed read still lets the next queued read
            // start.
            operationLock.release();
            lastStatus = status;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Same release-first rule as reads; the log lines record success or failure with the
            // UUID and status.
            operationLock.release();
            lastStatus = status;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(characteristic);
                Log.e("WRITE SUCCESS", "写回调成功 " + status + "  - UUID: " + characteristic.getUuid() +" -STATUS:"+status);
            } else {
                Log.e("WRITE FAIL", "写回调失败 " + status + "  - UUID: " + characteristic.getUuid() +" -STATUS:"+status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            lastStatus = status;
            // Both keep the status of this change even when newState is neither connected nor
            // disconnected.
            connectionStatus = status;

            switch(newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    // Discovery runs asynchronously; its result arrives in onServicesDiscovered,
                    // which starts the device info reads. This uses the field, not the gatt
                    // argument.
                    bluetoothGatt.discoverServices();
                    broadcastAction("com.greentest.greentesteco.ACTION_GATT_CONNECTED");
                    Logger.log("Bluetooth device connected");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    broadcastAction("com.greentest.greentesteco.ACTION_GATT_DISCONNECTED");
                    Logger.log("Bluetooth device disconnected");
                    break;
                // Connecting and disconnecting states leave connectionState and the broadcasts
                // untouched.
                default:
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The discovered broadcast goes out before the info reads are requested.
                broadcastAction("com.greentest.greentesteco.ACTION_GATT_SERVICES_DISCOVERED");
                servicesStatus = status;
                readDeviceInfo();
            } else {
                // On failure only a warning is logged: there is no broadcast and there are no info
                // reads.
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Maps a characteristic to an action by UUID and decodes its value with the matching parser.
     * For example, the serial number UUID yields ACTION_DATA_SERIAL_NUMBER with the result of
     * BatteryParser.parseSerialNumber. A UUID outside the list leaves intentAction null, and
     * nothing is broadcast.
     */
    private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        String intentAction = null;
        String value = null;

        if (GattUuids.MANUFACTURER_NAME.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_MANUFACTURER_NAME";
            // getStringValue(0) decodes the whole value, from byte 0 on, as a string. Text fields
            // use it, while measurement and battery values go through BatteryParser.
            value = characteristic.getStringValue(0);
        } else if (GattUuids.MODEL_NUMBER.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_MODEL_NUMBER";
            value = characteristic.getStringValue(0);
        } else if (GattUuids.SERIAL_NUMBER.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER";
            value = BatteryParser.parseSerialNumber(characteristic);
        } else if (GattUuids.HARDWARE_REVISION.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_HARDWARE_REVISION";
            value = characteristic.getStringValue(0);
        } else if (GattUuids.SOFTWARE_REVISION.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_SOFTWARE_REVISION";
            value = characteristic.getStringValue(0);
        } else if (GattUuids.DEVICE_NAME.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_DEVICE_NAME";
            value = characteristic.getStringValue(0);
        } else if (GattUuids.NITRATES.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_NITRATES";
            value = BatteryParser.parseNitrates(characteristic);
        } else if (GattUuids.RADIATION.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_RADIATION";
            value = BatteryParser.parseRadiation(characteristic);
        } else if (GattUuids.BATTERY_LEVEL.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_BATTERY_LEVEL";
            value = BatteryParser.parseBatteryLevel(characteristic);
        } else if (GattUuids.BATTERY_VOLTAGE.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco.ACTION_DATA_BATTERY_VOLTAGE";
            value = BatteryParser.parseBatteryVoltage(characteristic);
        } else if (GattUuids.VOLUME.equals(characteristic.getUuid())) {
            intentAction = "com.greentest.greentesteco..ACTION_DATA_VOLUME";
            value = BatteryParser.parseVolume(characteristic);
        }

        if (intentAction != null) {
            Intent intent = new Intent(intentAction);
            // Every data action uses the same extra key, so receivers tell values apart by action.
            intent.putExtra("com.greentest.greentesteco.EXTRA_DATA", value);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends an intent carrying only the action, for state changes that have no value.
     */
    private void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Asks for three device information reads, each on its own AsyncTask. Each waits for the
     * permit, so only one read is outstanding at a time.
     */
    private void readDeviceInfo() {
        BluetoothGattService dis = getService(GattUuids.DEVICE_INFO_SERVICE);
        readCharacteristic(dis.getCharacteristic(GattUuids.HARDWARE_REVISION));
        readCharacteristic(dis.getCharacteristic(GattUuids.SOFTWARE_REVISION));
        readCharacteristic(dis.getCharacteristic(GattUuids.SERIAL_NUMBER));
    }

    /**
     * Returned by onBind; LocalBinder declares no methods, so a bound client gets no service
     * reference through it.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;

    public class LocalBinder extends Binder {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called as a result of unbindService();
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the connection before the base call, so it does not outlive the unbinding
        // clients.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Disconnects an existing connection or cancels a pending connection. The disconnection is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
    }

    /**
     * Releases the GATT connection and its resources.
     */
    public void close() {
        if (bluetoothGatt == null)
            return;
        disconnect();
        bluetoothGatt.close();
        // With the field null, getService returns null and readCharacteristic returns early.
        bluetoothGatt = null;
    }

    /**
     * Helper method to obtain a {@link BluetoothGattService}.
     *
     * @return the requested {@link BluetoothGattService} or null if there is no connection or the service could not be found.
     */
    public BluetoothGattService getService(UUID uuid) {
        if (bluetoothGatt == null)
            return null;
        return bluetoothGatt.getService(uuid);
    }

    /**
     * Request a read on a given {@link BluetoothGattCharacteristic}. The read result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param characteristic the characteristic to read from
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The wait for the permit runs on a background thread, so a caller on the main thread is
        // never blocked by it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocks until the previous read or write callback releases the permit; if
                    // interrupted, the read is skipped.
                    operationLock.acquire();
                    boolean res = bluetoothGatt.readCharacteristic(characteristic);
                    // res is false when BluetoothGatt refuses to start the read; it is only
                    // logged.
                    Logger.log("Res - " + res);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

}
