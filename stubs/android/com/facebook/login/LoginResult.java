// Stand-in for the Facebook SDK's LoginResult: what a finished login hands to its callback (the app reads the
// token from AccessToken).
package com.facebook.login;

public class LoginResult {
}
