package com.evtevik.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites paired with the users they refer to. Both lists start empty, but the setters may replace
 * them with null.
 */
public class Invites {
	private List<Invite> invite = new ArrayList<Invite>();
	private List<UserDTO> users = new ArrayList<UserDTO>();

	/**
	 * 
	 * @return The invite
	 */
	public List<Invite> getInvite() {
		return invite;
	}

	/**
	 * 
	 * @param invite
	 *            The invite
	 */
	public void setInvite(List<Invite> invite) {
		this.invite = invite;
	}

	/**
	 * 
	 * @return The users
	 */
	public List<UserDTO> getUsers() {
		return users;
	}

	/**
	 * 
	 * @param pUsers
	 *            The users
	 */
	public void setUsers(List<UserDTO> pUsers) {
		users = pUsers;
	}

}
