/*
 * Completion callback carrying an error, or a JSON message.
 */
package com.evtevik.android;

import com.google.gson.JsonObject;

public interface ISimpleCallbackWithMessage {
    public void onComplete(Exception e,JsonObject pMessage);
}
