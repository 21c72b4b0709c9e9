package com.cyvetec.greentest.engines;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cyvetec.greentest.GreentestApplication;

import app.engine.Engine;

public class EngineLimits {
	@SuppressLint("NewApi")
	public static int getMaxReading() {
		Engine engine = EngineManager.getInstance().getActive();
		boolean isMotoMod = engine.getVersion().equals(MotoModEngine.ENGINE_ID);
		int max = 63;
		if (isMotoMod) {
			return 63;
		}
		if (!engine.getVersion().equals(DemoEngine.typeKey)) {
			String serial = engine.getSerial();
			int mode = engine.getMode();
			max = mode != -1 && !TextUtils.isEmpty(serial)
					? GreentestApplication.storage.getDeviceFlags(mode, serial) : 0;
		}

		return max;
	}
}
