/*
 * Holds one Gson-mapped page of game templates: a list of Gametpl entries, a map of UserDTO values
 * keyed by string, and a flag for whether more entries follow.
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameTemplates {

	@Expose
	private List<Gametpl> gametpls = new ArrayList<Gametpl>();
	@Expose
	private Map<String, UserDTO> gametpls_users;
	boolean stream_has_more;

	/**
	 * 
	 * @return The gametpls
	 */
	public List<Gametpl> getGametpls() {
		return gametpls;
	}

	/**
	 * 
	 * @param pGametpls
	 *            The gametpls
	 */
	public void setGametpls(List<Gametpl> pGametpls) {
		gametpls = pGametpls;
	}

	/**
	 * 
	 * @return the gametpls_users
	 */
	public Map<String, UserDTO> getGametpls_users() {
		return gametpls_users;
	}

	/**
	 * 
	 * @param pGametpls_users
	 *            The gametpls_users
	 */
	public void setGametpls_users(Map<String, UserDTO> pGametpls_users) {
		gametpls_users = pGametpls_users;
	}

	public boolean isStream_has_more() {
		return stream_has_more;
	}

	public void setStream_has_more(boolean pStream_has_more) {
		stream_has_more = pStream_has_more;
	}

}
