/*
 * Drives one Bluetooth device over a GATT connection for measurement subclasses. connect opens the
 * gatt with gattCallback and creates the task queue. The callback turns connection changes into
 * BleDeviceState events for the listener and finishes queued reads and writes. Notifications
 * bypass the queue and go to listeners registered by setNotify, keyed by characteristic UUID.
 * Subclasses supply parseValue, getModelName and requestMeasurement, fill measurement, and call
 * saveMeasurement to pass it to resultCallback. Services are found only through the open gatt, so
 * lookups before connect or after close yield null and report FAILED.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.location.Location;

import app.ble.device.BleProfile;
import app.engine.ResultCallback;
import app.server.SyncStatus;

import util.ByteArrayUtils;
import util.BleConstants;
import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.ble.ReadWriteListener.ReadWriteEvent;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

/**
 * All reads and writes go through taskQueue. Each read or write callback takes the current task
 * and reports to that task's listener. The queue only exists after connect; before that the
 * enqueue helpers do nothing and no listener is called.
 */
public abstract class BleGattDevice {

	public interface ValueCallback<T> {
		public void onValue(T value);
	}

	private BluetoothDevice device;
	/**
	 * Changed only through setState, which also tells stateListener.
	 */
	private BleDeviceState state;
	private BluetoothGatt gatt;
	/**
	 * Set by connect; until then state changes reach no one.
	 */
	private DeviceConnectionListener stateListener;
	private final BleProfile profile;
	/**
	 * Filled by the subclass, then handed on and cleared by saveMeasurement.
	 */
	protected MeasurementResult measurement;

	private GattTaskQueue taskQueue;
	/**
	 * Notification listeners by characteristic UUID. The concurrent map lets gattCallback read it
	 * while setNotify updates it.
	 */
	private ConcurrentHashMap<UUID, ReadWriteListener> listeners = new ConcurrentHashMap<UUID, ReadWriteListener>();
	/**
	 * Stays null until setResultCallback runs; while it is null, saveMeasurement does nothing.
	 */
	private ResultCallback<MeasurementResult> resultCallback = null;

	protected BleGattDevice(BluetoothDevice device, BleProfile profile) {
		this.device = device;
		this.state = BleDeviceState.DISCONNECTED;
		this.profile = profile;
	}

	private void setState(BleDeviceState newState) {
		state = newState;
		if (stateListener != null)
			stateListener.onConnectionChanged(new DeviceConnectionListener.DeviceStateEvent(this, newState));
	}

	private void enqueueWrite(BluetoothGattCharacteristic characteristic, ReadWriteListener cb) {
		if (taskQueue != null)
			taskQueue.enqueue(new ReadWriteTask(ReadWriteTask.Type.WRITE, characteristic, null, cb));
	}

	private void enqueueDescriptorWrite(BluetoothGattDescriptor descriptor, ReadWriteListener cb) {
		if (taskQueue != null)
			taskQueue.enqueue(new ReadWriteTask(ReadWriteTask.Type.WRITE_DESCRIPTOR, null, descriptor, cb));
	}

	/**
	 * Hands the subclass's parsed value to the callback. Only notification events arrive here, and
	 * those are always SUCCESS.
	 */
	private void deliverValue(ResultCallback<Long> callback, ReadWriteEvent event) {
		callback.onResult(parseValue(event.getCharacteristic()));
	}

	/**
	 * On success the characteristic is read as a string from offset 0. On failure null is passed,
	 * so the callback runs once per event either way. The serial and software revision handlers
	 * below follow the same pattern.
	 */
	private static void onHardwareRevisionRead(ValueCallback<String> callback, ReadWriteEvent event) {
		String value = null;

		if (event.isSuccess()) {
			value = event.getCharacteristic().getStringValue(0);
			Logger.info("Hardware revision read: " + value);
		} else {
			Logger.info("Hardware revision read failed");
		}

		callback.onValue(value);
	}

