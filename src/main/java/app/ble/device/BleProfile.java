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

    BleProfile() {
        // Runs before the field initializers of subclasses
        initUuids();
    }

    abstract void initUuids();
}
