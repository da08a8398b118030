package com.evtevik.android.data;

import com.google.gson.annotations.Expose;

public class Age {

    @Expose
    private Integer min;

    /**
     *
     * @return
     * The min
     */
    public Integer getMin() {
        return min;
    }

    /**
     *
     * @param min
     * The min
     */
    public void setMin(Integer min) {
        // Clamps to 15..60: 10 becomes 15, 70 becomes 60. A null argument throws
        // NullPointerException on unboxing.
        if (min < 15) min = 15;
        this.min = min > 60 ? 60 : min;
    }

    @Expose
    private Integer max;

    /**
     *
     * @return
     * The max
     */
    public Integer getMax() {
        return max;
    }

    /**
     *
     * @param max
     * The max
     */
    public void setMax(Integer max) {
        // 60 or more becomes 1000, below 15 becomes 15: 60 gives 1000, 59 stays 59, 5 gives 15.
        // Null throws on unboxing.
        if (max >= 60) max = 1000;
        this.max = (max < 15) ? 15 : max;
    }

    @Expose
    private Object including_min;

    /**
     *
     * @return
     * The includingMin
     */
    public Object getIncluding_min() {
        return including_min;
    }

    /**
     *
     * @param incluingmin
     * The including_min
     */
    public void setIncluding_min(Object incluingmin) {
        this.including_min = incluingmin;
    }

    @Expose
    private Object including_max;

    /**
     *
     * @return
     * The including_max
     */
    public Object getIncluding_max() {
        return including_max;
    }

    /**
     *
     * @param includingMax
     * The including_max
     */
    public void setIncluding_max(Object includingMax) {
        this.including_max = includingMax;
    }

}
