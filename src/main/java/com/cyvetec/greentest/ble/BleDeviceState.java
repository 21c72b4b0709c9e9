/*
 * Connection stages that BleGattDevice reports, in the order it normally passes through them.
 */
package com.cyvetec.greentest.ble;

public enum BleDeviceState {
	DISCONNECTED,
	CONNECTING,
	CONNECTED,
	DISCOVERING_SERVICES,
	SERVICES_DISCOVERED
}
