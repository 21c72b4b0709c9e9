/*
 * Callbacks and queries answered by a sensor meter: connection and run state, readings within a
 * Range, scaling, and degree checks. adjust is deprecated.
 */
package app.sensor;

public interface MeterListener {
    boolean isConnected();
    boolean isRunning();
    boolean accepts(int viewId, int scrollY);
    void onReading(Range range, Double status, Long readAt);
    void onStart(Range range);
    void onStop(Range range);
    double scale(double value);
    @Deprecated
    int adjust(int viewId);
    boolean isInRange(double degrees);
}
