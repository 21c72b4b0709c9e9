/*
 * Maps broadcast action names to callbacks that take no arguments. register adds a batch, and
 * unregister removes every registration at once.
 */
package providers;

import java.util.Map;

/**
 * Registers one callback per broadcast action, and drops them all at once.
 */
public interface BroadcastRegistry {

    interface Callback {
        void onReceive();
    }

    void register(Map<String, Callback> callbacks);

    void unregister();
}
