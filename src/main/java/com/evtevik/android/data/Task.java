/*
 * Holds one game task as read from the server and sends the task's fetch and answer requests. A
 * task is built either from an already-fetched response (parsed at once) or from an id, which
 * starts an asynchronous fetch. The request callbacks run absorbJson, which overwrites the fields
 * and rebuilds the Answer list before the TaskHandler or TaskCompleter is called. The timing
 * methods read `started` and `duration` as milliseconds to report time passed and time left.
 */
package com.evtevik.android.data;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.evtevik.android.MyApplication;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.utils.ApiUtils.Json;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Seconds;

public class Task {
	
	/**
	 * Called by update once its request completes and the response has been absorbed.
	 */
	public static interface TaskHandler{
		void onTaskReady(Task task);
	}
	/**
	 * Called by answer once the add_answer request completes, whether or not a response came back.
	 */
	public static interface TaskCompleter{
		void OnTaskAnswered(Task task);
	}
	
	/**
	 * One player's response to a task: `answer` holds the comment text or the yes/no value, and
	 * `attUrl` holds a picture path for photo tasks.
	 */
	public static class Answer{
		private String playerId;
		private String answer;	
		
		
		private String attUrl;
		private String attId;
		private boolean isShareable;
		
		
		
		public Answer(String playerId, String answer, String attUrl){
			this.playerId = playerId;
			setAnswer(answer);
			setAttUrl(attUrl);
		}
		public Answer(String playerId, String answer){
			this(playerId, answer, null);
		}
		public Answer(String playerId){
			this(playerId, null, null);
		}
		
		
		public void setAnswer(String value){
			this.answer=value;
		}
		
		public String getAnswer() {
			return answer;
		}
		
		/**
		 * Compares without regard to case, so "Yes" and "YES" both count; `answer` must be
		 * non-null or toLowerCase throws.
		 */
		public boolean isAnswerYes(){
			return answer.toLowerCase().equals(YES.toLowerCase());
		}
		
		public boolean isAnswerNo(){
			// Unlike isAnswerYes, this comparison is case-sensitive, so only the exact string "no"
			// matches.
			return answer.equals(NO);
		}
		
		public void setAttId(String id){
			this.attId = id;
		}
		public String getAttId(){
			return attId;
		}
		public void setAttUrl(String url){
			this.attUrl = url;
		}
		/**
		 * Joins MyApplication.PIC_DOWNLOAD_PREFIX to the stored path on every call; the stored
		 * value stays unprefixed.
		 */
		public String getAttUrl(){
			return MyApplication.PIC_DOWNLOAD_PREFIX+attUrl;
		}
		public String getPlayerId() {
			return playerId;
		}
		
		/**
		 * Yes/no and comment answers need only non-empty text; any other type (photo) also needs a
		 * non-empty attUrl, so an answer with text "nice" and no attUrl passes for TYPE_COMMENT
		 * but fails for TYPE_PHOTO.
		 */
		public boolean isValidAnswer(int type){
			boolean valid = true;
			if(type==TYPE_YESNO || type==TYPE_COMMENT)
				valid = answer!=null && answer.length()>0;
			else
				valid = answer != null && answer.length()>0 && attUrl != null && attUrl.length()>0;
			return valid;
		}
		
		
		public boolean isShareable() {
			return isShareable;
		}
		
		public void setShareable(boolean pIsShareable){
			this.isShareable = pIsShareable;
		}
		
		@Override
		public String toString(){
			return answer;
		}
		
	}

	

	/**
	 * Model name and action codes passed to ApiRequest, plus the JSON keys absorbJson reads from a
	 * task object.
	 */
	public static final String MODEL_NAME = "task";

	public static final String QUESTION = "question";
	public static final String STATUS = "status";
	public static final String START_TIME = "starttime";
	public static final String DURATION = "duration";
	public static final String ANSWERS = "answers";
	public static final String TIMELEFT = "timeleft";
	
	public static final String SERVER_TYPE_COMMENT = "comment";
	public static final String SERVER_TYPE_YESNO = "yesno";
	public static final String SERVER_TYPE_PHOTO = "photo";
	
