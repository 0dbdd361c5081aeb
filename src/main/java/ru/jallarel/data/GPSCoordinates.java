/*
 * Immutable latitude and longitude pair, stored as given without range checks.
 */
package ru.jallarel.data;

public class GPSCoordinates {

	public final double latitude;
	public final double longitude;
	
	public GPSCoordinates(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
