// Stand-in for the Baidu location SDK's BDLocation: one location fix (coordinates, city, street, direction).
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String city;
	private final String cityCode;
	private final String street;
	private final float direction;

	BDLocation(double latitude, double longitude, String city, String cityCode, String street, float direction) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.cityCode = cityCode;
		this.street = street;
		this.direction = direction;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getStreet() {
		return street;
	}

	public float getDerect() {
		return direction;
	}
}
