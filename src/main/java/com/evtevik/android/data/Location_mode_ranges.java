package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

/**
 * Three distance thresholds from the nearby-people response. They are boxed, so absent values are
 * null. Nothing in this class checks that min ≤ mid ≤ max.
 */
public class Location_mode_ranges {

	@Expose
	private Integer distmin;
	@Expose
	private Integer distmid;
	@Expose
	private Integer distmax;

	/**
	 * 
	 * @return The distmin
	 */
	public Integer getDistmin() {
		return distmin;
	}

	/**
	 * 
	 * @param distmin
	 *            The distmin
	 */
	public void setDistmin(Integer distmin) {
		this.distmin = distmin;
	}

	/**
	 * 
	 * @return The distmid
	 */
	public Integer getDistmid() {
		return distmid;
	}

	/**
	 * 
	 * @param distmid
	 *            The distmid
	 */
	public void setDistmid(Integer distmid) {
		this.distmid = distmid;
	}

	/**
	 * 
	 * @return The distmax
	 */
	public Integer getDistmax() {
		return distmax;
	}

	/**
	 * 
	 * @param distmax
	 *            The distmax
	 */
	public void setDistmax(Integer distmax) {
		this.distmax = distmax;
	}

}
