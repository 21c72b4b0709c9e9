/*
 * A numeric interval described by its minimum and maximum bounds.
 */
package app.sensor;

public interface Range {
    double getMin();
    double getMax();
}
