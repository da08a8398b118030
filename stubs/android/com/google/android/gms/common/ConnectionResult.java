// Stand-in for Google Play services' ConnectionResult: the success code, and a failure with no resolution.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }
}
