/*
 * Callback interface with one method for a yes answer and one for a no answer.
 */
package com.evtevik.android.Interfaces;

public interface YesNoCallback {


    void onYes();

    void onNo();

}
