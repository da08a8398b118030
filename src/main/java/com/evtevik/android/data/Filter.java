package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

/**
 * Who may join a game: the game's filter and the user's default_filter have this shape.
 */
public class Filter {

	/**
	 * "unlimited", "country", "distmax", "distmid" or "distmin".
	 */
	@Expose
	private String location_mode;
	@Expose
	private Age age;
	// Read by no caller; kept so that a filter written back whole (user update) still carries
	// them.
	@Expose
	private String friends_mode;
	@Expose
	private String ethnicities;

	public String getLocation_mode() {
		return location_mode;
	}

	public void setLocation_mode(String pLocation_mode) {
		location_mode = pLocation_mode;
	}

	public Age getAge() {
		return age;
	}
}
