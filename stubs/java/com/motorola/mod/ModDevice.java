package com.motorola.mod;

/**
 * Stand-in for the Moto Mods SDK's ModDevice (a device SDK that no registry serves): one attached
 * mod, known by its vendor and product id.
 */
public class ModDevice {
    private final int vendorId;
    private final int productId;
    private final int hardwareVersion;
    private final int firmwareVersion;

    public ModDevice(int vendorId, int productId, int hardwareVersion, int firmwareVersion) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }
}
