/*
 * One queued GATT operation: its type, its target and the listener for the result. READ and WRITE
 * tasks carry a characteristic and a null descriptor, and WRITE_DESCRIPTOR tasks carry the
 * reverse. The listener may be null, as for the descriptor writes made by setNotify.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class ReadWriteTask {

	enum Type {
		READ,
		WRITE,
		WRITE_DESCRIPTOR
	}

	private Type type;
	private BluetoothGattCharacteristic characteristic;
	private ReadWriteListener listener;
	private BluetoothGattDescriptor descriptor;

	ReadWriteTask(Type type, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, ReadWriteListener
			listener) {
		this.type = type;
		this.characteristic = characteristic;
		this.listener = listener;
		this.descriptor = descriptor;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	public BluetoothGattDescriptor getDescriptor() {
		return descriptor;
	}

	public ReadWriteListener getListener() {
		return listener;
	}

	public Type getType() {
		return type;
	}
}
