/*
 * Result callback for queued GATT tasks and notifications. The event carries a status and the
 * characteristic, which is null for failed or empty reads, for queue-less failures and for
 * descriptor writes.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface ReadWriteListener {

	class ReadWriteEvent {

		enum Status {
			SUCCESS,
			FAILED,
			FAILED_EMPTY_DATA
		}

		private Status status;

		public BluetoothGattCharacteristic getCharacteristic() {
			return characteristic;
		}

		private final BluetoothGattCharacteristic characteristic;

		ReadWriteEvent(Status status) {
			this.status = status;
			characteristic = null;
		}

		ReadWriteEvent(Status status, BluetoothGattCharacteristic characteristic) {
			this.status = status;
			this.characteristic = characteristic;
		}

		/**
		 * FAILED_EMPTY_DATA counts as a failure here.
		 */
		public boolean isSuccess() {
			return status == Status.SUCCESS;
		}
	}

	void onEvent(ReadWriteEvent event);
}
