/*
 * Holds one Gson-mapped page of stream events: Stream_element entries, a StreamUser map keyed by
 * string, and a flag for whether more events follow. MODEL_NAME holds the model name "stream".
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Stream {
	public static final String MODEL_NAME = "stream";

	@Expose
	private List<Stream_element> stream = new ArrayList<Stream_element>();
	@Expose
	private Map<String, StreamUser> stream_users;
	boolean stream_has_more;

	/**
	 * 
	 * @return The stream
	 */
	public List<Stream_element> getStream() {
		return stream;
	}

	/**
	 * 
	 * @param stream
	 *            The stream
	 */
	public void setStream(List<Stream_element> stream) {
		this.stream = stream;
	}

	/**
	 * 
	 * @return the stream_users
	 */
	public Map<String, StreamUser> getStream_users() {
		return stream_users;
	}

	/**
	 * 
	 * @param stream_users
	 *            The stream_users
	 */
	public void setStream_users(Map<String, StreamUser> stream_users) {
		this.stream_users = stream_users;
	}
	
	public boolean isStream_has_more() {
		return stream_has_more;
	}

	public void setStream_has_more(boolean pStream_has_more) {
		stream_has_more = pStream_has_more;
	}


}
