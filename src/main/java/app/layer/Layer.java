/*
 * Contract for a map layer: a display name, an asynchronous load that signals completion through
 * Callback2.onDone, and restore and removeFrom calls that push data to or clear it from a
 * MapController.
 */
package app.layer;

import app.details.MapController;

public interface Layer {
    interface Callback2 {
        void onDone();
    }

    String getName();
    void removeFrom(MapController ctrl);
    void load(MapController ctrl, Callback2 listener);
    void restore(MapController ctrl);

}
