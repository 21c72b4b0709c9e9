/*
 * Finds nearby Bluetooth devices with the adapter's classic discovery and reports each one with a
 * strong enough signal to the listener. startScan registers the receiver and starts discovery.
 * Each discovery-finished broadcast starts discovery again, so scanning goes on until stopScan.
 * stopScan unregisters the receiver, so it must follow a startScan, and each pair must be called
 * once.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import util.Logger;

public class BleScanner {

	private BluetoothAdapter adapter;
	private Context context;
	/**
	 * Cleared by stopScan so that broadcasts still in flight are ignored.
	 */
	private boolean scanning = false;
	private DiscoveryListener listener;

	public BleScanner(Context context, BluetoothAdapter adapter, DiscoveryListener listener) {
		this.listener = listener;
		this.context = context;
		this.adapter = adapter;
	}

	public boolean startScan() {
		scanning = true;

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		context.registerReceiver(receiver, filter);

		// The receiver stays registered even when this returns false.
		return adapter.startDiscovery();
	}

	public void stopScan() {
		scanning = false;

		context.unregisterReceiver(receiver);
		adapter.cancelDiscovery();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!scanning)
				return;

			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// A missing RSSI defaults to Short.MIN_VALUE and is then filtered out. For
				// example, -75 passes and -85 is dropped.
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

				// Minimal signal: -80
				if (rssi < -80)
					return;

				if (listener != null)
					listener.onDeviceDiscovered(new DiscoveryListener.DiscoveryEvent(device, DiscoveryListener.LifeCycle
							.DISCOVERED));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Logger.info("Discovery started.");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Logger.info("Discovery finished.");
				// Restart discovery to keep scanning; the receiver stays registered
				adapter.startDiscovery();
			}
		}
	};
}
