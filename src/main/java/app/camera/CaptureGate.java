package app.camera;

import android.graphics.ImageFormat;

import androidx.annotation.NonNull;
import androidx.camera.core.impl.g_2;
import androidx.camera.core.u_2;

import app.locator.FeatureFlags;
import app.locator.ServiceLocator;

public class CaptureGate {


    public boolean isAvailable() {
        FeatureFlags featureFlags = ServiceLocator.find(FeatureFlags.class);
        // With no FeatureFlags registered, capture counts as available. Only a registered flags
        // object can turn it off.
        return featureFlags != null ? featureFlags.isSupported(g_2.g) : true;
    }



    public boolean isJpegAllowed(@NonNull u_2 imageProxy) {
        FeatureFlags featureFlags = ServiceLocator.find(FeatureFlags.class);
        boolean allowed =
                featureFlags == null || featureFlags.isSupported(g_2.g);
        // Same flag rule as isAvailable, and the proxy's f0() must also equal ImageFormat.JPEG.
        return allowed && imageProxy.f0() == ImageFormat.JPEG;
    }

}
