/*
 * Represents a chat message built either locally or from a server JsonObject, and tracks through
 * isMine whether the current user sent it. The JsonObject constructor reads id, ts, from, to, text
 * and att_id with ApiUtils.Json helpers and keeps the raw object for getJsonObject.
 */
package com.evtevik.android.data;

import com.evtevik.android.utils.ApiUtils;
import com.google.gson.JsonObject;

import java.util.Date;

public class Message {

	public final static String ACTION_ADD = "add";

	public final static String MODEL_NAME = "msg";

	private String from;
	/**
	 * Defaults to true. Only the friend-aware constructor, setMine and the text-plus-timestamp
	 * constructor change it.
	 */
	private boolean isMine = true;
	private String to;
	private String text;
	private String att_id;
	private String att_url;
	private long ts;
	private String _id;
	private boolean isTemp = false;
	JsonObject mJsonObject;

	public Message(String pText) {
		ts = (new Date()).getTime();
		text = pText;
		isMine = true;
	}

	public Message(JsonObject msg, String friendId) {
		this(msg);
		// A message counts as mine whenever from differs from friendId. friendId must be non-null
		// or equals throws.
		isMine = !friendId.equals(from);
	}

	public Message(JsonObject msg) {
		mJsonObject = msg;
		_id = ApiUtils.Json.getId(msg);
		ts = ApiUtils.Json.getLong(msg, "ts");
		from = ApiUtils.Json.getString(msg, "from");
		to = ApiUtils.Json.getString(msg, "to");
		text = ApiUtils.Json.getString(msg, "text");
		att_id = ApiUtils.Json.getString(msg, "att_id");
	}

	/**
	 * The only local constructor that marks the message as not mine.
	 */
	public Message(String pText, long pTs) {
		ts = pTs;
		text = pText;
		isMine = false;
	}

	public void setTs(long pTs) {
		ts = pTs;
	}

	public long getTs() {
		return ts;
	}

	/**
	 * The flag picks the field. For example, ("a1", true) stores att_id "a1" with null text, and
	 * ("a1", false) makes a text message "a1".
	 */
	public Message(String pAttId, boolean isAttachment) {
		ts = (new Date()).getTime();
		isMine = true;
		if (isAttachment)
			att_id = pAttId;
		else
			text = pAttId;
	}

	public boolean isMine() {
		return isMine;
	}

	/**
	 * If from is still null, the equals check is false and the message becomes mine.
	 */
	public void setMine(String friendId) {
		isMine = !friendId.equals(from);
	}

	public String getAttId() {
		return att_id;
	}

	public void setAtt_id(String pAtt_id) {
		att_id = pAtt_id;
	}

	@Override
	public String toString() {
		// Returns null for attachment-only messages, since text is never set for them.
		return text;
	}

	public boolean isTemp() {
		return isTemp;
	}

	public void setTemp(boolean pIsTemp) {
		isTemp = pIsTemp;
	}

	public void setFrom(String pFrom) {
		from = pFrom;
	}

	public String getAtt_url() {
		return att_url;
	}

	public void setAtt_url(String pAtt_url) {
		att_url = pAtt_url;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String p_id) {
		_id = p_id;
	}

	public JsonObject getJsonObject() {
		return mJsonObject;
	}
}
