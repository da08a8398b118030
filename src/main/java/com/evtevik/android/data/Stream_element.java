package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

/**
 * One feed event. Which fields carry values depends on eventtype, so any field may be null.
 */
public class Stream_element {

	/**
	 * These values must match the server's strings exactly. EVENT_TYPE_GAME_WON begins with
	 * "game_close", so a prefix check for EVENT_TYPE_GAME_CLOSE also matches it; compare with
	 * equals.
	 */
	public static final String EVENT_GAME_PLAY = "game_play";
	public static final String EVENT_TYPE_GAME_RESIGN = "game_resign";
	public static final String EVENT_TYPE_GAME_REMINDER = "game_reminder";
	public static final String EVENT_TYPE_GAME_TIMEOUT = "game_timeout";
	public static final String EVENT_TYPE_GAME_CLOSE = "game_close";
	public static final String EVENT_TYPE_GAME_WON = "game_close_won";
	public static final String EVENT_TYPE_GAME_NEW = "game_new";
	public static final String EVENT_TYPE_GAME_START = "game_start";
	public static final String EVENT_TYPE_GAME_FAVINVITE = "game_favinvite";
	public static final String EVENT_TYPE_GAME_AUTOINVITE = "game_autoinvite";
	public static final String EVENT_TYPE_TASK_TIMEOUT = "task_timeout";
	public static final String EVENT_TYPE_TASK_ELIMINATE = "task_eliminate";
	public static final String EVENT_TYPE_TASK_REMINDER = "task_reminder";
	public static final String EVENT_TYPE_PROFILE_AUTOMATCH = "profile_automatch";
	public static final String EVENT_TYPE_TASK_RATE_ANSWER = "task_rate_answer";
	public static final String EVENT_TYPE_ADD_ANSWER = "task_add_answer";
	public static final String EVENT_TYPE_ADD_ANSWER_CLOSE = "task_add_answer_close";
	public static final String EVENT_TYPE_NEW_TASK = "task_add";
	public static final String EVENT_TYPE_WINK_ADD = "wink_add";
	public static final String EVENT_TYPE_CHAT_MESSAGE = "msg_add";
	public static final String EVENT_TYPE_FAV_ADD = "fav_add";
	public static final String EVENT_TYPE_INVITE_ADD = "invite_add";

	private String att_id;

	/**
	 * 
	 * @return the attId
	 */
	public String getAtt_id() {
		return att_id;
	}

	/**
	 * 
	 * @param pAtt_id
	 *            the att_id to set
	 */
	public void setAtt_id(String pAtt_id) {
		att_id = pAtt_id;
	}

	@Expose
	private String modelName;
	@Expose
	private String eventtype;
	private String user_id;
	private String from_id;
	private String contact_id;
	@Expose
	private String nick;
	@Expose
	private String _id;
	private String yesno;
	private String question;
	private String comment;
	/**
	 * Boxed, so an absent ts is null. Unboxing it without a check throws NullPointerException.
	 */
	@Expose
	private Long ts;
	private String msg_id;
	private String task_status;
	private String msg_text;
	@Expose
	private Map<String, String> players;
	/**
	 * A list despite the singular name. It may be null or empty.
	 */
	@Expose
	private List<String> player_id;
	@Expose
	private String owner_id;
	@Expose
	private String tasktype;
	/**
	 * Long here, while GameDTO types starttime as Object. Values copied between the two need a
	 * conversion.
	 */
	@Expose
	private Long starttime;
	/**
	 * Integer here, while Gametpl.duration is a Long. Converting between them needs care.
	 */
	@Expose
	private Integer duration;
	@Expose
	private String game_id;
	
	@Expose
	private String tpl_id;


	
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
	
	
	@Expose
	private String task_prev;

	/**
	 * 
	 * @return the question
	 */
	public String getQuestion() {
		return question;
	}

	/**
	 * 
	 * @param pQuestion
	 *            the question to set
	 */
	public void setQuestion(String pQuestion) {
		question = pQuestion;
	}

	/**
	 * 
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * 
	 * @param pComment
	 *            the comment to set
	 */
	public void setComment(String pComment) {
		comment = pComment;
	}

	/**
	 * 
	 * @return the yesno
	 */
	public String getYesno() {
		return yesno;
	}

	/**
	 * 
	 * @param pYesno
	 *            the yesno to set
	 */
	public void setYesno(String pYesno) {
		yesno = pYesno;
	}

	/**
	 * @return The tasktype
	 */
	public String getTasktype() {
		return tasktype;
	}

	/**
	 * 
	 * @param tasktype
	 *            The tasktype
	 */
	public void setTasktype(String tasktype) {
		this.tasktype = tasktype;
	}

	/**
	 * 
	 * @return The duration
	 */
	public Integer getDuration() {
		return duration;
	}

	/**
	 * 
	 * @param duration
	 *            The duration
	 */
	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	/**
	 * 
	 * @return The starttime
	 */
	public Long getStarttime() {
		return starttime;
	}

