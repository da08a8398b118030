package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

/**
 * One entry of a favourites or winks list. The profile of that user is a top-level member of
 * the same response, keyed by user_id.
 */
public class Fav {

	@Expose
	private String user_id;

	public String getUser_id() {
		return user_id;
	}
}
