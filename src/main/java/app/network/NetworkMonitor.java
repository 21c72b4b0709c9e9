/*
 * A lifecycle-driven monitor whose nested Callback receives connectivity changes as one boolean.
 */
package app.network;

public interface NetworkMonitor extends Lifecycle {
    interface Callback {
        void onConnectionChanged(boolean connected);
    }
}
