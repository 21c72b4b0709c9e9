/*
 * An immutable pair of plane coordinates; toString prints them as (x, y), for example (1.5, 2.0).
 */
package spatial.index;

/**
 * A point in the quad tree's plane: x across, y down the other axis.
 */
public class GeoPoint2 {

	public final double x;
	public final double y;

	public GeoPoint2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
