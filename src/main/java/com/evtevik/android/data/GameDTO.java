package com.evtevik.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A game as the server describes it. The ownership check, player map and remaining time all read
 * from this object.
 */
public class GameDTO {
	@SerializedName("_id")
	@Expose
	private String id;
	@SerializedName("owner_id")
	@Expose
	private String ownerId;
	@Expose
	private Long ts;
	@SerializedName("winner_id")
	@Expose
	private String winnerId;
	@Expose
	private Long createtime;
	/**
	 * Typed Object, so Gson stores whatever JSON type arrives: a JSON number becomes a Double, an
	 * object becomes a map. Check the runtime type before casting.
	 */
	@Expose
	private Object starttime;
	@Expose
	private Map<String, String> players;

	private Long timeleft;

	/**
	 * 
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @param id
	 *            The _id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 
	 * @return The ownerId
	 */
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * 
	 * @param ownerId
	 *            The owner_id
	 */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * 
	 * @return The ts
	 */
	public Long getTs() {
		return ts;
	}

	/**
	 * 
	 * @param ts
	 *            The ts
	 */
	public void setTs(Long ts) {
		this.ts = ts;
	}

	/**
	 * 
	 * @return The winnerId
	 */
	public String getWinnerId() {
		return winnerId;
	}

	/**
	 * 
	 * @param winnerId
	 *            The winner_id
	 */
	public void setWinnerId(String winnerId) {
		this.winnerId = winnerId;
	}

	/**
	 * 
	 * @return The createtime
	 */
	public Long getCreatetime() {
		return createtime;
	}

	/**
	 * 
	 * @param createtime
	 *            The createtime
	 */
	public void setCreatetime(Long createtime) {
		this.createtime = createtime;
	}

	/**
	 * 
	 * @return The starttime
	 */
	public Object getStarttime() {
		return starttime;
	}

	/**
	 * 
	 * @param starttime
	 *            The starttime
	 */
	public void setStarttime(Object starttime) {
		this.starttime = starttime;
	}

	/**
	 * 
	 * @return The Players
	 */
	public Map<String, String> getPlayers() {
		return players;
	}

	public void setPlayers(Map<String, String> pPlayers) {
		players = pPlayers;
	}

	public Long getTimeleft() {
		return timeleft;
	}

	public void setTimeleft(Long pTimeleft) {
		timeleft = pTimeleft;
	}

	/**
	 * The argument must not be null, or this throws NullPointerException. A null ownerId simply
	 * yields false.
	 */
	public boolean amIOwner(String pMyId) {
		return pMyId.equals(ownerId);
	}
}
