package com.evtevik.android.customs;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse geocoder used when the platform Geocoder finds nothing. The app has no
 * geocoding service of its own to ask, and a place can't be named from the coordinates alone.
 * So this finds no address. The caller then sends the bare coordinates, and the user's city and
 * country stay as they were.
 */
public class MyGeocoder {

	/**
	 * @return at most maxResults addresses for the point; with no service to ask, always empty
	 */
	public static List<Address> getFromLocation(double pLatitude, double pLongitude, int pMaxResults) {
		return new ArrayList<Address>();
	}
}
