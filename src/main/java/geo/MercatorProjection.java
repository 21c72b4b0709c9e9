/*
 * Converts longitude and latitude to x and y in the range 0 to 1 with spherical Mercator, and the
 * inverse methods map x and y back.
 */
package geo;

public class MercatorProjection
extends Projection {

	@Override
	public double getMinLongitude() {
		return -180;
	}

	@Override
	public double getMinLatitude() {
		return -85.05112877980659;
	}

	@Override
	public double getMaxLongitude() {
		return 180;
	}

	@Override
	public double getMaxLatitude() {
		return 85.05112877980659;
	}

	/**
	 * Linear mapping: -180 gives 0, 0 gives 0.5 and 180 gives 1.
	 */
	@Override
	public double lonToX(double lon) {
		return (lon - getMinLongitude()) / (getMaxLongitude() - getMinLongitude());
	}

	/**
	 * Latitude 0 gives 0.5, and y shrinks as latitude rises; at latitude 90 the log becomes
	 * infinite and the result is negative infinity.
	 */
	@Override
	public double latToY(double lat) {
		// spherical mercator, mapped to the range [0, 1]
		double y = Math.sin(lat * Math.PI / 180D);
		return 0.5 - Math.log((1 + y) / (1 - y)) / (4D * Math.PI);
	}

	@Override
	public double yToLat(double y) {
		// inverse of latToY
		double a = (y - 0.5) * 2D * Math.PI;
		return 90D - (360D * Math.atan(Math.exp(a)))/Math.PI;
	}

	@Override
	public double xToLon(double x) {
		return getMinLongitude() + (getMaxLongitude() - getMinLongitude()) * x;
	}
}
