/*
 * Callback for BleScanner results. Each event carries the found device and a LifeCycle stage, and
 * BleScanner sends only DISCOVERED.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothDevice;

public interface DiscoveryListener {

	enum LifeCycle {
		DISCOVERED,
		REDISCOVERED
	}

	class DiscoveryEvent {
		private BluetoothDevice device;
		private LifeCycle lifeCycle;

		DiscoveryEvent(BluetoothDevice device, LifeCycle lifeCycle) {
			this.device = device;
			this.lifeCycle = lifeCycle;
		}

		public BluetoothDevice getDevice() {
			return device;
		}
	}

	void onDeviceDiscovered(DiscoveryEvent event);
}
