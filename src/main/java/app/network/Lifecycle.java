/*
 * Start, stop and destroy hooks that NetworkMonitor implementations follow.
 */
package app.network;

public interface Lifecycle {
    void onStart();

    void onStop();

    void onDestroy();
}
