/*
 * Keeps one process-wide connection to a measuring device over Bluetooth LE and passes its data to
 * the rest of the app as local broadcasts. init must run first: it sets the context, adapter and
 * broadcaster that later calls use, loads the saved device and its info from preferences, watches
 * the adapter state and reconnects the saved device. Each connection reports its state through
 * onConnectionStateChanged. Once services are discovered, that method requests the revisions and
 * serial number and subscribes to battery and nitrate results. The info handlers update the cached
 * values, look up the device id in storage, and persist the values when the connected device is
 * the saved one.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import util.Prefs;
import util.Logger;
import util.PrefKeys;
import util.BatteryParser;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;

import java.util.ArrayList;

import app.database.ItemRef;
import app.ble.device.DeviceFactory;
import broadcast.LocalBroadcaster;

public class BleManager {

    private String softwareRevision;
    private String hardwareRevision;
    private String serialNumber;
    /**
     * -1 means no storage match yet; only resolveDeviceId sets it, and it is never put back to -1
     * once a match is found.
     */
    private int deviceId = -1;
    private boolean volumeEnabled = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The single active device, or null when there is none; it changes only through connectDevice,
     * disconnectDevice or the adapter turning off.
     */
    private BleGattDevice connection;
    private Context context;
    private String savedAddress;
    private String savedName;
    private String humanName;
    /**
     * Addresses that onDeviceDiscovered ignores during a scan; the list lives only in memory, so
     * it starts empty in every new process.
     */
    private ArrayList<String> blacklist = new ArrayList<>();
    private static BleManager instance;
    private LocalBroadcaster broadcaster;
    private BleScanner scanner;

    private BleManager() {
    }

    /**
     * Creates the shared instance lazily on first call; init must still run before it can be used.
     */
    public static BleManager getInstance() {
        if (instance == null)
            instance = new BleManager();
        return instance;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * After init humanName is non-null because its default is the empty string, so savedName is
     * returned only when setSavedDevice stored a null model name.
     */
    public String getHumanName() {
        if (humanName != null)
            return humanName;
        return savedName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    private void onConnectionStateChanged(BleGattDevice device, DeviceConnectionListener.DeviceStateEvent event) {
        // SERVICES_DISCOVERED, not CONNECTED, triggers the reads and subscriptions because GATT
        // characteristics can only be used after discovery.
        if (event.state == BleDeviceState.SERVICES_DISCOVERED) {
            Intent intent = new Intent("com.cyvetec.greentest.DEVICE_CONNECTED");
            intent.putExtra("com.cyvetec.greentest.EXTRA_DEVICE_NAME", device.getDevice().getName());
            broadcaster.sendBroadcast(intent);
            // The three reads, the volume write, the battery subscription and the result callback
            // are all issued here, so every reconnect refreshes the device info.
            readDeviceInfo();
            listenBattery();
            listenNitrates();
        } else if (event.state == BleDeviceState.DISCONNECTED) {
            final Intent intent = new Intent("com.cyvetec.greentest.DEVICE_DISCONNECTED");
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts each non-null value even when it is unchanged, but reruns the id lookup only when
     * the value differs from the cached one; savePreferences runs in both cases.
     */
    private void handleHardwareRevision(String value) {
        if (value == null)
            return;
        final Intent intent = new Intent("com.greentest.greentesteco.ACTION_DATA_HARDWARE_REVISION");
        intent.putExtra("com.greentest.greentesteco.EXTRA_DATA", value);
        broadcaster.sendBroadcast(intent);
        if (!value.equals(hardwareRevision)) {
            hardwareRevision = value;
            resolveDeviceId();
        }
        savePreferences();
    }

    private void handleSoftwareRevision(String value) {
        if (value == null)
            return;
        Intent intent = new Intent("com.greentest.greentesteco.ACTION_DATA_SOFTWARE_REVISION");
        intent.putExtra("com.greentest.greentesteco.EXTRA_DATA", value);
        broadcaster.sendBroadcast(intent);
        if (!value.equals(softwareRevision)) {
            softwareRevision = value;
            resolveDeviceId();
        }
        savePreferences();
    }

    private void handleSerialNumber(String value) {
        if (value == null)
            return;
        Intent intent = new Intent("com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER");
        intent.putExtra("com.greentest.greentesteco.EXTRA_DATA", value);
        broadcaster.sendBroadcast(intent);
        if (!value.equals(serialNumber)) {
            serialNumber = value;
            resolveDeviceId();//need to identify device;
        }
        savePreferences();
    }

    /**
     * Only a successful write updates the in-memory flag and the VOLUME_ENABLED preference; on
     * failure both keep the old value, so isVolumeEnabled reflects what the device last accepted.
     */
    private void handleVolumeWrite(boolean value, ReadWriteListener.ReadWriteEvent event) {
        if (event.isSuccess()) {
            Logger.log("Volume successful changed on device. New value: " +
                    (value ? "enabled" : "disabled"));
            volumeEnabled = value;
            Prefs.putBoolean(PrefKeys.VOLUME_ENABLED, value);
            Intent intent = new Intent("com.greentest.greentesteco..ACTION_DATA_VOLUME");
            broadcaster.sendBroadcast(intent);
        } else {
            Logger.log("Volume change failed");
        }
    }

    /**
     * Every method that uses the context, adapter or broadcaster depends on this having run;
     * stateReceiver is registered on the given context.
     */
    public void init(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null when the hardware has no Bluetooth adapter; isAdapterAvailable,
        // isBluetoothEnabled and enableBluetooth check for that case.
        bluetoothAdapter = manager.getAdapter();
        savedAddress = Prefs.getString(PrefKeys.DEVICE_ADDRESS, "");
        savedName = Prefs.getString(PrefKeys.DEVICE_NAME, "");
        humanName = Prefs.getString("com.cyvetec.greentest.PREFERENCE_DEVICE_HUMAN_NAME", "");
        // Device info defaults to null rather than empty, so resolveDeviceId skips the lookup
        // until all three values were saved earlier or have been read from the device.
        serialNumber = Prefs.getString("greentest.com.greentestceo.PREFERENCE_DEVICE_SERIAL", null);
        softwareRevision = Prefs.getString("greentest.com.greentestceo.PREFERENCE_DEVICE_SOFTWARE", null);
        hardwareRevision = Prefs.getString("greentest.com.greentestceo.PREFERENCE_DEVICE_HARDWARE", null);
        broadcaster = LocalBroadcaster.getInstance(context);
        // Runs after the broadcaster is set because a successful lookup sends a broadcast; when
        // all three values are stored, the id is known before any connection exists.
        resolveDeviceId();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        // Volume counts as enabled when no value was ever stored.
        volumeEnabled = Prefs.getBoolean(PrefKeys.VOLUME_ENABLED, true);
        if (hasSavedDevice()) {
            reconnectSavedDevice();
        }
    }

    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    public boolean isConnected() {
        // Both CONNECTED and SERVICES_DISCOVERED count as connected, so this returns true even
        // before the device info has been requested.
        return connection != null && (connection.getState() == BleDeviceState.CONNECTED ||
                connection.getState() == BleDeviceState.SERVICES_DISCOVERED);
    }

    public boolean hasSavedDevice() {
        return !TextUtils.isEmpty(savedAddress) &&
                !TextUtils.isEmpty(savedName);
    }

    public boolean isVolumeEnabled() {
        return volumeEnabled;
    }

    /**
     * The flag is written to the device first; volumeEnabled changes only in handleVolumeWrite
     * after the device confirms the write. Without a connection the call does nothing.
     */
    public void setVolume(boolean enable) {
        if (connection != null) {
            connection.writeFlag(enable, (event) -> handleVolumeWrite(enable, event));
        }
    }

    public void startRadiationMeasurement() {
        if (connection != null) {
            connection.subscribeValue(this::handleRadiationResult);
        }
    }

    public void startNitratesMeasurement(long productId, long measureType) {
        if (connection != null) {
            Logger.log("Start nitrates measurement");
            // deviceId is sent with the request and stays -1 until the device info has matched a
            // storage entry. A failed write shows a toast; results arrive in handleNitratesResult,
            // which listenNitrates registers.
            connection.requestMeasurement(productId, measureType, deviceId, this::onNitratesWriteEvent);
        }
    }

    public boolean startScan() {
        // Scanning drops the current connection first, and the scanner's discovery callback
        // connects to the first recognized device.
        disconnectDevice();
        scanner = new BleScanner(context, bluetoothAdapter, this::onDeviceDiscovered);
        return scanner.startScan();
    }

    public void stopNitratesMeasurement() {
        if (connection != null) {
            Logger.log("Stop nitrates measurement");
            connection.sendZero(this::onStopMeasurementEvent);
        }
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
    }

    /**
     * Needs a current connection; its address is blacklisted, so later scans skip it until
     * clearBlacklist is called.
     */
    public void addToBlacklist() {
        blacklist.add(connection.getDevice().getAddress());
    }

    public boolean isAdapterAvailable() {
        return bluetoothAdapter != null;
    }

    public void clearBlacklist() {
        blacklist.clear();
    }

    /**
     * Needs a current connection; stores that device's address and name as the one to reconnect at
     * init and when Bluetooth turns on.
     */
    public void saveCurrentDevice() {
        setSavedDevice(connection.getDevice().getAddress(), connection.getDevice().getName());
    }

    public void persistSettings() {
        Prefs.putString(PrefKeys.DEVICE_ADDRESS, savedAddress);
        Prefs.putString(PrefKeys.DEVICE_NAME, savedName);
        Prefs.putString("com.cyvetec.greentest.PREFERENCE_DEVICE_HUMAN_NAME", humanName);
        // savePreferences writes the device info only if the stored DEVICE_ADDRESS matches the
        // connection, which is why it runs after the address is put.
        savePreferences();
    }

    /**
     * Reads humanName from the current connection's model name, so connection must be non-null
     * here.
     */
    public void setSavedDevice(String address, String name) {
        savedAddress = address;
        savedName = name;
        humanName = connection.getModelName();
        persistSettings();
    }

    public void reconnectSavedDevice() {
        if (!TextUtils.isEmpty(savedAddress) && !TextUtils.isEmpty(savedName))
            connectToAddress(savedAddress, savedName);
    }

    /**
     * checkBluetoothAddress rejects a malformed address, and then the method returns false without
     * touching the current connection; DeviceFactory chooses the device class from the saved name.
     */
    private boolean connectToAddress(String address, String name) {
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            connectDevice(DeviceFactory.createByName(device, name));
            return true;
        }
        return false;
    }

    public void connectDevice(BleGattDevice device) {
        // A request for the already connected address is ignored, so repeated reconnects keep the
        // existing session; any other device replaces it only after the old one is disconnected.
        if (connection != null && device.getDevice().getAddress().equals(connection.getDevice().getAddress()))
            return;
        disconnectDevice();
        connection = device;
        // The lambda captures device, so the connected broadcast names the device that raised the
        // event.
        connection.connect(context, state -> onConnectionStateChanged(device, state));
    }

    public void disconnectDevice() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    public boolean enableBluetooth() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.enable();
        }
        return false;
    }

    public int getAdapterState() {
        // Unlike the other adapter methods, this one does not check for a null adapter, so an
        // adapter must exist.
        return bluetoothAdapter.getState();
    }

    // Reconnects when Bluetooth turns on; drops the scan and the connection when it turns off.
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // With ERROR as the default, an intent without the state extra matches neither
                // case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        if (hasSavedDevice()) {
                            reconnectSavedDevice();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        stopScan();
                        // Once the adapter is off the link cannot continue, so the connection is
                        // dropped, and a later STATE_ON reconnects the saved device.
                        if (BleManager.this.connection != null) {
                            BleManager.this.connection.disconnect();
                            BleManager.this.connection = null;
                        }
                        break;

                }
            }
        }
    };

    private void handleBatteryRead(ReadWriteListener.ReadWriteEvent event) {
        // BatteryParser turns the notified characteristic into the string that is sent as
        // EXTRA_DATA.
        String strValue = BatteryParser.parse(event.getCharacteristic());
        Intent intent = new Intent("com.cyvetec.greentest.BATTERY");
        intent.putExtra("com.cyvetec.greentest.EXTRA_DATA", strValue);

        broadcaster.sendBroadcast(intent);
    }

    private void handleNitratesResult(MeasurementResult result) {
        Intent intent = new Intent("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
        intent.putExtra("com.cyvetec.greentest.EXTRA_DATA", result);
        broadcaster.sendBroadcast(intent);
    }

    private void onNitratesWriteEvent(ReadWriteListener.ReadWriteEvent event) {
        if (!event.isSuccess()) {
            showBluetoothError();
        }
    }

    private void handleRadiationResult(Long res) {
        Intent intent = new Intent("com.cyvetec.greentest.ACTION_RADIATION_MEASURED");
        intent.putExtra("com.cyvetec.greentest.EXTRA_DATA", res);
        broadcaster.sendBroadcast(intent);
    }

    private void onDeviceDiscovered(DiscoveryListener.DiscoveryEvent event) {
        Logger.log("New BLE device discovered " + event.getDevice().getName() + " "
                + event.getDevice().getAddress());
        // Devices without a name are skipped first, then blacklisted addresses; DeviceFactory
        // returns null for a device it does not recognize, and the scan then continues.
        if (event.getDevice().getName() == null) {
            Logger.log("Skip device with null name");
            return;
        }
        if (blacklist.contains(event.getDevice().getAddress())) {
            Logger.log("Device blacklisted " + event.getDevice().getAddress());
            return;
        }
        BleGattDevice device = DeviceFactory.create(event.getDevice());
        if (device != null) {
            // The scan stops before connecting, so only the first recognized device is used.
            stopScan();
            connectDevice(device);
        }
    }

    private void onStopMeasurementEvent(ReadWriteListener.ReadWriteEvent event) {
        if (!event.isSuccess()) {
            showBluetoothError();
        }
    }

    /**
     * The lookup runs only when serial, software and hardware revision are all non-empty. Example:
     * all three are present and storage returns a ref with deviceId 7, so deviceId becomes 7 and
     * ACTION_DEVICE_INFO_UPDATED is sent. With no match, deviceId keeps its previous value and
     * nothing is sent.
     */
    private void resolveDeviceId() {
        int id = -1;
        if (!TextUtils.isEmpty(serialNumber) &&
                !TextUtils.isEmpty(softwareRevision) &&
                !TextUtils.isEmpty(hardwareRevision)) {
            ItemRef ref = GreentestApplication.storage.findDeviceNumber(serialNumber,
                    softwareRevision, hardwareRevision);
            if (ref != null) {
                id = ref.deviceId;
            }
        }
        if (id != -1) {
            Logger.log("Connected device with id: " + id + ", serial: " + serialNumber);
            deviceId = id;
            final Intent intent = new Intent("com.cyvetec.greentest.ACTION_DEVICE_INFO_UPDATED");
            broadcaster.sendBroadcast(intent);
        }
    }

    private void readDeviceInfo() {
        if (connection != null) {
            connection.readHardwareRevision(this::handleHardwareRevision);
            connection.readSoftwareRevision(this::handleSoftwareRevision);
            connection.readSerial(this::handleSerialNumber);
            // The volume flag from preferences is written on each connect, so the device matches
            // the app setting.
            setVolume(volumeEnabled);
        }
    }

    private void savePreferences() {
        // Writes only when the connected device is the saved one, so info read from a newly found
        // device is not persisted until saveCurrentDevice; empty values are skipped and the
        // earlier stored ones stay.
        if (connection != null && Prefs.getString(PrefKeys.DEVICE_ADDRESS, "")
                .equals(connection.getDevice().getAddress())) {
            if (!TextUtils.isEmpty(serialNumber)) {
                Prefs.putString("greentest.com.greentestceo.PREFERENCE_DEVICE_SERIAL", serialNumber);
            }
            if (!TextUtils.isEmpty(softwareRevision)) {
                Prefs.putString("greentest.com.greentestceo.PREFERENCE_DEVICE_SOFTWARE", softwareRevision);
            }
            if (!TextUtils.isEmpty(hardwareRevision)) {
                Prefs.putString("greentest.com.greentestceo.PREFERENCE_DEVICE_HARDWARE", hardwareRevision);
            }
        }
    }

    private void showBluetoothError() {
        // Shown when a nitrate measurement start or stop write fails.
        Toast.makeText(context.getApplicationContext(), "BlueTooth error!", Toast.LENGTH_SHORT).show();
    }

    private void listenBattery() {
        if (connection != null) {
            connection.subscribeNotifications(this::handleBatteryRead);
        }
    }

    private void listenNitrates() {
        if (connection != null) {
            // Nitrate results come through a callback set on the device rather than through a
            // notification subscription, and handleNitratesResult broadcasts each one.
            connection.setResultCallback(this::handleNitratesResult);
        }
    }

    public String getSavedAddress() {
        return savedAddress;
    }
}
