/*
 * isEnabled tests the build's brand and model without regard to case. isSupported reports every
 * capture option as supported except the rotation option.
 */
package app.locator;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;

import registry.Provider;

/**
 * Registered on devices whose camera ignores the capture rotation option (HUAWEI SNE-LX1,
 * HONOR STK-LX1), where the rotation has to come from the JPEG itself.
 */
public class FeatureFlags implements Provider {

    static boolean isEnabled() {
        // Brand and model must both match; one alone does not enable it.
        return ("HUAWEI".equalsIgnoreCase(Build.BRAND) && "SNE-LX1".equalsIgnoreCase(Build.MODEL))
                || ("HONOR".equalsIgnoreCase(Build.BRAND) && "STK-LX1".equalsIgnoreCase(Build.MODEL));
    }

    public boolean isSupported(@NonNull Config.Option<?> option) {
        return option != CaptureConfig.OPTION_ROTATION;
    }
}
