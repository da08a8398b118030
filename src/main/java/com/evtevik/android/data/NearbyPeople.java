/*
 * Holds a Gson-mapped result: a list of nearby user profiles plus a Location_mode_ranges object
 * with distmin, distmid and distmax values.
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class NearbyPeople {

	@Expose
	private Location_mode_ranges location_mode_ranges;
	/**
	 * Starts as an empty list, but the setter can replace it with null, so callers should not
	 * assume it is non-null.
	 */
	@Expose
	private List<UserDTO> profiles = new ArrayList<UserDTO>();

	/**
	 * 
	 * @return The location_mode_ranges
	 */
	public Location_mode_ranges getLocation_mode_ranges() {
		return location_mode_ranges;
	}

	/**
	 * 
	 * @param location_mode_ranges
	 *            The location_mode_ranges
	 */
	public void setLocation_mode_ranges(Location_mode_ranges location_mode_ranges) {
		this.location_mode_ranges = location_mode_ranges;
	}

	/**
	 * 
	 * @return The profiles
	 */
	public List<UserDTO> getProfiles() {
		return profiles;
	}

	/**
	 * 
	 * @param profiles
	 *            The profiles
	 */
	public void setProfiles(List<UserDTO> profiles) {
		this.profiles = profiles;
	}

}
