/*
 * Runs the mini model. requestMeasurement records the product and device ids and sends command
 * byte 1. The device then notifies a raw reading on one characteristic. The result is computed
 * here by passing that reading, with a formula string stored per product and device, to
 * FontLoader.computeResultValue, and the measurement is then saved.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.engine.ResultCallback;

import util.FontLoader;
import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.ble.BleGattDevice;
import com.cyvetec.greentest.ble.ReadWriteListener;

import java.util.UUID;

public class MiniGtDevice extends BleGattDevice {

    private static MiniGtUuids uuids = new MiniGtUuids();

    public static final String MODEL_NAME = "miniGT";
    public static final String MODEL_NAME_G = "miniG";

    private static class MiniGtUuids extends BleProfile {

        @Override
        void initUuids() {
            serviceUuid = UUID.fromString("");
            batteryUuid = UUID.fromString("");
            productUuid = UUID.fromString("");
            measurementUpdateUuid = UUID.fromString("");
            hardwareRevisionUuid = UUID.fromString("");
            commandUuid = UUID.fromString("");
            startMeasurementUuid = UUID.fromString("");
            softwareRevisionUuid = UUID.fromString("");
            controlPointUuid = UUID.fromString("");
            otaServiceUuid = UUID.fromString("");
            otaControlPointUuid = UUID.fromString("");
        }
    }

    MiniGtDevice(BluetoothDevice btDevice) {
        super(btDevice, uuids);
    }

    private void onRawReceived(ReadWriteListener.ReadWriteEvent event) {
        setRawValue(readRawValue(event.getCharacteristic()));
    }

    /**
     * Without a prior requestMeasurement there are no ids to look up a formula, so the result is
     * set to -2.
     */
    private void setRawValue(long value) {
        Logger.log("MiniGT: raw nitrates value received: " + value);

        if (measurement == null) {
            measurement = new MeasurementResult();
            measurement.resultValue = -2;

        }
        else {

            String calibrationData = GreentestApplication.storage.getFunctionFormula(measurement.productId, measurement.deviceId);

            measurement.resultValue = FontLoader.computeResultValue(value, calibrationData);

            // A computed -1 is recorded as a zero reading with state ZERO.
            if (measurement.resultValue == -1)
            {
                measurement.resultValue = 0;
                measurement.state = MeasurementResult.MeasurementState.ZERO;
            }

        }

        measurement.rawValue = value;

        saveMeasurement();
    }

    @Override
    public void requestMeasurement(long productId, long measureType, int deviceId, ReadWriteListener readWriteListener) {
        measurement = new MeasurementResult();
        measurement.productId = productId;
        measurement.deviceId = deviceId;

        writeCommand(new byte[]{0x1}, readWriteListener);
    }

    /**
     * Reads four bytes from offset 0 as an unsigned little-endian number.
     */
    protected Long readRawValue(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0).longValue();
    }

    @Override
    protected void setResultCallback(ResultCallback<MeasurementResult> resultCallback)
    {
        BluetoothGattService service = getService(uuids.serviceUuid);
        if (service != null) {
            setNotify(service.getCharacteristic(uuids.measurementUpdateUuid), true, event -> onRawReceived(event));

            super.setResultCallback(resultCallback);
        }
    }

    /**
     * Returns the MODEL_NAME constant, including for devices matched by MODEL_NAME_G.
     */
    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * Unlike readRawValue, reads only two bytes as unsigned 16-bit. For example, {0x2C, 0x01}
     * gives 300.
     */
    @Override
    public Long parseValue(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).longValue();
    }
}
