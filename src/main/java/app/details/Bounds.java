/*
 * Forwards its limits to BoundingBox2 in the order minX, maxX, minY, maxY.
 */
package app.details;

import spatial.index.BoundingBox2;

/**
 * The visible area of the map in metres: x runs west to east, y north to south.
 */
public class Bounds extends BoundingBox2 {

    public Bounds(double minX, double maxX, double minY, double maxY) {
        super(minX, maxX, minY, maxY);
    }
}
