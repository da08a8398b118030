/*
 * Callback with no arguments, signalling that an asynchronous step has finished.
 */
package com.evtevik.android;

public interface ISimpleCallback {
    public void onComplete();
}
