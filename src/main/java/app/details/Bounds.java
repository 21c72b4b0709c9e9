package app.details;

/**
 * The visible area of the map in metres: x runs west to east, y north to south.
 */
public class Bounds {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
}
