// Stand-in for the Facebook SDK's LoginButton: a click signs in with a token made here and reports it through LoginManager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.security.SecureRandom;
import java.util.Date;

/**
 * A click signs in at once with a random token valid for sixty days, where the Facebook SDK's
 * button opens its login flow.
 */
public class LoginButton extends Button {
    private static final long VALIDITY_MILLIS = 60L * 24 * 60 * 60 * 1000;

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Log in with Facebook");
    }

    @Override
    public boolean performClick() {
        super.performClick();
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder("EAA");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Date expires = new Date(System.currentTimeMillis() + VALIDITY_MILLIS);
        LoginManager.getInstance().finishLogIn(new AccessToken(token.toString(), expires));
        return true;
    }
}
