/*
 * Models a game template that can be sent to the server. createOnServer, update and delete each
 * build an ApiRequest on the "gametpl" model with the actions "add", "update" and "rm", attach a
 * callback and send it. All three report through OnTemplateCreated. They call templateNotCreated
 * when the response is null or holds an "error" object, and templateReady otherwise. locale and
 * user_id are kept locally but are not sent by any of the requests.
 */
package com.evtevik.android.data;

import android.content.Context;

import com.evtevik.android.api.ApiRequest;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.koushikdutta.async.future.FutureCallback;

public class Gametpl {

	public static final String MODEL_NAME = "gametpl";

	/**
	 * Used for add, update and delete alike despite its name. templateReady receives this object's
	 * own Id, not a value read from the response.
	 */
	public interface OnTemplateCreated {
		void templateReady(String id);

		void templateNotCreated();
	}

	@SerializedName("_id")
	@Expose
	private String Id;

	@Expose
	@SerializedName("task_type")
	private String taskType;
	@Expose
	private String question;
	@Expose
	private Long duration;

	// extra fields

	@Expose
	private String locale;
	@Expose
	private String user_id;

	/**
	 * Sets only the four fields the requests send; locale and user_id stay null until their
	 * setters run.
	 */
	public Gametpl(String pId, String pTaskType, String pQuestion,
			Long pDuration) {
		super();
		Id = pId;
		taskType = pTaskType;
		question = pQuestion;
		duration = pDuration;
	}

	/**
	 * 
	 * @return The Id
	 */
	public String getId() {
		return Id;
	}

	/**
	 * 
	 * @param Id
	 *            The Id
	 */
	public void setId(String Id) {
		this.Id = Id;
	}

	/**
	 * 
	 * @return The taskType
	 */
	public String getTaskType() {
		return taskType;
	}

	/**
	 * 
	 * @param taskType
	 *            The task_type
	 */
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	/**
	 * 
	 * @return The question
	 */
	public String getQuestion() {
		return question;
	}

	/**
	 * 
	 * @param question
	 *            The question
	 */
	public void setQuestion(String question) {
		this.question = question;
	}

	/**
	 * 
	 * @return The duration
	 */
	public Long getDuration() {
		return duration;
	}

	/**
	 * 
	 * @return The locale
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * 
	 * @param pLocale
	 *            The locale
	 */
	public void setLocale(String pLocale) {
		locale = pLocale;
	}

	/**
	 * 
	 * @param pDuration
	 *            The duration
	 */
	public void setDuration(Long pDuration) {
		duration = pDuration;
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
	 *            The user_id
	 */
	public void setUser_id(String pUser_id) {
		user_id = pUser_id;
	}

	public void createOnServer(final Context ctx,
			final OnTemplateCreated callback) {
		// The id travels with the add request. On success, the same local Id is handed back rather
		// than one assigned by the server.
		new ApiRequest(ctx, MODEL_NAME, "add")
				.setStringProperty("_id", getId())
				.setStringProperty("task_type", getTaskType())
				.setStringProperty("question", getQuestion())
				.setLongProperty("duration", getDuration())
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						// e is never read, so a null json and an "error" member are the only signs
						// of failure this callback sees.
						if (json == null) {
							callback.templateNotCreated();
							return;
						}
						// getAsJsonObject returns null when "error" is absent, which counts as
						// success. An "error" member that is not a JSON object would throw
						// ClassCastException here.
						JsonObject lError = json.getAsJsonObject("error");
						if (lError != null) {
							callback.templateNotCreated();
						} else if (json != null) {
							callback.templateReady(Id);
						}
					}
				}).send();
	}

	public void update(final Context ctx, final OnTemplateCreated callback) {
		// Sends the same four fields as createOnServer under the "update" action and reports
		// through the same callback methods.
		new ApiRequest(ctx, MODEL_NAME, "update")
				.setStringProperty("_id", getId())
				.setStringProperty("task_type", getTaskType())
				.setStringProperty("question", getQuestion())
				.setLongProperty("duration", getDuration())
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						if (json == null) {
							callback.templateNotCreated();
							return;
						}
						JsonObject lError = json.getAsJsonObject("error");
						if (lError != null) {
							callback.templateNotCreated();
						} else if (json != null) {
							callback.templateReady(Id);
						}
					}
				}).send();
	}

	public void delete(final Context ctx, final OnTemplateCreated callback) {
		// Only _id is sent. On success, templateReady gets the id of the template that was
		// removed.
		new ApiRequest(ctx, MODEL_NAME, "rm").setStringProperty("_id", getId())
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						if (json == null) {
							callback.templateNotCreated();
							return;
						}
						JsonObject lError = json.getAsJsonObject("error");
						if (lError != null) {
							callback.templateNotCreated();
						} else if (json != null) {
							callback.templateReady(Id);
						}
					}
				}).send();
	}

}
