package app.ble.device;

import java.util.UUID;

public abstract class BleProfile {

    public UUID serviceUuid;
    public UUID hardwareRevisionUuid;
    public UUID softwareRevisionUuid;
    public UUID batteryUuid;
    public UUID productUuid;
    public UUID measurementUpdateUuid;
    public UUID commandUuid;
    public UUID startMeasurementUuid;
    public UUID controlPointUuid;
    public UUID otaServiceUuid;
    public UUID otaControlPointUuid;

    // What BleGattDevice reads and writes. The device information service and its serial,
    // hardware and software revision are the standard Bluetooth ones; the rest are pointed at the
    // UUIDs above once initUuids has set them.
    public UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public UUID serialCharacteristic = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public UUID hardwareRevisionCharacteristic = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public UUID softwareRevisionCharacteristic = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public UUID controlService;
    public UUID flagCharacteristic;
    public UUID commandCharacteristic;
    public UUID dataService;
    public UUID notifyCharacteristic;
    public UUID valueCharacteristic;

    BleProfile() {
        // Runs before the field initializers of subclasses
        initUuids();
        controlService = serviceUuid;
        flagCharacteristic = startMeasurementUuid;
        commandCharacteristic = commandUuid;
        dataService = serviceUuid;
        notifyCharacteristic = batteryUuid;
        valueCharacteristic = measurementUpdateUuid;
    }

    abstract void initUuids();
}
