/*
 * A lazily created, process-wide singleton that binds and unbinds Android services through the
 * caller's Context. Binding goes through bindServiceChecked, which asks PackageUtils whether the
 * intent's target package is stopped and refuses to bind if it is. Unbinding goes straight to
 * Context.unbindService.
 */
package connection;

import packages.PackageUtils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.Collections;
import java.util.List;

@KeepForSdk
public class ConnectionTracker {

    /**
     * Volatile is required for the double-checked locking in getInstance, so a thread that reads a
     * non-null value also sees a fully constructed object.
     */
    private static volatile ConnectionTracker instance = null;
    private static final Object lock = new Object();

    private final List<String> services = Collections.emptyList();
    private final List<String> serviceNames = services;
    private final List<String> serviceKeys = serviceNames;
    private final List<String> serviceIds = serviceKeys;

    private ConnectionTracker() {
    }

    @KeepForSdk
    public static ConnectionTracker getInstance() {
        // This unlocked check lets every call after the first skip the lock.
        if (instance == null) {
            synchronized (lock) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    @KeepForSdk
    public boolean bindService(Context context,
                               Intent intent,
                               ServiceConnection serviceConnection,
                               int flags) {
        // The caller's runtime class name is passed as the target name.
        return bindServiceChecked(context, context.getClass().getName(), intent, serviceConnection, flags);
    }

    @SuppressLint("UntrackedBindService")
    @KeepForSdk
    public void unbindService(Context context,
                              ServiceConnection serviceConnection) {
        // No stopped-package check happens here; the connection goes straight to the platform.
        context.unbindService(serviceConnection);
    }

    public final boolean bindServiceChecked(Context context,
                                            String targetName,
                                            Intent intent,
                                            ServiceConnection serviceConnection,
                                            int flags) {
        ComponentName componentName = intent.getComponent();
        // An implicit intent has no component and so no package to ask about, so it skips the
        // stopped check and binds normally.
        boolean packageStopped = componentName == null ? false : PackageUtils.isPackageStopped(context, componentName.getPackageName());
        if (packageStopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            // The platform bind is never called here, so the connection gets no callbacks, and the
            // caller must treat false as not bound.
            return false;
        }
        
        return context.bindService(intent, serviceConnection, flags);
    }
}
