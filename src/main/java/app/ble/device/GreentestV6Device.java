/*
 * Runs one device model over GATT. A measurement starts with a chain of three writes: an encoded
 * product id, then, if that write succeeds, an encoded group id for the measure type, then command
 * byte 1. A failed step is passed straight to the caller's listener. Notifications on two
 * characteristics deliver the result value and the raw value. Each is decoded as a 32-bit unsigned
 * number, stored in the shared measurement field, and followed by a call to saveMeasurement.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.engine.ResultCallback;

import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.ble.BleGattDevice;
import com.cyvetec.greentest.ble.ReadWriteListener;

import java.util.UUID;

public class GreentestV6Device extends BleGattDevice {

    /**
     * One profile is shared by every instance and built once when the class loads. The BleProfile
     * constructor calls initUuids to fill it.
     */
    private static V6Uuids uuids = new V6Uuids();

    public static final String MODEL_NAME = "GreentestBT";

    /**
     * The five extra fields have no initializers. The base constructor calls initUuids before
     * subclass field initializers run, so an initializer here would overwrite what initUuids set.
     */
    private static class V6Uuids extends BleProfile {

        private UUID resultValueUuid;
        private UUID controlUuid;
        private UUID measureTypeUuid;
        private UUID productIdUuid;
        private UUID auxiliaryUuid;

        @Override
        void initUuids() {
            serviceUuid = UUID.fromString("");
            measurementUpdateUuid = UUID.fromString("");
            resultValueUuid = UUID.fromString("");

            productUuid = UUID.fromString("");
            batteryUuid = UUID.fromString("");
            auxiliaryUuid = UUID.fromString("");

            commandUuid = UUID.fromString("");
            startMeasurementUuid = UUID.fromString("");
            controlUuid = UUID.fromString("");
            measureTypeUuid = UUID.fromString("");
            productIdUuid = UUID.fromString("");
            softwareRevisionUuid = UUID.fromString("");
            otaControlPointUuid = UUID.fromString("");
            controlPointUuid = UUID.fromString("");
            otaServiceUuid = UUID.fromString("");
        }
    }

    GreentestV6Device(BluetoothDevice btDevice) {
        super(btDevice, uuids);
    }

    /**
     * The storage lookup is narrowed to a byte, so only its low 8 bits reach the device.
     */
    private byte encodeGroupId(long measureType) {
        return (byte) GreentestApplication.storage.getGt6GroupId(measureType);
    }

    private byte encodeProductId(long productId) {
        return (byte) GreentestApplication.storage.getGt6ProductId(productId);
    }

    private void onResultReceived(ReadWriteListener.ReadWriteEvent event) {
        setResultValue(readValue(event.getCharacteristic()));

    }

    private void onRawReceived(ReadWriteListener.ReadWriteEvent event) {
        setRawValue(readValue(event.getCharacteristic()));
    }

    /**
     * This is the last step before the start command. If the group-id write succeeded, it sends
     * command byte 1, and the caller's listener receives the outcome of that write. Otherwise the
     * listener receives the failed event.
     */
    private void onMeasureTypeWritten(ReadWriteListener.ReadWriteEvent event, ReadWriteListener readWriteListener, ReadWriteListener.ReadWriteEvent event2)
    {
        Logger.log("Measure type write success: " + event2.isSuccess());

        if (event2.isSuccess())
        {
            writeCommand(new byte[] {1}, readWriteListener);
        }
        else
        {
            readWriteListener.onEvent(event2);
        }
    }

    /**
     * This is the second step of requestMeasurement. The group-id write is chained only after the
     * product-id write succeeds.
     */
    private void onProductIdWritten(long measureType, BluetoothGattService service, ReadWriteListener readWriteListener, ReadWriteListener.ReadWriteEvent event )
    {
        Logger.log("Product id write success: " + event.isSuccess());

        if (event.isSuccess()) {
            writeCharacteristic(new byte[]{encodeGroupId(measureType)}, service, uuids.measureTypeUuid,
                    event2 -> onMeasureTypeWritten(event, readWriteListener, event2));
        }
        else
        {
            readWriteListener.onEvent(event);
        }
    }

    /**
     * If a notification arrives before requestMeasurement, an empty measurement is created.
     * saveMeasurement runs after each value, not once per run.
     */
    private void setRawValue(long value) {
        Logger.log("GT6: raw nitrates value received: " + value);
        if (measurement == null) {
            measurement = new MeasurementResult();
        }
        measurement.rawValue = value;
        saveMeasurement();
    }

    private void setResultValue(long resultValue) {
        Logger.log("GT6: result nitrates value received: " + resultValue);
        if (measurement == null) {
            measurement = new MeasurementResult();
        }

        measurement.resultValue = resultValue;
        saveMeasurement();
    }

    /**
     * Masking keeps values in 0..255, so (byte)0xFF becomes 255 rather than -1.
     */
    private static Integer unsignedByte(byte x) {
        return x & 0xFF;
    }

    /**
     * The first argument is the lowest byte and the fourth the highest, each taken unsigned. The
     * sum lies between 0 and 4294967295 and is never negative.
     */
    private static Long bytesToLong(byte b3, byte b2, byte b1, byte b0) {
        return unsignedByte(b3) + (((long)unsignedByte(b2)) << 8) +
                (((long)unsignedByte(b1)) << 16) + (((long)unsignedByte(b0)) << 24);
    }

    /**
     * Writes an empty payload to the start-measurement characteristic, whatever value is passed.
     */
    @Override
    public void writeFlag(boolean value, ReadWriteListener readWriteListener) {
        BluetoothGattService service = getService(uuids.serviceUuid);
        writeCharacteristic(new byte[]{}, service, uuids.startMeasurementUuid, readWriteListener);
    }

    /**
     * Replaces any earlier measurement with a fresh one tagged with the product and device id, so
     * this run's notifications fill it.
     */
    @Override
    public void requestMeasurement(long productId, long measureType, int deviceId, ReadWriteListener readWriteListener) {
        measurement = new MeasurementResult();
        measurement.productId = productId;
        measurement.deviceId = deviceId;

        BluetoothGattService service = getService(uuids.serviceUuid);
        // write product id
        writeCharacteristic(new byte[]{encodeProductId(productId)}, service, uuids.productIdUuid,
                event -> onProductIdWritten(measureType, service, readWriteListener, event));
    }

    @Override
    public void writeCommand(byte[] data, ReadWriteListener readWriteListener) {
        writeCharacteristic(data, getService(uuids.serviceUuid), uuids.commandUuid, readWriteListener);
    }

    /**
     * Reads the first four bytes big-endian. For example, {0, 0, 1, 44} gives 1*256 + 44 = 300.
     * Fewer than four bytes throws ArrayIndexOutOfBoundsException.
     */
    protected Long readValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        return bytesToLong(data[3], data[2], data[1], data[0]);
    }

    /**
     * Subscribes to the result and raw characteristics, then hands the callback to the base class.
     * If the service isn't found, nothing is subscribed and the callback is not passed on.
     */
    @Override
    protected void setResultCallback(ResultCallback<MeasurementResult> resultCallback)
    {
        BluetoothGattService service = getService(uuids.serviceUuid);
        if (service != null) {
            setNotify(service.getCharacteristic(uuids.resultValueUuid), true, event -> onResultReceived(event));
            setNotify(service.getCharacteristic(uuids.measurementUpdateUuid), true, event -> onRawReceived(event));

            super.setResultCallback(resultCallback);
        }
    }

    @Override
    public String getModelName() {
        return "Greentest V6";
    }

    /**
     * Decodes the value the same big-endian way as readValue.
     */
    @Override
    public Long parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        return bytesToLong(data[3], data[2], data[1], data[0]);
    }
}
