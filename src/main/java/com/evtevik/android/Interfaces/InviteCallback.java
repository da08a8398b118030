/*
 * Callback interface receiving an int friend number when invoked.
 */
package com.evtevik.android.Interfaces;

public interface InviteCallback {
    public void onCallback(int friendNumber);
}