	/**
	 * Local type codes; absorbJson maps the server strings in SERVER_TYPE_* onto these.
	 */
	public static final int TYPE_COMMENT = 1;
	public static final int TYPE_YESNO = 2;
	public static final int TYPE_PHOTO = 3;
	
	public static final String ACTION_CODE_ADD = "add";
	public static final String ACTION_ADD_ANSWER = "add_answer";
	
	public static final String LOOSER_ID = "loser_id";
	
	
	
	public static final String TYPE="task_type";
	
	
	private static String YES="yes";
	private static String NO="no";
	
	private MyApplication app;
	private String taskType;
	private String taskId;
	
	/**
	 * Raw START_TIME value; `started` holds the same instant as a DateTime for the timing methods.
	 */
	private long start_time;
	
	private String question;
	private int type;
	private String looser_id;
	
	/**
	 * Read as milliseconds: getDuration(false) divides it by 1000, and getTimeLeftArray adds it to
	 * `started` as millis.
	 */
	private int duration;//time reserved
	
	private long deadlineTimestamp;
	
	private String status;
	private long timeleft;
	
	private ArrayList<Answer> answers = new ArrayList<Task.Answer>();

	private DateTime started;//time started
	
	private Context context;

	private String game_id;
	
	public Task(){}
	
	/**
	 * Parses the given response at once, so the fields are filled before the constructor returns.
	 */
	public Task(Context ctx, JsonObject json, String taskId){
		prepare(ctx, taskId);
		absorbJson(json);		
	}
	/**
	 * Fields stay at their defaults until the fetch completes and `callback` fires.
	 */
	public Task(Context ctx, String taskId, TaskHandler callback){
		prepare(ctx, taskId);
		update(callback);
	}
	
	public String getStatus() {
		return status;
	}
	public long getTimeLeft() {
		return timeleft;
	}
	

	public long getStart_time() {
		return start_time;
	}
	public void setStart_time(long pStart_time) {
		this.start_time = pStart_time;
	}
	private void prepare(Context ctx, String taskId) {
		this.context = ctx;
		this.app = (MyApplication)ctx.getApplicationContext();
		setTaskId(taskId);
	}
	
	
	/**
	 * The response is keyed by task id; the task object sits under that key, and photo attachments
	 * sit at the top level under their att_id.
	 */
	private void absorbJson(JsonObject overallTask){
		JsonObject task = Json.getObject(overallTask, getTaskId());
		
		if(task==null || task.isJsonNull())
			return;

		this.question = Json.getString(task, QUESTION);
		
		//TYPE
		this.taskType = Json.getString(task, TYPE);
		// An unknown type string leaves `type` as it was, so the answer switch below matches no
		// case.
		if(this.taskType.equals(SERVER_TYPE_COMMENT))
			this.type = TYPE_COMMENT;
		else if(this.taskType.equals(SERVER_TYPE_PHOTO))
			this.type = TYPE_PHOTO;
		else if(this.taskType.equals(SERVER_TYPE_YESNO))
			this.type = TYPE_YESNO;
		
		
		
		this.started = new DateTime(Json.getLong(task, START_TIME));
		this.start_time=Json.getLong(task, START_TIME);
		this.duration = Json.getInt(task, DURATION);
		this.timeleft = Json.getLong(task, TIMELEFT);
		this.status = Json.getString(task, STATUS);
		
		this.looser_id = Json.getString(task, LOOSER_ID);
		
		
		// Clearing first makes each absorb replace the list, so repeated update calls never
		// duplicate answers.
		answers.clear();
		
		JsonObject answerList = Json.getObject(task, ANSWERS);
		// The entry keys are ignored; each value is one answer object carrying its own player_id.
		for (Map.Entry<String, JsonElement> entrySet : answerList.entrySet()) {
			JsonObject answer = entrySet.getValue().getAsJsonObject();
			
			String playerId = Json.getString(answer, "player_id");
			Answer ans = null;
			
			switch (type) {
			case TYPE_COMMENT:{
				ans = new Answer(playerId,Json.getString(answer, SERVER_TYPE_COMMENT));	
				break;
			}
			case TYPE_PHOTO:{
				String pictureId = Json.getString(answer, "att_id");
				// The attachment is looked up in the whole response, not inside the task, and a
				// missing entry leaves photoUrl null.
				JsonObject photoJ = Json.getObject(overallTask, pictureId);
				String photoUrl = null;
				if(photoJ != null)
					photoUrl = Json.getString(photoJ, "url");
				ans = new Answer(playerId,Json.getString(answer, SERVER_TYPE_COMMENT), photoUrl);
				break;
			}
			case TYPE_YESNO:{
				ans = new Answer(playerId,Json.getString(answer, SERVER_TYPE_YESNO));
				break;
			}				
			}
			
			
			ans.setShareable(Json.getBool(answer, "shareable"));
			
			
			answers.add(ans);			
		}

	}
	
	
	