	private static void onSerialRead(ValueCallback<String> callback, ReadWriteEvent event) {
		String value = null;

		if (event.isSuccess()) {
			value = event.getCharacteristic().getStringValue(0);
			Logger.info("Serial read: " + value);
		} else {
			Logger.info("Serial read failed");
		}

		callback.onValue(value);
	}

	private static void onSoftwareRevisionRead(ValueCallback<String> callback, ReadWriteEvent event) {
		String value = null;

		if (event.isSuccess()) {
			value = event.getCharacteristic().getStringValue(0);
			Logger.info("Software revision read: " + value);
		} else {
			Logger.info("Software revision read failed");
		}

		callback.onValue(value);
	}

	private void enqueueRead(BluetoothGattCharacteristic c, ReadWriteListener cb) {
		if (taskQueue != null)
			taskQueue.enqueue(new ReadWriteTask(ReadWriteTask.Type.READ, c, null, cb));
	}

	/**
	 * If the device info service is missing or the gatt is not open, readCharacteristic reports
	 * FAILED at once, and the callback gets null before this method returns.
	 */
	public void readHardwareRevision(ValueCallback<String> callback) {
		BluetoothGattService infoService = getService(profile.deviceInfoService);
		readCharacteristic(infoService, profile.hardwareRevisionCharacteristic, e -> onHardwareRevisionRead(callback, e));
	}

	public void readSerial(ValueCallback<String> callback) {
		BluetoothGattService infoService = getService(profile.deviceInfoService);
		readCharacteristic(infoService, profile.serialCharacteristic, e -> onSerialRead(callback, e));
	}

	public void readSoftwareRevision(ValueCallback<String> callback) {
		BluetoothGattService infoService = getService(profile.deviceInfoService);
		readCharacteristic(infoService, profile.softwareRevisionCharacteristic, e -> onSoftwareRevisionRead(callback, e));
	}

	/**
	 * -1 in rawValue or resultValue means not yet measured, and both must be set. The result is
	 * stamped with the current time and the last known location, if one exists, then marked NEW
	 * and valid and handed on once. Clearing measurement afterwards makes a repeated call a no-op
	 * until the subclass fills a new one.
	 */
	protected void saveMeasurement() {
		if (measurement != null && resultCallback != null && measurement.rawValue != -1 && measurement.resultValue != -1) {
			measurement.timestamp = new Date();

			Location lastLocation = GreentestApplication.dataSource.getLastLocation();

			if (lastLocation != null) {
				measurement.longitude = lastLocation.getLongitude();
				measurement.latitude = lastLocation.getLatitude();
			}

			measurement.syncStatus = SyncStatus.NEW;
			measurement.isValid = true;

			resultCallback.onResult(measurement);
			measurement = null;
		}
	}

	public abstract void requestMeasurement(long productId, long measureType, int deviceId, ReadWriteListener listener);

	/**
	 * Writes one byte, 1 for true and 0 for false, to the flag characteristic of the control
	 * service.
	 */
	public void writeFlag(boolean flag, ReadWriteListener cb) {
		BluetoothGattService service = getService(profile.controlService);

		byte[] data = new byte[]{
				(byte)(flag ? 1 : 0)
		};

		writeCharacteristic(data, service, profile.flagCharacteristic, cb);
	}

	public void sendZero(ReadWriteListener cb) {
		byte[] data = new byte[]{0};

		writeCommand(data, cb);
	}

	/**
	 * The value is stored on the characteristic object now, and the queue performs the actual
	 * write later. With no service, FAILED is reported at once with no characteristic.
	 */
	protected void writeCharacteristic(byte[] data, BluetoothGattService service, UUID uuid, final ReadWriteListener cb) {
		if (service != null) {
			Logger.info("Write characteristic to device");
			Logger.info("|-> service:        " + service.getUuid());
			Logger.info("|-> characteristic: " + uuid);
			Logger.info("|-> data:           " + ByteArrayUtils.toHexString(data));

			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			characteristic.setValue(data);
			enqueueWrite(characteristic, cb);
		} else {
			Logger.error("writeCharacteristic() failed: service is null");
			cb.onEvent(new ReadWriteEvent(ReadWriteEvent.Status.FAILED, null));
		}
	}

