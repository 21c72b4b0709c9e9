/*
 * Runs the protocol that the V8 and miniGT v2 classes inherit. A single control write starts a
 * measurement with a mode byte whose top bit is set. sendZero writes the same mode without that
 * bit, plus 0, to stop it. measureState carries the mode from start to stop and returns to -1 when
 * a stop is sent or a complete measurement is saved. Result and raw notifications each carry a
 * 16-bit little-endian value, and the measurement is only saved once neither value is -1.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.engine.ResultCallback;

import util.ByteArrayUtils;
import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.ble.BleGattDevice;
import com.cyvetec.greentest.ble.ReadWriteListener;

import java.util.UUID;

public class GreentestV7Device extends BleGattDevice {

    /**
     * Holds the mode byte of the running measurement, or -1 when none is running. While it is -1,
     * sendZero writes nothing.
     */
    private int measureState = -1;

    private static final V7Uuids uuids = new V7Uuids();

    public static final String MODEL_NAME = "GT v7";

    private static class V7Uuids extends BleProfile {

        private UUID resultValueUuid;
        /**
         * This field's initializer runs after the BleProfile constructor has called initUuids. Its
         * value must therefore be given here, because an assignment inside initUuids would be
         * overwritten. resultValueUuid has no initializer, so the value initUuids sets for it
         * survives.
         */
        public UUID controlUuid = UUID.fromString("");

        @Override
        void initUuids() {
            serviceUuid = UUID.fromString("");
            measurementUpdateUuid = UUID.fromString("");

            resultValueUuid = UUID.fromString("");
            productUuid = UUID.fromString("");
            batteryUuid = UUID.fromString("");

            startMeasurementUuid = UUID.fromString("");
            softwareRevisionUuid = UUID.fromString("");

            otaControlPointUuid = UUID.fromString("");
        }
    }

    GreentestV7Device(BluetoothDevice btDevice) {
        super(btDevice, uuids);
    }

    /**
     * The storage value is returned unnarrowed, and requestMeasurement passes it through
     * mapMeasureType.
     */
    private int encodeGroupId(long measureType) {
        return GreentestApplication.storage.getGt6GroupId(measureType);
    }

    private int encodeProductId(long productId) { return GreentestApplication.storage.getGt6ProductId(productId);
    }

    private void onNitratesResultReceived(ReadWriteListener.ReadWriteEvent event) {
        Logger.log("Nitrates result value received");
        Logger.log("|-> service:        " + event.getCharacteristic().getService().getUuid());
        Logger.log("|-> characteristic: " + event.getCharacteristic().getUuid());
        Logger.log("|-> data:           " + ByteArrayUtils.toHexString(event.getCharacteristic().getValue()));
        setResultValue(readRawValue(event.getCharacteristic()));
    }

    private void onNitratesRawReceived(ReadWriteListener.ReadWriteEvent event) {
        Logger.log("Nitrates raw value received");
        Logger.log("|-> service:        " + event.getCharacteristic().getService().getUuid());
        Logger.log("|-> characteristic: " + event.getCharacteristic().getUuid());
        Logger.log("|-> data:           " + ByteArrayUtils.toHexString(event.getCharacteristic().getValue()));
        setRawValue(readRawValue(event.getCharacteristic()));
    }

    /**
     * Calls super because this class overrides subscribeValue to begin with the control write. An
     * unqualified call would start another write instead of subscribing. On failure the callback
     * is never invoked.
     */
    private void onRadiationStarted(ResultCallback<Long> radiationCallback, ReadWriteListener.ReadWriteEvent writeEvent) {
        if (writeEvent.isSuccess()) {
            super.subscribeValue(radiationCallback);
        }
        else
        {
            Logger.log("Can't start radiation measurement");
        }
    }

    private void setRawValue(long value) {
        Logger.log("GT7: raw nitrates value received: " + value);
        if (measurement == null) {
            measurement = new MeasurementResult();
        }
        measurement.rawValue = value;
        saveMeasurement();
    }

    private void setResultValue(long resultValue) {
        Logger.log("GT7: result nitrates value received: " + resultValue);
        if (measurement == null) {
            measurement = new MeasurementResult();
        }

        measurement.resultValue = resultValue;
        saveMeasurement();
    }

    private static Integer unsignedByte(byte x) {
        return x & 0xFF;
    }

    private static Long bytesToLong(byte b3, byte b2, byte b1, byte b0) {
        return unsignedByte(b3) + (((long)unsignedByte(b2)) << 8) +
                (((long)unsignedByte(b1)) << 16) + (((long)unsignedByte(b0)) << 24);
    }

    /**
     * Returns a fixed string without reading the device. The V8 and miniGT v2 classes inherit the
     * same value.
     */
    @Override
    public void readHardwareRevision(ValueCallback<String> valueCallback)
    {          
        valueCallback.onValue("7.00");
    }

    @Override
    public void readSoftwareRevision(ValueCallback<String> valueCallback)
    {
        valueCallback.onValue("7.00");
    }

    /**
     * Runs after each notification but waits until both raw and result differ from -1. A raw value
     * of 0 marks an idle run: the result is forced to 0 and the state to ZERO. Clearing
     * measureState means a later sendZero writes nothing.
     */
    @Override
    protected void saveMeasurement() {
        if (this.measurement != null && this.measurement.rawValue != -1 &&
             this.measurement.resultValue != -1) {

            if (measurement.rawValue == 0) {
                Logger.log("Idle measurement detected");
                measurement.resultValue = 0;
                measurement.state = MeasurementResult.MeasurementState.ZERO;
            }

            measureState = -1;

            super.saveMeasurement();
        }
    }

    /**
     * Writes an empty payload to the control characteristic, whatever value is passed.
     */
    @Override
    public void writeFlag(boolean value, ReadWriteListener readWriteListener) {
        BluetoothGattService service = getService(uuids.serviceUuid);
        writeCharacteristic(new byte[]{}, service, uuids.controlUuid, readWriteListener);
    }

    @Override
    public void requestMeasurement(long productId, long measureType, int deviceId, ReadWriteListener readWriteListener) {
        Logger.log("GT7: start nitrates measure");

        measurement = new MeasurementResult();
        measurement.productId = productId;
        measurement.deviceId = deviceId;

        BluetoothGattService service = getService(uuids.serviceUuid);

        int productIdEncoded = encodeProductId(productId);

        // For example, group id 2 maps to mode 4.
        measureState = mapMeasureType(encodeGroupId(measureType));

        // The payload is the mode with bit 0x80 set, then the product id byte. Mode 4 with product
        // 7 gives {0x84, 0x07}.
        writeCharacteristic(new byte[]{(byte)((((byte)measureState ) | (byte)0x80)), (byte) productIdEncoded }, service,
                uuids.controlUuid, readWriteListener);
    }

    /**
     * If no measurement is running, nothing is written and the callback is never invoked.
     */
    @Override
    public void sendZero(ReadWriteListener callback) {
        if (measureState != -1) {
            Logger.log("GT7: stop nitrates measure");
            BluetoothGattService service = getService(uuids.serviceUuid);
            writeCharacteristic(new byte[]{(byte)measureState, (byte)0}, service,
                    uuids.controlUuid, callback);
            measureState = -1;
        }
    }

    public void writeRadiationFlag(boolean value, ReadWriteListener readWriteListener) {

        BluetoothGattService service = getService(uuids.serviceUuid);

        writeCharacteristic(new byte[]{}, service, uuids.controlUuid, readWriteListener);
    }

    /**
     * Maps group ids 0 to 4 onto device modes 1, 2, 4, 3 and 5. Any other id gives 0.
     */
    int mapMeasureType(int measureType) {

        switch (measureType)
        {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 5;

        }
        return 0;
    }

    /**
     * Reads two bytes little-endian. For example, {0x2C, 0x01} gives 44 + 1*256 = 300.
     */
    protected Long readRawValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        return bytesToLong(data[0], data[1], (byte)0, (byte)0);
    }

    /**
     * Subscribes to result and raw notifications only when the service is found. Without the
     * service, the base class never receives the callback.
     */
    @Override
    protected void setResultCallback(ResultCallback<MeasurementResult> resultCallback)
    {
        BluetoothGattService service = getService(uuids.serviceUuid);
        if (service != null) {
            setNotify(service.getCharacteristic(uuids.resultValueUuid), true, event -> onNitratesResultReceived(event));
            setNotify(service.getCharacteristic(uuids.measurementUpdateUuid), true, event -> onNitratesRawReceived(event));

            super.setResultCallback(resultCallback);
        }
    }

    /**
     * Starts with the control write and subscribes only after it succeeds, through
     * onRadiationStarted.
     */
    @Override
    protected void subscribeValue(final ResultCallback<Long> radiationCallback) {
        writeRadiationFlag(true, event -> onRadiationStarted(radiationCallback, event));
    }

    @Override
    public String getModelName() {
        return "Greentest 7";
    }

    /**
     * Unlike readRawValue, reads four bytes little-endian.
     */
    @Override
    public Long parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        return bytesToLong(data[0], data[1], data[2], data[3]);
    }
}
