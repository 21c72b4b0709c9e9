/*
 * Returns a live ConnectivityMonitor when the app holds ACCESS_NETWORK_STATE, and a NoOpMonitor
 * otherwise, so callers use the same interface either way.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Selects a {@link NetworkMonitor} based on runtime permission.
 */
public class NetworkMonitorFactory {
    public NetworkMonitor create(Context context, NetworkMonitor.Callback callback) {
        boolean hasPermission = context.checkCallingOrSelfPermission(
                android.Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            return new ConnectivityMonitor(context, callback);
        }

        // Without the permission the callback is never called.
        return new NoOpMonitor();
    }
}
