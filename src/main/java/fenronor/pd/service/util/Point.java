/*
 * A mutable latitude and longitude pair, whose getters read the same public fields.
 */
package fenronor.pd.service.util;

/**
 * A place in degrees.
 */
public class Point {
	public double Lat;
	public double Long;

	public Point(double lat, double lon) {
		Lat = lat;
		Long = lon;
	}

	public double getLat() {
		return Lat;
	}

	public double getLon() {
		return Long;
	}
}
