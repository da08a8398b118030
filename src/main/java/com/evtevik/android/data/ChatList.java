package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a msg get reply, newest first. Attachments of the same reply are top-level
 * members, read by the caller.
 */
public class ChatList {

	@Expose
	private List<Message> msgs = new ArrayList<Message>();

	/**
	 * Never null: a reply without msgs gives an empty list.
	 */
	public List<Message> getMsgs() {
		if (msgs == null) {
			msgs = new ArrayList<Message>();
		}
		return msgs;
	}
}
