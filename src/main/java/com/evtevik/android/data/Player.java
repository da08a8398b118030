/*
 * Represents a game player by id, state and favourite color, plus profile fields such as nick,
 * birth, city and tags. The constructor sets only favcolor, _id and state. Most profile fields
 * have getters but no setters in this class.
 */
package com.evtevik.android.data;

import java.util.List;

public class Player {

	/**
	 * updateState accepts any string, so state is not limited to these two values.
	 */
	public final static String STATE_ELIMINATED = "eliminated";
	public final static String STATE_ACTIVE = "active";

	private String nick;
	private String state;
	private String _id;

	public Player() {
	}

	public Player(int pFavcolor, String p_id, String pState) {
		super();
		favcolor = pFavcolor;
		_id = p_id;
		state = pState;
	}

	private int favcolor;

	public int getFavColor() {
		return favcolor;
	}

	private long birth;
	private String about;
	private String city;
	private String countryCode;
	private String work;
	private String ethnicity;
	List<String> tags;
	private String gender;
	private String status;

	public String getNick() {
		return nick;
	}

	public long getBirth() {
		return birth;
	}

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		// Returns "??" in place of a null countryCode, so this getter never returns null.
		return countryCode == null ? "??" : countryCode;
	}

	public String getAbout() {
		return about;
	}

	public void updateState(String newState) {
		state = newState;
	}

	public String getState() {
		return state;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> pTags) {
		tags = pTags;
	}
}