	/**
	 * 
	 * @param starttime
	 *            The starttime
	 */
	public void setStarttime(Long starttime) {
		this.starttime = starttime;
	}

	/**
	 * 
	 * @return The task_prev
	 */
	public String getTask_prev() {
		return task_prev;
	}

	/**
	 * 
	 * @param task_prev
	 *            The task_prev
	 */
	public void setTask_prev(String task_prev) {
		this.task_prev = task_prev;
	}

	/**
	 * 
	 * @return The owner_id
	 */
	public String getOwner_id() {
		return owner_id;
	}

	/**
	 * 
	 * @param owner_id
	 *            The owner_id
	 */
	public void setOwner_id(String owner_id) {
		this.owner_id = owner_id;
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
	 * @return The gameId
	 */
	public String getGame_id() {
		return game_id;
	}

	/**
	 * 
	 * @param game_id
	 *            The game_id
	 */
	public void setGame_id(String game_id) {
		this.game_id = game_id;
	}

	/**
	 * 
	 * @return The playerId
	 */
	public List<String> getPlayer_id() {
		return player_id;
	}

	/**
	 * 
	 * @param player_id
	 *            The player_id
	 */
	public void setPlayer_id(List<String> player_id) {
		this.player_id = player_id;
	}

	/**
	 * 
	 * @return The eventtype
	 */
	public String getEventtype() {
		return eventtype;
	}

	/**
	 * 
	 * @param eventtype
	 *            The eventtype
	 */
	public void setEventtype(String eventtype) {
		this.eventtype = eventtype;
	}

	/**
	 * 
	 * @return The _id
	 */
	public String get_id() {
		return _id;
	}

	/**
	 * 
	 * @param _id
	 *            The _id
	 */
	public void set_id(String _id) {
		this._id = _id;
	}

	/**
	 * 
	 * @return The modelName
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * 
	 * @param modelName
	 *            The modelName
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * 
	 * @return The from_id
	 */
	public String getFrom_id() {
		return from_id;
	}

	/**
	 * 
	 * @param from_id
	 *            The from_id
	 */
	public void setFrom_id(String from_id) {
		this.from_id = from_id;
	}

	/**
	 * 
	 * @return The msg_prev
	 */
	public String getMsg_prev() {
		// Backed by the msg_text field, so the JSON key msg_text fills this, not msg_prev.
		return msg_text;
	}

	/**
	 * 
	 * @param msg_text
	 *            The msg_prev
	 */
	public void setMsg_prev(String msg_text) {
		this.msg_text = msg_text;
	}

	/**
	 * 
	 * @return The contact_id
	 */
	public String getContact_id() {
		return contact_id;
	}

	/**
	 * 
	 * @param pContact_id
	 *            the contact_id to set
	 */
	public void setContact_id(String pContact_id) {
		contact_id = pContact_id;
	}

	/**
	 * 
	 * @return The user_id
	 */
	public String getUser_id() {
		return user_id;
	}

	/**
	 * 
	 * @param pUser_id
	 *            the user_id to set
	 */
	public void setUser_id(String pUser_id) {
		user_id = pUser_id;

	}

	/**
	 * @return the nick
	 */
	public String getNick() {
		return nick;
	}

	/**
	 * @param pNick
	 *            the nick to set
	 */
	public void setNick(String pNick) {
		nick = pNick;
	}

	long timeleft;

	/**
	 * @return the timeleft
	 */
	public long getTimeleft() {
		return timeleft;
	}

	/**
	 * @param pTimeleft
	 *            the timeleft to set
	 */
	public void setTimeleft(long pTimeleft) {
		timeleft = pTimeleft;
	}

	private int when_idx;

	// the stored index counts from 0, the returned one from 1
	public int getWhen_idx() {
		return when_idx + 1;
	}

	/**
	 * 
	 * @param pWhen_idx
	 *            is index, calculated from 0
	 */
	public void setWhen_idx(int pWhen_idx) {
		// Pass the 0-based value. Feeding getWhen_idx() back in shifts it by one: stored 2 gives
		// 3, and setting 3 then gives 4.
		when_idx = pWhen_idx;
	}

	public String getAtt_url() {
		return att_url;
	}

	/**
	 * There is no setter in this class, so only deserialization can fill this.
	 */
	private String att_url;

	public String getTask_status() {
		return task_status;
	}

	public String getMsg_id() {
		return msg_id;
	}

	/**
	 * Throws NullPointerException when owner_id is null; a null myId just returns false.
	 * GameDTO.amIOwner has the opposite null behaviour.
	 */
	public boolean AmIOwner(String myId) {
		return owner_id.equals(myId);
	}

	public String getTpl_id() {
		return tpl_id;
	}

	public void setTpl_id(String pTpl_id) {
		tpl_id = pTpl_id;
	}

}
