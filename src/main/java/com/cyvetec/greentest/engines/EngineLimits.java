/*
 * Picks the highest allowed reading for the active engine: a fixed 63 for this mod engine and the
 * demo engine, otherwise the stored flags for the device's id and serial, or 0 when either is
 * missing.
 */
package com.cyvetec.greentest.engines;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cyvetec.greentest.GreentestApplication;

import app.engine.Engine;

public class EngineLimits {
	@SuppressLint("NewApi")
	public static int getMaxReading() {
		Engine engine = EngineManager.getInstance().getActive();
		boolean isMotoMod = engine.getTypeKey().equals(MotoModEngine.ENGINE_ID);
		int max = 63;
		if (isMotoMod) {
			return 63;
		}
		if (!engine.getTypeKey().equals(DemoEngine.typeKey)) {
			String serial = engine.getSerial();
			int deviceId = engine.getDeviceId();
			max = deviceId != -1 && !TextUtils.isEmpty(serial)
					? GreentestApplication.storage.getDeviceFlags(deviceId, serial) : 0;
		}

		return max;
	}
}
