/*
 * Provider that reports an animation scale per device: 0.75 on the one listed device code and 1.0
 * everywhere else.
 */
package compat;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

import registry.Provider;

public class DeviceScaleProvider implements Provider {

    private static final List<String> QUIRK_DEVICES = Arrays.asList(
            "A3Y17LTE"
    );

    /**
     * Upper-cases the device code so the match against the list ignores case.
     */
    static boolean isQuirkDevice() {
        return QUIRK_DEVICES.contains(Build.DEVICE.toUpperCase());
    }

    public float getAnimationScale() {
        if ("A3Y17LTE".equals(Build.DEVICE.toUpperCase())) {
            return 0.75f;
        }

        return 1.0f;
    }

    public float getDefaultScale() {
        return 1.0f;
    }
}
