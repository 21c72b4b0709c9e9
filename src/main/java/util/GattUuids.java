/*
 * UUIDs of the GATT service and characteristics read from the tester, ready as UUID objects for
 * lookup and comparison.
 */
package util;

import java.util.UUID;

/**
 * GATT services and characteristics that BluetoothLeService reads. The standard ones carry their
 * Bluetooth SIG numbers. The tester's own characteristics (nitrates, radiation, battery voltage,
 * volume) are not given in the sources; they stand here as distinct values that no standard
 * characteristic has.
 */
public class GattUuids {

    public static final UUID DEVICE_INFO_SERVICE = sig(0x180A);
    public static final UUID DEVICE_NAME = sig(0x2A00);
    public static final UUID BATTERY_LEVEL = sig(0x2A19);
    public static final UUID MODEL_NUMBER = sig(0x2A24);
    public static final UUID SERIAL_NUMBER = sig(0x2A25);
    public static final UUID HARDWARE_REVISION = sig(0x2A27);
    public static final UUID SOFTWARE_REVISION = sig(0x2A28);
    public static final UUID MANUFACTURER_NAME = sig(0x2A29);

    /**
     * UUID(0, n) has all-zero high bits and n as its low half, so these four differ from one
     * another and from every sig value.
     */
    public static final UUID NITRATES = new UUID(0L, 1L);
    public static final UUID RADIATION = new UUID(0L, 2L);
    public static final UUID BATTERY_VOLTAGE = new UUID(0L, 3L);
    public static final UUID VOLUME = new UUID(0L, 4L);

    private static UUID sig(int number) {
        // Puts the 16-bit number into the Bluetooth base UUID, so 0x180A gives
        // 0000180a-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }
}