	public void writeCommand(byte[] data, ReadWriteListener cb) {
		BluetoothGattService service = getService(profile.controlService);
		writeCharacteristic(data, service, profile.commandCharacteristic, cb);
	}

	/**
	 * Requires connect to have run first, because taskQueue is used without a null check.
	 */
	public void close() {
		taskQueue.stop();

		if (gatt == null)
			return;

		gatt.close();
		gatt = null;
	}

	public void connect(Context context, DeviceConnectionListener listener) {
		stateListener = listener;
		// autoConnect is true, so Android connects when the device becomes reachable instead of
		// failing at once. The queue is created immediately, so tasks queued before services are
		// discovered are accepted.
		gatt = device.connectGatt(context, true, gattCallback);
		taskQueue = new GattTaskQueue(gatt);
	}

	/**
	 * Does nothing when no gatt is open. Otherwise it also closes, so connect must run again
	 * before the device can be reused.
	 */
	public void disconnect() {
		if (gatt == null)
			return;

		gatt.disconnect();
		// close() drops the disconnect callback, so the state is set here.
		setState(BleDeviceState.DISCONNECTED);
		close();
	}

	/**
	 * Does nothing if the data service is missing. Otherwise onNotify receives each non-empty
	 * notification of the notify characteristic.
	 */
	public void subscribeNotifications(ReadWriteListener onNotify) {
		BluetoothGattService dataService = getService(profile.dataService);

		if (dataService == null)
			return;

		BluetoothGattCharacteristic characteristic = dataService.getCharacteristic(profile.notifyCharacteristic);
		setNotify(characteristic, true, onNotify);
	}

	protected void setResultCallback(ResultCallback<MeasurementResult> measurementResultCallback) {
		resultCallback = measurementResultCallback;
	}

