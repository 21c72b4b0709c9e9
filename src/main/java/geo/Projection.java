/*
 * Subclasses fix the bounds and both directions of the mapping, with xToLon and yToLat undoing
 * lonToX and latToY.
 */
package geo;

/**
 * Maps longitude and latitude to x and y within the projection's bounds, and back.
 */
public abstract class Projection {

	public abstract double getMinLongitude();

	public abstract double getMinLatitude();

	public abstract double getMaxLongitude();

	public abstract double getMaxLatitude();

	public abstract double lonToX(double lon);

	public abstract double latToY(double lat);

	public abstract double yToLat(double y);

	public abstract double xToLon(double x);
}
