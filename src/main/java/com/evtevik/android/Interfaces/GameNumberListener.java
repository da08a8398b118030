/*
 * Callback interface receiving a tutorial flag and a game number.
 */
package com.evtevik.android.Interfaces;

public interface GameNumberListener {
    void onGameNumberChanged(boolean tutorial, int pGameNumber);
}
