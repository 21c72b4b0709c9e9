/*
 * Decides whether camera capture may proceed by looking up FeatureFlags through ServiceLocator and
 * asking it about CaptureConfig.OPTION_ROTATION. When no FeatureFlags instance is found, capture
 * is allowed.
 */
package app.camera;

import android.graphics.ImageFormat;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.CaptureConfig;

import app.locator.FeatureFlags;
import app.locator.ServiceLocator;

public class CaptureGate {


    public boolean isAvailable() {
        FeatureFlags featureFlags = ServiceLocator.find(FeatureFlags.class);
        // A null lookup counts as available, so this returns false only when a FeatureFlags
        // instance exists and reports the option unsupported.
        return featureFlags != null ? featureFlags.isSupported(CaptureConfig.OPTION_ROTATION) : true;
    }



    /**
     * Returns true only if the isAvailable rule passes and the frame is JPEG.
     */
    public boolean isJpegAllowed(@NonNull ImageProxy imageProxy) {
        FeatureFlags featureFlags = ServiceLocator.find(FeatureFlags.class);
        boolean allowed =
                featureFlags == null || featureFlags.isSupported(CaptureConfig.OPTION_ROTATION);
        // Same flag rule as isAvailable, and the proxy's getFormat() must also equal ImageFormat.JPEG.
        return allowed && imageProxy.getFormat() == ImageFormat.JPEG;
    }

}