	/**
	 * Asks the server for this task by `_id`, scoped by game_id, then absorbs the response into
	 * this same object.
	 */
	public void update(final TaskHandler callback){
		
		
		final JsonObject task = new JsonObject();
		task.addProperty("_id", taskId);
		
		new ApiRequest (context, MODEL_NAME, "get") 
		.setParam (Task.MODEL_NAME, task)
		.setParam("game_id", game_id)
		.setCallback (new FutureCallback<JsonObject> () {
			@Override
			public void onCompleted(Exception e, JsonObject json) {
				absorbJson(json);				
				if(callback!=null){
					callback.onTaskReady(Task.this);
				}
			}
		}).send();
		
	}
	
	public void answer(final Answer answerAnother, final TaskCompleter callback) {
		

		final JsonObject answer = new JsonObject();
		answer.addProperty("task_id", getTaskId());		
		// TYPE_PHOTO has no break, so it adds att_id and then falls into default to add the
		// comment text; comment tasks go straight to default, and yes/no tasks send only the
		// "yesno" key.
		switch(getType()){
			case Task.TYPE_PHOTO:
				answer.addProperty("att_id", answerAnother.getAttId());
			default:
				if(answerAnother.getAnswer()!=null)
					answer.addProperty("comment", answerAnother.getAnswer());
				break;
			case Task.TYPE_YESNO:
				answer.addProperty("yesno", answerAnother.getAnswer());
				break;
		}
		
		answer.addProperty("shareable", answerAnother.isShareable());
		
		answer.addProperty("game_id", game_id);
		
		// Sends the answer to the add_answer action; a non-null response refreshes this task with
		// the server's updated state.
		new ApiRequest (context, Task.MODEL_NAME, Task.ACTION_ADD_ANSWER) 
			.setParam ("answer", answer)
			.setCallback (new FutureCallback<JsonObject> () {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						// A null response leaves the task as it was; the callback runs either way,
						// so the caller is not left waiting.
						if(json!=null){
							Task.this.absorbJson(json);
						}
						if(callback!=null){
							callback.OnTaskAnswered(Task.this);
						}								
					}
			}).send();
	
	}
	
	

	public long getDeadlineTimestamp() {
		return deadlineTimestamp;
	}

	public void setDeadlineTimestamp(long pDeadlineTimestamp) {
		this.deadlineTimestamp = pDeadlineTimestamp;
	}
	
	public void setQuestion(String question){
		this.question=question;
	}
	public void setType(int type){
		this.type=type;
	}
	public void setDuration(int duration){
		this.duration=duration;
	}
	
	public String getGame_id() {
		return game_id;
	}
	public void setGame_id(String game_id) {
		this.game_id = game_id;
	}
	
	
	private String tmpAnswer;
	
	public void setTmpAnswer(String value){
		this.tmpAnswer=value;
	}
	
	public String getTmpAnswer(){
		return this.tmpAnswer;
	}
	
	private View tmpView;
	public void setView(View view){
		this.tmpView=view;
	}
	public View getView(){
		return this.tmpView;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	public String getQuestion() {
		return question;
	}
	public int getType() {
		return type;
	}
	/**
	 * True once any answer exists from any player, not only the current user; see isAnswered for
	 * that check.
	 */
	public boolean getIfDone() {
		return getAnswer()!=null;
	}
	/**
	 * Returns the first answer in the order absorbJson added them, which follows the entry order
	 * of the server's answers object.
	 */
	public Answer getAnswer(){
		return answers.size() > 0 ? answers.get(0) : null;
	}	
	public ArrayList<Answer> getAnswers(){
		return answers;
	}
	/**
	 * Passing false turns milliseconds into whole seconds by integer division.
	 */
	public int getDuration(boolean millis) {
		// Passing true returns the stored milliseconds unchanged; with false, 90500 ms gives 90.
		return duration/(millis ? 1 : 1000);
	}
	
	/**
	 * Whole seconds from `started` to the current time, counted down toward zero.
	 */
	public int getTimePassed(){
		return Seconds.secondsBetween(started, new DateTime()).getSeconds();
	}
	public String getLooser_id() {
		return looser_id;
	}
	public void setLooser_id(String pLooser_id) {
		this.looser_id = pLooser_id;
	}
	
	// keys: 3 = hours, 2 = minutes, 1 = seconds
	public SparseArray<Long> getTimeLeftArray(){
		if(started == null)
			return null;
		// Adds `duration` once, as milliseconds, to the start instant to get the deadline; a
		// deadline already past yields null.
		DateTime end = started.withDurationAdded(duration, 1);
		if(end.isBeforeNow()){
			return null;
		}
		Interval interval = new Interval(new DateTime(), end);
		Duration duration = interval.toDuration();
		SparseArray<Long> ret = new SparseArray<Long>();
		// Peels off whole hours, then minutes, then seconds.
		long total = duration.getMillis()/1000/60/60;
		ret.put(3, total);
		duration=duration.minus(total*1000*60*60);
		total = duration.getMillis()/1000/60;
		ret.put(2, total);
		duration=duration.minus(total*1000*60);
		total = duration.getMillis()/1000;
		ret.put(1, total);
		return ret;
	}
	
	public String getTimeLeftString(){
		SparseArray<Long> left = getTimeLeftArray();
		if(left==null)
			return null;
		long hrs = left.get(3);
		long min = left.get(2);		
		// With at least one hour left it shows hours and minutes, as "1hrs 2min"; otherwise
		// minutes and seconds, as "2min 5sec".
		return ""+(hrs>0?(hrs+"hrs "+min+"min" ):(min+"min "+left.get(1)+"sec"));
		
	}

	
	/**
	 * Asks the "att" model's geturl action for the attachment with this id; the raw response goes
	 * to the caller's callback unparsed.
	 */
	public static void pictureIdToUrl(Context ctx, String id, FutureCallback<JsonObject> callback){

		JsonObject att = new JsonObject();
		att.addProperty("_id", id);
		
		new ApiRequest (ctx, "att", "geturl") 
		.setParam ("att", att)
		.setCallback(callback)
		.send();
		
	}
	
	/**
	 * Requires `status` to have been set by absorbJson, since equals is called on it.
	 */
	public boolean isClosed(){
		return getStatus().equals("closed");
	}
	
	@Override
	public String toString(){
		return this.question;
	}

	public void setTaskType(String pTaskType) {
		this.taskType = pTaskType;
	}

	public String getTaskType() {
		return taskType;
	}
	
	
	/**
	 * Requires `app`, which only the constructors that take a Context set, so a Task made with the
	 * no-argument constructor cannot use this.
	 */
	public boolean isAnswered(){
		
		boolean result = false;
		for (Answer answer : answers) {
			// Compares against the id from app.getCurrentUser().
			if(answer.getPlayerId().equals(app.getCurrentUser().getId())){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Stops at the first answer whose player id equals pUserId; it returns false for an empty
	 * list.
	 */
	public boolean isAnsweredBy(String pUserId){
		
		boolean result = false;
		for (Answer answer : answers) {
			
			if(answer.getPlayerId().equals(pUserId)){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	
	
}
