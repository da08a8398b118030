package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

/**
 * A chat contact as the server sends it: the game owner (user_id) and the winner, with an unread
 * count for each side.
 */
public class ContactDTO {

	/**
	 * "active", or any other value (e.g. "blocked") for a read-only chat.
	 */
	@Expose
	private String status;
	@Expose
	private String user_id;
	@Expose
	private String winner_id;
	/**
	 * Boxed, so a missing count is null.
	 */
	@Expose
	private Integer owner_unread;
	@Expose
	private Integer winner_unread;
	/**
	 * Null when the chat has no message yet.
	 */
	@Expose
	private Message lastmsg;
	/**
	 * The other person of the chat.
	 */
	@Expose
	private UserDTO contact_user_data;

	public String getStatus() {
		return status;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getWinner_id() {
		return winner_id;
	}

	public Integer getOwner_unread() {
		return owner_unread;
	}

	public Integer getWinner_unread() {
		return winner_unread;
	}

	public Message getLastmsg() {
		return lastmsg;
	}

	public UserDTO getContact_user_data() {
		return contact_user_data;
	}
}
