/*
 * The availability check has no conditions and returns true on every device.
 */
package app.locator;

import registry.Provider;

/**
 * Stands for the device the app runs on, which is always there to be looked up.
 */
public class DeviceProvider implements Provider {

    static boolean isAvailable() {
        return true;
    }
}
