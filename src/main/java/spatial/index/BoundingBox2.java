/*
 * Axis-aligned rectangle with its center computed once at construction. contains and containsBox
 * count edges as inside, but overlaps uses strict comparisons.
 */
package spatial.index;

public class BoundingBox2 {

	public final double minX;
	public final double maxX;
	public final double minY;
	public final double maxY;

	public final double centerX;
	public final double centerY;

	/**
	 * Arguments come as minX, maxX, minY, maxY, not paired by corner; for x from 2 to 6 the stored
	 * centerX is 4.
	 */
	public BoundingBox2(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.centerX = (maxX + minX) / 2;
		this.centerY = (maxY + minY) / 2;
	}

	public boolean contains(double x, double y) {
		return (x >= minX && x <= maxX) && (y >= minY && y <= maxY);
	}

	public boolean containsBox(BoundingBox2 other) {
		return other.minX >= minX &&
				other.maxX <= maxX &&
				other.minY >= minY &&
				other.maxY <= maxY;
	}

	public boolean containsPoint(GeoPoint2 point) {
		return contains(point.x, point.y);
	}

	public GeoPoint2 center() {
		return new GeoPoint2(centerX, centerY);
	}

	public double maxSide() {
		return Math.max(maxX - minX, maxY - minY);
	}

	/**
	 * For x ranges 0 to 1 and 1 to 2, the boxes only touch: 1 < 1 fails, so they do not overlap.
	 */
	public boolean overlaps(double thatMinX, double thatMaxX, double thatMinY, double thatMaxY) {
		return // Standard intersection test for axis aligned boxes
				(minX < thatMaxX) &&
						(thatMinX < maxX) &&
						(minY < thatMaxY) &&
						(thatMinY < maxY);
	}

	public boolean overlaps(BoundingBox2 other) {
		return overlaps(other.minX, other.maxX, other.minY, other.maxY);
	}
}
