package com.motorola.mod;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the Moto Mods SDK's ModManager (a device SDK that no registry serves): the
 * client side of the mod service. The service is there when the system knows its component.
 */
public class ModManager {
    public static final ComponentName MOD_SERVICE =
            new ComponentName("com.motorola.modservice", "com.motorola.modservice.ModManagerService");

    private final IModManager service;

    public ModManager(Context context, IModManager service) {
        this.service = service;
    }

    /**
     * 0 when the mod service is installed, 1 when it is not.
     */
    public static int isModServicesAvailable(Context context) {
        try {
            context.getPackageManager().getServiceInfo(MOD_SERVICE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public List<ModDevice> getModList(boolean includeHidden) throws RemoteException {
        return service.getModList(includeHidden);
    }

    public ModRawChannel openRawDevice(ModDevice device) throws RemoteException {
        return service.openRawDevice(device);
    }
}
