package com.evtevik.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * sentts is a primitive, so a missing key yields 0. resendAllowed is boxed and may be null, so
 * check it before unboxing.
 */
public class ResetPasswordResponse {
	@SerializedName("resend_allowed")
	@Expose
	private Boolean resendAllowed;

	@Expose
	private long sentts;
	
	/**
	 * 
	 * @return The sentts
	 */
	public long getSentts() {
		return sentts;
	}

	/**
	 * 
	 * @param sentts
	 *            The sentts
	 */
	public void setSentts(long sentts) {
		this.sentts = sentts;
	}
	

	/**
	 * 
	 * @return The resendAllowed
	 */
	public Boolean getResendAllowed() {
		return resendAllowed;
	}

	/**
	 * 
	 * @param resendAllowed
	 *            The resend_allowed
	 */
	public void setResendAllowed(Boolean resendAllowed) {
		this.resendAllowed = resendAllowed;
	}

}
