/*
 * Uses the V7 protocol and UUIDs unchanged. The factory builds it for either of two names, and
 * only getModelName differs.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;

class MiniGtV2Device extends GreentestV7Device {

    public static final String MODEL_NAME = "miniGT v2";
    public static final String MODEL_NAME2 = "GT_mini v2";

    MiniGtV2Device(BluetoothDevice btDevice) {
        super(btDevice);
    }

    @Override
    public String getModelName() {
        return "";
    }

}
