/*
 * Holds game timing and player-count limits that Gson fills from JSON, with each annotated field
 * bound to a snake_case key. Getters and setters only pass values through.
 */
package com.evtevik.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GameConfig {

	/**
	 * Every value is a boxed Integer, so a key missing from the JSON leaves its field null, and a
	 * caller that unboxes it into an int must check for null first.
	 */
	@SerializedName("decision_timeout")
	@Expose
	private Integer decisionTimeout;
	@SerializedName("game_init_timeout")
	@Expose
	private Integer gameInitTimeout;
	@SerializedName("min_task_duration")
	@Expose
	private Integer minTaskDuration;
	@SerializedName("max_task_duration")
	@Expose
	private Integer maxTaskDuration;
	@SerializedName("default_task_duration")
	@Expose
	private Integer defaultTaskDuration;
    Integer limit_player__max;
    Integer limit_owner__max;

	/**
	 * 
	 * @return The decisionTimeout
	 */
	public Integer getDecisionTimeout() {
		return decisionTimeout;
	}

	/**
	 * 
	 * @param decisionTimeout
	 *            The decision_timeout
	 */
	public void setDecisionTimeout(Integer decisionTimeout) {
		this.decisionTimeout = decisionTimeout;
	}

	/**
	 * 
	 * @return The gameInitTimeout
	 */
	public Integer getGameInitTimeout() {
		return gameInitTimeout;
	}

	/**
	 * 
	 * @param gameInitTimeout
	 *            The game_init_timeout
	 */
	public void setGameInitTimeout(Integer gameInitTimeout) {
		this.gameInitTimeout = gameInitTimeout;
	}

	/**
	 * 
	 * @return The minTaskDuration
	 */
	public Integer getMinTaskDuration() {
		return minTaskDuration;
	}

	/**
	 * 
	 * @param minTaskDuration
	 *            The min_task_duration
	 */
	public void setMinTaskDuration(Integer minTaskDuration) {
		this.minTaskDuration = minTaskDuration;
	}

	/**
	 * 
	 * @return The maxTaskDuration
	 */
	public Integer getMaxTaskDuration() {
		return maxTaskDuration;
	}

	/**
	 * 
	 * @param maxTaskDuration
	 *            The max_task_duration
	 */
	public void setMaxTaskDuration(Integer maxTaskDuration) {
		this.maxTaskDuration = maxTaskDuration;
	}

	/**
	 * 
	 * @return The defaultTaskDuration
	 */
	public Integer getDefaultTaskDuration() {
		return defaultTaskDuration;
	}

	/**
	 * 
	 * @param defaultTaskDuration
	 *            The default_task_duration
	 */
	public void setDefaultTaskDuration(Integer defaultTaskDuration) {
		this.defaultTaskDuration = defaultTaskDuration;
	}

	/**
	 * Gson binds fields, not accessors, so renaming these methods leaves the JSON mapping alone,
	 * while renaming the field changes the key it is matched to.
	 */
	public Integer getLimit_owner__max() {
		return limit_owner__max;
	}

	public void setLimit_owner__max(Integer pLimit_owner__max) {
		limit_owner__max = pLimit_owner__max;
	}

	public Integer getLimit_player__max() {
		return limit_player__max;
	}

	public void setLimit_player__max(Integer pLimit_player__max) {
		limit_player__max = pLimit_player__max;
	}

}
