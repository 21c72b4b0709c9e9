/*
 * A NetworkMonitor that ignores every lifecycle call and never reports; the factory returns it
 * when network-state permission is missing.
 */
package app.network;

class NoOpMonitor implements NetworkMonitor {
    @Override
    public void onStart() {
        // no-op
    }

    @Override
    public void onStop() {
        // no-op
    }

    @Override
    public void onDestroy() {
        // no-op
    }
}
