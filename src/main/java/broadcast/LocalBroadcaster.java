/*
 * Wraps the app-wide LocalBroadcastManager so that receivers can be registered and intents sent
 * within the process. Each getInstance call makes a new thin wrapper, but all wrappers reach the
 * same manager. A receiver registered through one instance therefore hears intents sent through
 * any other.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcasts. Every instance goes to the one LocalBroadcastManager of the
 * application, so all senders and receivers share a single bus.
 */
public class LocalBroadcaster {

    private final LocalBroadcastManager manager;

    private LocalBroadcaster(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static LocalBroadcaster getInstance(Context context) {
        return new LocalBroadcaster(LocalBroadcastManager.getInstance(context));
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /**
     * register, unregister and send are short aliases that end in the same manager calls as their
     * long-named twins.
     */
    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void unregister(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        // Returns true when at least one registered filter matched. The receivers themselves run
        // later on the main thread, not inside this call.
        return manager.sendBroadcast(intent);
    }

    public boolean send(Intent intent) {
        return sendBroadcast(intent);
    }
}
