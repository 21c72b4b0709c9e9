/*
 * Reuses the V7 protocol, UUIDs and decoding unchanged. Only the display name and the name the
 * factory matches differ.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;

class GreentestV8Device extends GreentestV7Device {

    public static final String MODEL_NAME = "GT v8";

    GreentestV8Device(BluetoothDevice btDevice) {
        super(btDevice);
    }

    @Override
    public String getModelName() {
        return "Greentest 8";
    }

}
