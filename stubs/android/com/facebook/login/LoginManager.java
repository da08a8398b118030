// Stand-in for the Facebook SDK's LoginManager: keeps the registered callback, which the stand-in LoginButton's login reaches.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Makes the token current and hands it to the registered callback. */
    public void finishLogIn(AccessToken token) {
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult());
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
