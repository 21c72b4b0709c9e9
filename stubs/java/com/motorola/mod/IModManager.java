package com.motorola.mod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the Moto Mods SDK's IModManager, the mod service's binder interface. Only local
 * binders are handled: the stand-in mod (StandInMod) is one.
 */
public interface IModManager extends IInterface {
    String DESCRIPTOR = "com.motorola.mod.IModManager";

    List<ModDevice> getModList(boolean includeHidden) throws RemoteException;

    ModRawChannel openRawDevice(ModDevice device) throws RemoteException;

    abstract class Stub extends Binder implements IModManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IModManager asInterface(IBinder binder) {
            // Generated AIDL stubs wrap remote binders in a proxy; here a remote binder gives
            // null.
            return binder == null ? null : (IModManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
