/*
 * Callback pair reporting power and visibility changes, each as a single boolean.
 */
package app.engine;

public interface ToggleListener {
    void onPowerChanged(boolean on);
    void onVisibilityChanged(boolean visible);
}
