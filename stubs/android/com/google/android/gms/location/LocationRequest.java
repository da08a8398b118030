// Stand-in for Google Play services' LocationRequest: the priority and interval of location updates (the
// fastest interval is taken and not used).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    private int priority = PRIORITY_LOW_POWER;
    private long interval = 60 * 60 * 1000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }
}
