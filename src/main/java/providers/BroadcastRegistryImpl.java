/*
 * Serves all registered actions with one receiver. register merges the given callbacks into a
 * shared map and subscribes the receiver on LocalBroadcaster with a filter of those actions. The
 * receiver then looks up each incoming intent's action in that map. unregister detaches the
 * receiver before it clears the map.
 */
package providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import broadcast.LocalBroadcaster;

/**
 * Listens on the app's local broadcaster for the registered actions.
 */
public class BroadcastRegistryImpl implements BroadcastRegistry {

    private final Context context;
    /**
     * The register, unregister and receiver code all share this map; a later register with the
     * same action replaces the earlier callback.
     */
    private final Map<String, Callback> callbacks = new HashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action with no entry in the map is ignored rather than failing.
            Callback callback = callbacks.get(intent.getAction());
            if (callback != null) {
                callback.onReceive();
            }
        }
    };

    public BroadcastRegistryImpl(Context context) {
        this.context = context;
    }

    @Override
    public void register(Map<String, Callback> callbacks) {
        this.callbacks.putAll(callbacks);
        IntentFilter filter = new IntentFilter();
        for (String action : callbacks.keySet()) {
            filter.addAction(action);
        }
        // The filter lists only this call's actions, while the map keeps every action registered
        // so far.
        LocalBroadcaster.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public void unregister() {
        LocalBroadcaster.getInstance(context).unregisterReceiver(receiver);
        callbacks.clear();
    }
}
