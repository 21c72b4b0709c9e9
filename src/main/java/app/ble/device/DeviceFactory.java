/*
 * Builds the matching BleGattDevice subclass for a Bluetooth device by comparing a name with each
 * model's MODEL_NAME constants. create uses the name the device reports, and createByName lets the
 * caller supply one. A null device, a null name or an unknown name gives null, so callers must
 * check the result.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;

import com.cyvetec.greentest.ble.BleGattDevice;

public abstract class DeviceFactory {

    public static BleGattDevice create(BluetoothDevice btDevice) {
        return createByName(btDevice, null);
    }

    public static BleGattDevice createByName(BluetoothDevice btDevice, String name) {
        BleGattDevice device = null;

        if (btDevice != null) {
            if (name == null) {
                name = btDevice.getName();
            }

            if (name != null) {
                // The switch compares names with String.equals, so matching is exact and
                // case-sensitive. Two names each lead to MiniGtDevice and to MiniGtV2Device.
                switch (name) {
                    case GreentestV6Device.MODEL_NAME: device = new GreentestV6Device(btDevice); break;
                    case GreentestV7Device.MODEL_NAME: device = new GreentestV7Device(btDevice); break;
                    case GreentestV8Device.MODEL_NAME: device = new GreentestV8Device(btDevice); break;
                    case MiniGtDevice.MODEL_NAME:
                    case MiniGtDevice.MODEL_NAME_G:
                        device = new MiniGtDevice(btDevice); break;
                    case MiniGtV2Device.MODEL_NAME:
                    case MiniGtV2Device.MODEL_NAME2:
                        device = new MiniGtV2Device(btDevice); break;
                }
            }
        }

        return device;
    }
}
