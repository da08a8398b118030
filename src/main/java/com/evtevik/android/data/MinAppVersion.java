package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

/**
 * Lowest app version code the server still accepts. An absent value reads as 0, so no update is
 * forced.
 */
public class MinAppVersion {

	@Expose
	private int android;

	public int getAndroid() {
		return android;
	}
}
