/*
 * Holds shared constants: location update intervals in milliseconds, photo file names, API action
 * and user status strings, a log tag, two ARGB colors and a text length limit.
 */
package com.evtevik.android;

public final class Constants {

    /**
     * Throws even when reached by reflection, so the class is never instantiated.
     */
    private Constants() {
        throw new AssertionError();
    }

    private static final int SECONDS_IN_MILLISECONDS = 1000;
    /**
     * Worked values: 60 × 1000 = 60000 ms per minute and 60 × 60000 = 3600000 ms per hour, so
     * UPDATE_INTERVAL is 7200000.
     */
    private static final int MINUTES_IN_MILLISECONDS = 60 * SECONDS_IN_MILLISECONDS;
    private static final int HOURS_IN_MILLISECONDS = 60 * MINUTES_IN_MILLISECONDS;

    /**
     * Two hours between location updates; the fastest accepted interval is one
     * hour.
     */
    public static final int UPDATE_INTERVAL = HOURS_IN_MILLISECONDS * 2;
    public static final int FASTEST_UPDATE_INTERVAL = HOURS_IN_MILLISECONDS ;

    public static final String PROFILE_PHOTO_FILE_NAME = "profile_picture.jpg";
    public static final String TEMP_PHOTO_FILE_NAME = "photo_answer.jpg";

    public static final String ACTION_ADD = "add";
    public static final String ACTION_RM = "rm";
    public static final String ACTION_GET = "get";
    public static final String ACTION_UPDATE = "update";

    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_BLOCKED = "blocked";
    public static final String STATUS_INIT = "init";
    public static final String STATUS_CLOSED = "closed";

    public static final String _ID = "_id";
    public static final String LOG = "elimidate";
    /**
     * Alpha byte 0xFF makes both colors fully opaque.
     */
    public static final int COLOR_GIRL = 0xFFE12878;
    public static final int COLOR_BOY = 0xFF11A5E3;

    public static final int textLength = 140;
}
