/*
 * Shared Bluetooth LE descriptor UUID, kept as a string constant.
 */
package util;

public class BleConstants {

    /** The Client Characteristic Configuration descriptor, which turns notifications on. */
    public static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
}
