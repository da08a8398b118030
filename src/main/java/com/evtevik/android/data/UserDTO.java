package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A user profile, the own one (held by User) and those of others. The own one is saved whole as
 * JSON in the preferences and sent whole by user update, so the JSON keys are the field names.
 */
public class UserDTO {

	@Expose
	private String _id;
	@Expose
	private String nick;
	/**
	 * Birth date in epoch milliseconds.
	 */
	@Expose
	private long birth;
	/**
	 * User.MALE or User.FEMALE.
	 */
	@Expose
	private String gender;
	/**
	 * "init" until the profile is first saved, then "active". A UserDTO made from a Player holds
	 * the player's state ("active", "eliminated", ...).
	 */
	@Expose
	private String status;
	/**
	 * RGB without alpha; callers add it.
	 */
	@Expose
	private int favcolor;
	@Expose
	private List<String> tags;
	@Expose
	private String about;
	@Expose
	private String city;
	/**
	 * Country name.
	 */
	@Expose
	private String country;
	/**
	 * When the location was last set, epoch milliseconds.
	 */
	@Expose
	private long locts;
	/**
	 * Boxed, so an unknown last-seen time is null.
	 */
	@Expose
	private Long lastseents;
	/**
	 * Attachment ids of the avatar and of its colour mask.
	 */
	@Expose
	private String avatar;
	@Expose
	private String mask;
	@Expose
	private int games_o_limit;
	@Expose
	private int games_p_limit;
	@Expose
	private int games_o_cnt;
	@Expose
	private int games_p_cnt;
	/**
	 * Ids of the games this user hosts (o) and plays (p).
	 */
	@Expose
	private List<String> games_o = new ArrayList<String>();
	@Expose
	private List<String> games_p = new ArrayList<String>();
	@Expose
	private List<Gametpl> gametpls = new ArrayList<Gametpl>();
	/**
	 * Whole hours from UTC.
	 */
	@Expose
	private int timezone;
	@Expose
	private Filter default_filter;
	@Expose
	private boolean homo;
	/**
	 * Client copies of the instance credentials; User reads these two keys from the saved JSON.
	 */
	@Expose
	private String instanceId;
	@Expose
	private String instanceKey;

	public UserDTO() {
	}

	/**
	 * A player of a game seen as a user; the player's state becomes the status.
	 */
	public UserDTO(Player p) {
		_id = p.getId();
		status = p.getState();
		favcolor = p.getFavColor();
		nick = p.getNick();
		birth = p.getBirth();
		city = p.getCity();
		about = p.getAbout();
		tags = p.getTags();
	}

	public String get_id() {
		return _id;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String pNick) {
		nick = pNick;
	}

	public long getBirth() {
		return birth;
	}

	/**
	 * A null birth keeps the current one.
	 */
	public void setBirth(Long pBirth) {
		if (pBirth != null) {
			birth = pBirth;
		}
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String pGender) {
		gender = pGender;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String pStatus) {
		status = pStatus;
	}

	public int getFavcolor() {
		return favcolor;
	}

	public void setFavcolor(int pFavcolor) {
		favcolor = pFavcolor;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> pTags) {
		tags = pTags;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String pAbout) {
		about = pAbout;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String pCity) {
		city = pCity;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String pCountry) {
		country = pCountry;
	}

	public void setLocts(long pLocts) {
		locts = pLocts;
	}

	public Long getLastseents() {
		return lastseents;
	}

	public void setLastseents(long pLastseents) {
		lastseents = pLastseents;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String pAvatar) {
		avatar = pAvatar;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String pMask) {
		mask = pMask;
	}

	public int getGames_o_limit() {
		return games_o_limit;
	}

	public void setGames_o_limit(int pGames_o_limit) {
		games_o_limit = pGames_o_limit;
	}

	public int getGames_p_limit() {
		return games_p_limit;
	}

	public void setGames_p_limit(int pGames_p_limit) {
		games_p_limit = pGames_p_limit;
	}

	public int getGames_o_cnt() {
		return games_o_cnt;
	}

	public int getGames_p_cnt() {
		return games_p_cnt;
	}

	/**
	 * Never null, and editable in place.
	 */
	public List<String> getGamesO() {
		if (games_o == null) {
			games_o = new ArrayList<String>();
		}
		return games_o;
	}

	public List<String> getGamesP() {
		if (games_p == null) {
			games_p = new ArrayList<String>();
		}
		return games_p;
	}

	/**
	 * Never null, and editable in place: added and removed templates change this list.
	 */
	public List<Gametpl> getGametpls() {
		if (gametpls == null) {
			gametpls = new ArrayList<Gametpl>();
		}
		return gametpls;
	}

	public int getTimezone() {
		return timezone;
	}

	public void setTimezone(int pTimezone) {
		timezone = pTimezone;
	}

	public Filter getDefault_filter() {
		return default_filter;
	}

	public boolean isHomo() {
		return homo;
	}

	public void setHomo(boolean pHomo) {
		homo = pHomo;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String pInstanceId) {
		instanceId = pInstanceId;
	}

	public String getInstanceKey() {
		return instanceKey;
	}

	public void setInstanceKey(String pInstanceKey) {
		instanceKey = pInstanceKey;
	}
}
