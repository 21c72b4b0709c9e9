/*
 * Carries a device and its new state to a listener when the connection state of a BleGattDevice
 * changes.
 */
package com.cyvetec.greentest.ble;

public interface DeviceConnectionListener {

    void onConnectionChanged(DeviceStateEvent event);

    public class DeviceStateEvent {

        public BleGattDevice device;
        public BleDeviceState state;

        public DeviceStateEvent(BleGattDevice device, BleDeviceState state) {
            this.device = device;
            this.state = state;
        }

    }
}
