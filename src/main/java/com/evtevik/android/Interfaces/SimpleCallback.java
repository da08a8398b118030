/*
 * Callback interface with a single method that takes no arguments and returns nothing.
 */
package com.evtevik.android.Interfaces;

public interface SimpleCallback {
    public void onCallback();
}