	/**
	 * Returns true once the local notification setting is accepted, even though the descriptor
	 * write is only queued. Returns false when no gatt is open or the setting is refused, and the
	 * listener map is then left unchanged.
	 */
	protected boolean setNotify(BluetoothGattCharacteristic c, boolean enabled, ReadWriteListener cb) {
		if (gatt != null) {
			boolean notificationSet = gatt.setCharacteristicNotification(c, enabled);

			if (notificationSet) {
				if (enabled)
					listeners.put(c.getUuid(), cb);
				else
					listeners.remove(c.getUuid());

				// This is the client configuration descriptor. Without it only the local setting
				// is made, and the device is not asked to send.
				BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString(BleConstants.CLIENT_CONFIG_UUID));

				if (descriptor == null)
					return true; // because notification is set

				descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor
						.DISABLE_NOTIFICATION_VALUE);

				// The null listener makes onDescriptorWrite stop after taking the task.
				enqueueDescriptorWrite(descriptor, null);

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Each notification of the value characteristic is parsed by the subclass and passed on as a
	 * Long.
	 */
	protected void subscribeValue(ResultCallback<Long> callback) {
		BluetoothGattService dataService = getService(profile.dataService);

		if (dataService != null) {
			BluetoothGattCharacteristic c = dataService.getCharacteristic(profile.valueCharacteristic);

			setNotify(c, true, e -> deliverValue(callback, e));
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public abstract String getModelName();

	protected BluetoothGattService getService(UUID uuid) {
		if (gatt == null)
			return null;

		return gatt.getService(uuid);
	}

	protected abstract Long parseValue(BluetoothGattCharacteristic c);

	public BleDeviceState getState() {
		return this.state;
	}

	protected void readCharacteristic(BluetoothGattService service, UUID uuid, ReadWriteListener cb) {
		if (service != null) {

			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);

			enqueueRead(characteristic, cb);
		} else {
			Logger.error("readCharacteristic() failed: service is null");
			cb.onEvent(new ReadWriteEvent(ReadWriteEvent.Status.FAILED, null));
		}
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are matched by UUID and take no task from the queue.
			ReadWriteListener listener = listeners.get(characteristic.getUuid());

			if (listener != null) {
				byte[] data = characteristic.getValue() == null ? null : characteristic.getValue().clone();

				// Null or empty payloads are dropped without calling the listener.
				if (data != null && data.length != 0)
					listener.onEvent(new ReadWriteEvent(ReadWriteEvent.Status.SUCCESS, characteristic));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The task is taken before status is checked, so a failed read also consumes its task.
			ReadWriteTask task = taskQueue.takeCurrentTask();

			if (task == null) {
				Logger.error("readCharacteristic() failed - task does not exists");
				return;
			}

			if(status == BluetoothGatt.GATT_SUCCESS) {
				byte[] data = characteristic.getValue() == null ? null : characteristic.getValue().clone();
				// A null value ends here with no listener call.
				if(data == null)
					return;

				if (data.length == 0) {
					Logger.error("readCharacteristic() failed - empty data");
					// Empty data counts as a separate failure status, with no characteristic
					// attached.
					task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.FAILED_EMPTY_DATA, null));
				} else {
					task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.SUCCESS, characteristic));
				}
			} else {
				Logger.error("readCharacteristic() failed");
				task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.FAILED, null));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			ReadWriteTask task = taskQueue.takeCurrentTask();

			if (task == null) {
				Logger.error("onCharacteristicWrite() failed - task does not exists");
				return;
			}

			// Nobody to notify about the result
			if (task.getListener() == null) {
				return;
			}

			if (status == BluetoothGatt.GATT_SUCCESS)
				task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.SUCCESS, characteristic));
			else {
				Logger.error("onCharacteristicWrite() failed");
				task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.FAILED, characteristic));
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Other states, such as disconnecting, fall through the switch without any change.
			switch (newState) {
				case BluetoothGatt.STATE_DISCONNECTED:
					Logger.info("Bluetooth device disconnected " + device.getName() + " " + device.getAddress());

					// Clearing on disconnect keeps queued tasks from waiting for callbacks tied to
					// the lost link.
					taskQueue.clear();

					setState(BleDeviceState.DISCONNECTED);
					break;

				case BluetoothGatt.STATE_CONNECTING:
					// On a non-success status the recorded state is left unchanged.
					if (status != BluetoothGatt.GATT_SUCCESS) {
						Logger.info("connect() failed");
						return;
					}

					setState(BleDeviceState.CONNECTING);
					break;

				case BluetoothGatt.STATE_CONNECTED:
					if (status != BluetoothGatt.GATT_SUCCESS) {
						Logger.info("connect() failed");
						return;
					}

					Logger.info("Bluetooth device connected " + device.getName() + " " + device.getAddress());

					// The queue is cleared on each connection, because autoConnect may reconnect
					// after an earlier link was lost.
					taskQueue.clear();

					setState(BleDeviceState.CONNECTED);

					// If discovery cannot start, the state stays CONNECTED.
					if (!gatt.discoverServices()) {
						Logger.info("discoverServices() failed");
						return;
					}

					setState(BleDeviceState.DISCOVERING_SERVICES);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Descriptor writes from setNotify carry no listener, so they end after the task is
			// taken.
			ReadWriteTask task = taskQueue.takeCurrentTask();

			if (task == null) {
				Logger.error("writeDescriptor() failed - task does not exists");
				return;
			}

			// Nobody to notify about the result
			if (task.getListener() == null) {
				return;
			}

			if (status == BluetoothGatt.GATT_SUCCESS)
				task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.SUCCESS));
			else {
				Logger.error("writeDescriptor() failed");
				task.getListener().onEvent(new ReadWriteEvent(ReadWriteEvent.Status.FAILED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery leaves the state at DISCOVERING_SERVICES.
			if (status == BluetoothGatt.GATT_SUCCESS)
				setState(BleDeviceState.SERVICES_DISCOVERED);
			else
				Logger.info("discoverServices() failed");
		}
	};
}
