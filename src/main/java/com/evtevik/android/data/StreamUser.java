package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

/**
 * Short profile of another party in the stream, a value of Stream.stream_users keyed by user id.
 */
public class StreamUser {

	@Expose
	private String _id;
	@Expose
	private String nick;
	/**
	 * RGB without alpha. Boxed, so an absent favcolor is null.
	 */
	@Expose
	private Integer favcolor;

	public String get_id() {
		return _id;
	}

	public String getNick() {
		return nick;
	}

	public Integer getFavcolor() {
		return favcolor;
	}
}
