/*
 * Turns raw GATT characteristic values into strings: the battery level from its first byte,
 * several measurements as little-endian unsigned numbers, and the serial number as trimmed UTF-8
 * text.
 */
package util;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Reads the values of the tester's characteristics as the decimal strings that the receivers of
 * their broadcasts parse.
 */
public class BatteryParser {

    /** The battery level in percent, one unsigned byte. */
    public static String parse(BluetoothGattCharacteristic characteristic) {
        return parseBatteryLevel(characteristic);
    }

    public static String parseBatteryLevel(BluetoothGattCharacteristic characteristic) {
        // FORMAT_UINT8 reads byte 0 without its sign, so 0xFF gives "255" and not "-1".
        return String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }

    public static String parseBatteryVoltage(BluetoothGattCharacteristic characteristic) {
        return parseUnsigned(characteristic);
    }

    public static String parseNitrates(BluetoothGattCharacteristic characteristic) {
        return parseUnsigned(characteristic);
    }

    public static String parseRadiation(BluetoothGattCharacteristic characteristic) {
        return parseUnsigned(characteristic);
    }

    public static String parseVolume(BluetoothGattCharacteristic characteristic) {
        return parseUnsigned(characteristic);
    }

    public static String parseSerialNumber(BluetoothGattCharacteristic characteristic) {
        return ByteArrayUtils.bytesToString(characteristic.getValue());
    }

    /** The value's bytes (at most 8) as one unsigned little-endian number. */
    private static String parseUnsigned(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        long value = 0;
        // Walking from the last kept byte down to byte 0 makes byte 0 the least significant, so
        // {0x34, 0x12} gives 0x1234, which is "4660". An empty value gives "0", and bytes past the
        // eighth are ignored.
        for (int i = Math.min(data.length, 8) - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return String.valueOf(value);
    }
}
