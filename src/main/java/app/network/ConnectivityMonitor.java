/*
 * Watches network connectivity through the CONNECTIVITY_ACTION broadcast and tells the callback
 * only when the connected state changes. onStart records the current state as a baseline and
 * registers the receiver, and onStop unregisters it. The registered flag makes repeated start or
 * stop calls harmless, and onDestroy does nothing.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityMonitor implements NetworkMonitor {
    private final Context appContext;
    private final Callback callback;

    private boolean registered;
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing with the previous value drops broadcasts that leave the state unchanged,
            // such as a move from one connected network to another.
            boolean wasConnected = connected;
            connected = isNetworkConnected(context);
            if (wasConnected != connected) {
                callback.onConnectionChanged(connected);
            }
        }
    };

    public ConnectivityMonitor(Context context, Callback callback) {
        // The application context is kept so that register and unregister always use the same
        // context and no Activity is retained.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    private boolean isNetworkConnected(Context context) {
        @SuppressWarnings("ConstantConditions")
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as disconnected.
        return info != null && info.isConnected();
    }

    private void register() {
        if (registered) return;

        // The baseline is read before registering, so the first broadcast is compared with the
        // real state; this initial reading never triggers the callback.
        connected = isNetworkConnected(appContext);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(receiver, filter);
        registered = true;
    }

    private void unregister() {
        if (!registered) return;

        appContext.unregisterReceiver(receiver);
        registered = false;
    }

    @Override
    public void onStart() {
        register();
    }

    @Override
    public void onStop() {
        unregister();
    }

    @Override
    public void onDestroy() {
        // no-op
    }
}
