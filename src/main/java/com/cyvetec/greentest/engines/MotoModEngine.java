/*
 * Drives a snap-on sensor mod through a DeviceConnection. reset builds the connection and Probe,
 * and the requestPermission callback opens the transport. Connection messages arrive on the
 * handler, which reacts to connect and disconnect and passes raw packets through handlePacket to
 * parseCommand. Decoded readings, probe events, serial and revisions go out as local broadcasts
 * rather than being returned. reset must run before most other methods, since connection and probe
 * start null and are used without checks.
 */
package com.cyvetec.greentest.engines;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import app.engine.EngineCallback;
import app.engine.NullEngine;
import app.norrevel.DeviceConnection;
import app.norrevel.ModCommands;

import util.ByteArrayUtils;
import util.Logger;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.utils.PermissionRequester;
import com.motorola.mod.ModManager;

import broadcast.LocalBroadcaster;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MotoModEngine extends NullEngine {
	private final boolean legacyMode = false;
	/**
	 * Package-visible so EngineLimits can recognize this engine by type key; getTypeKey returns
	 * the same value.
	 */
	static String ENGINE_ID = "moto";
	private Context context;
	private DeviceConnection connection = null;
	private EngineCallback listener;
	/**
	 * Bound to the looper of the thread that creates the engine. Message codes come from the
	 * connection set up in reset; code 8 carries a packet in obj and its byte count in arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// A disconnect notice with no device left clears the cached serial, so
					// getSerial returns null until a new serial packet arrives.
					if (connection.getDevice() == null) {
						final Intent intent = new Intent("com.cyvetec.greentest.DEVICE_DISCONNECTED");
						broadcaster.sendBroadcast(intent);
						serialNumber = null;
					}
					break;
				case 6:
					break;
				case 7:
					// Once connected, status is requested and listeners learn of the connection
					// and its firmware and hardware revisions; only after that do the version and
					// ping commands go out.
					connection.getTransport().send(ModCommands.CMD_GET_STATUS);

					final Intent intent = new Intent("com.cyvetec.greentest.DEVICE_CONNECTED");
					broadcaster.sendBroadcast(intent);
					final Intent softwareIntent = new Intent("com.greentest.greentesteco.ACTION_DATA_SOFTWARE_REVISION");
					softwareIntent.putExtra("com.greentest.greentesteco.EXTRA_DATA", getFirmware());
					broadcaster.sendBroadcast(softwareIntent);
					final Intent hardwareIntent = new Intent("com.greentest.greentesteco.ACTION_DATA_HARDWARE_REVISION");
					hardwareIntent.putExtra("com.greentest.greentesteco.EXTRA_DATA", getHardwareRevision());
					broadcaster.sendBroadcast(hardwareIntent);

					initDevice();
					break;
				case 8:
					final byte[] packet = (byte[]) msg.obj;
					final int length = msg.arg1;
					handlePacket(packet, length);
					break;
				case 10:
					if (listener != null)
						listener.onComplete();
					break;
				default:
					Logger.log("Un-handle events: " + msg.what);
					break;
			}
		}
	};
	private LocalBroadcaster broadcaster;
	private String serialNumber;
	private Probe probe;

	MotoModEngine(Context context) {
		super();
		this.context = context;
		broadcaster = LocalBroadcaster.getInstance(context);
	}

	public static boolean isAvailable(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		// Only a zero result from the mod services check counts as available.
		return ModManager.isModServicesAvailable(context) == 0;
	}

	/**
	 * The grant results are not inspected; the transport is opened whenever the permission request
	 * reports back.
	 */
	private void onRequestResult(int[] grantResult) {
		connection.getTransport().open();
	}

	private void handlePacket(byte[] packet, int length) {
		// the high bit of the first byte is not part of the command number
		int command = packet[0] & ~0x80 & 0xFF;
		if (command != 4)
			Log.d("MotoMod", "Command number received: " + command);
		// The second byte holds the payload length. A packet is dropped unless the two header
		// bytes plus that length equal the received count; for example, a 2-byte payload needs a
		// length of 4.
		int commandLength = packet[1] & (byte) 0xFFFFFF;
		if (commandLength + 2 != length)
			return;

		byte[] payload = new byte[commandLength];
		System.arraycopy(packet, 2, payload, 0, commandLength);
		parseCommand(command, commandLength, payload);
	}

	private void initDevice() {
		sendInitCommands();
	}

	/**
	 * Checks each payload against the size its command expects and turns it into a broadcast;
	 * unknown commands are ignored without any log.
	 */
	private void parseCommand(int command, int commandLength, byte[] payload) {
		final ByteBuffer byteBuffer = ByteBuffer.wrap(payload);
		switch (command) {
			case 1: // answer for get version command
				// Payloads shorter than the trailer are dropped before any index is read.
				if (payload == null || payload.length != commandLength || payload.length < ModCommands.trailerLength)
					return;
				byte reserved, versionType;
				int i;
				StringBuilder deviceName = new StringBuilder();
				versionType = payload[ModCommands.versionTypeIndex];
				reserved = payload[ModCommands.reservedIndex];

				// Name bytes are taken as chars until a zero byte, stopping before the last
				// ModCommands.trailerLength bytes.
				for (i = ModCommands.nameIndex;
					 i < commandLength - ModCommands.trailerLength && payload[i] != 0; i++) {
					deviceName.append((char) payload[i]);
				}

				// The version reply is only logged; nothing is stored or broadcast.
				Log.i(
						"MDKSensor",
						"command: " + command + " size: " + commandLength + " version: "
								+ versionType + " reserved: " + reserved + " name: "
								+ deviceName.toString()
				);
				break;
			case 4:
				if (byteBuffer == null || byteBuffer.limit() != commandLength ||
						byteBuffer.limit() != 2)
					return;

				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				// Read as an unsigned little-endian short: bytes 0x10, 0x01 give 272, and 0xFF,
				// 0xFF give 65535 rather than -1.
				final int value = byteBuffer.getShort() & 0xFFFF;

				final Intent intent = new Intent("com.cyvetec.greentest.ACTION_RADIATION_MEASURED");
				intent.putExtra("com.cyvetec.greentest.EXTRA_DATA", String.valueOf(value));
				broadcaster.sendBroadcast(intent);
				break;
			case 7:
				if (byteBuffer == null || byteBuffer.limit() != commandLength ||
						byteBuffer.limit() != 4)
					return;

				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				// Masking with 0xFFFFFFFFL keeps readings above Integer.MAX_VALUE positive; bytes
				// FF FF FF FF give 4294967295.
				final long nitrates = byteBuffer.getInt() & 0xFFFFFFFFL;

				final Intent nitratesIntent = new Intent("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
				nitratesIntent.putExtra("com.cyvetec.greentest.EXTRA_DATA", String.valueOf(nitrates));
				broadcaster.sendBroadcast(nitratesIntent);
				break;
			case 8:
				if (byteBuffer == null || byteBuffer.limit() != commandLength ||
						byteBuffer.limit() != 1)
					return;

				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byte modEvent = byteBuffer.get();
				Intent probeIntent = null;
				// Event values 0 to 4 map to probe states; any other byte leaves probeIntent null,
				// so nothing is broadcast.
				switch (modEvent) {
					case 0:
						probeIntent = new Intent("com.cyvetec.greentest.ACTION_PROBE_UNCERTAIN");
						break;
					case 1:
						probeIntent = new Intent("com.cyvetec.greentest.ACTION_PROBE_OUT");
						// When the probe reports out, the device ID is also requested.
						connection.getTransport().send(ModCommands.CMD_GET_ID);

						break;
					case 2:
						probeIntent = new Intent("com.cyvetec.greentest.ACTION_PROBE_IN");
						break;
					case 3:
						probeIntent = new Intent("com.cyvetec.greentest.ACTION_PROBE_MOVING_OUT");

						break;
					case 4:
						probeIntent = new Intent("com.cyvetec.greentest.ACTION_PROBE_MOVING_IN");

						break;
				}
				if (probeIntent == null)
					return;

				broadcaster.sendBroadcast(probeIntent);
				break;
			case 10:
				// Serial replies shorter than four bytes are ignored. An accepted one becomes the
				// value getSerial returns and is broadcast as well.
				if (payload != null && payload.length == commandLength &&
						payload.length >= 4) {
					serialNumber = ByteArrayUtils.bytesToString(payload);
					final Intent serialIntent = new Intent("com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER");
					serialIntent.putExtra("com.greentest.greentesteco.EXTRA_DATA", serialNumber);
					broadcaster.sendBroadcast(serialIntent);

				}
				break;
		}
	}

	private void sendInitCommands() {
		connection.getTransport().send(ModCommands.CMD_GET_VERSION);
		connection.getTransport().send(ModCommands.CMD_PING);

	}

	@Override
	public String getDeviceName() {
		return "Sample Moto Mod";
	}

	@Override
	public Probe getProbe() {
		return this.probe;
	}

	/**
	 * Releases any earlier connection and unregisters its probe before building fresh ones, so
	 * repeated calls don't leave a second probe registered. A status request is sent at once only
	 * if a device is already attached; otherwise the connected message sends it.
	 */
	@Override
	public void reset() {
		if (connection != null) {
			connection.release();
			probe.unregister(broadcaster);
		}
		connection = new DeviceConnection(context, 1198679397, 257);
		connection.setHandler(handler);

		probe = new Probe(this);
		probe.register(broadcaster);
		if (isConnected()) {
			connection.getTransport().send(ModCommands.CMD_GET_STATUS);
		}

	}

	@Override
	public void stopNitratesMeasurement() {

	}

	@Override
	public boolean isConnected() {
		// Reflects whether the connection currently reports a device, unlike isActive, which
		// checks for a session.
		return connection.getDevice() != null;

	}

	@Override
	public void startNitratesMeasurement(long productId, long groupId) {
		// productId and groupId are not sent; only the reset command goes out.
		connection.getTransport().send(ModCommands.CMD_RESET);
	}

	@Override
	public boolean isActive() {
		return connection.getSession() != null;
	}

	@Override
	public String getTypeKey() {
		return ENGINE_ID;
	}

	@Override
	public boolean isVolumeEnabled() {
		return false;
	}

	@Override
	public int getDeviceId() {
		return 10;
	}

	@Override
	public void startRadiationMeasurement() {

	}

	/**
	 * retry selects the retry variant of the probe-in command; stop calls this with false.
	 */
	@Override
	public void moveProbeIn(boolean retry) {
		byte[] command;
		if (retry)
			command = ModCommands.CMD_PROBE_IN_RETRY;
		else
			command = ModCommands.CMD_PROBE_IN;
		connection.getTransport().send(command);
	}

	@Override
	public void checkProbeState() {
		Logger.log("Check probe state executed");
		connection.getTransport().send(ModCommands.CMD_GET_PROBE_STATE);

	}

	@Override
	public void moveProbeOut(boolean retry) {
		byte[] command;
		if (retry)
			command = ModCommands.CMD_PROBE_OUT_RETRY;
		else
			command = ModCommands.CMD_PROBE_OUT;


		connection.getTransport().send(command);
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		// Order: the probe-in command goes out first, then the probe stops listening, then
		// CMD_SET_POWER is sent.
		moveProbeIn(false);
		probe.unregister(broadcaster);
		connection.getTransport().send(ModCommands.CMD_SET_POWER);
	}

	@Override
	public String getSerial() {
		return serialNumber;
	}

	@Override
	public String getHardwareRevision() {
		// Null until the connection reports a device; the handler sends this value in the hardware
		// revision broadcast.
		return connection.getDevice() != null ?
				String.valueOf(connection.getDevice().getHardwareVersion()) : null;
	}

	@Override
	public String getFirmware() {
		return connection.getDevice() != null ?
				String.valueOf(connection.getDevice().getFirmwareVersion()) : null;
	}


	@Override
	public void setVolumeEnabled(boolean enabled) {

	}

	@Override
	public ArrayList<String> getSupportedModes() {
		ArrayList<String> modes = new ArrayList<>();
		modes.add("hw_version");
		modes.add("fw_version");
		modes.add("serial");
		modes.add("probe_move");
		return modes;
	}

	@Override
	public String getModel() {
		return getDeviceName();
	}

	@Override
	public void setListener(EngineCallback listener) {
		this.listener = listener;
	}

	@Override
	public void requestPermission(PermissionRequester req) {
		// When both permissions are already held, the request is aborted, so onRequestResult does
		// not run and the transport is not opened here.
		if (ContextCompat.checkSelfPermission(context,
				"com.motorola.mod.permission.RAW_PROTOCOL")
				== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
				"com.motorola.mod.permission.MOD_ACCESS_INFO"
		)
				== PackageManager.PERMISSION_GRANTED) {
			req.abort();

		} else {
			// Both permissions share the same explanation text; the result callback opens the
			// transport.
			req.addRequired("com.motorola.mod.permission.RAW_PROTOCOL",
					R.string.permission_request_explanation_moto);
			req.addRequired("com.motorola.mod.permission.MOD_ACCESS_INFO",
					R.string.permission_request_explanation_moto);
			req.start(this::onRequestResult);
		}
	}

	@Override
	public void prepare() {
		// Only reports a missing device; nothing is sent when one is attached.
		if (connection.getDevice() == null) {
			final Intent intent = new Intent("com.cyvetec.greentest.DEVICE_DISCONNECTED");
			broadcaster.sendBroadcast(intent);
		}
	}
}
