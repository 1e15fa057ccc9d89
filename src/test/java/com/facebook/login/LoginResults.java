/*
 * Test helper that builds the result intent the SDK reads back after login. It takes the parcelled
 * Request out of the started login intent and wraps a token or error Result for that request under
 * the result key.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/** Builds the activity result that Facebook's login activity returns for the request it was started with. */
public class LoginResults {
    public static Intent success(Intent loginIntent, AccessToken token) {
        return result(LoginClient.Result.createTokenResult(request(loginIntent), token));
    }

    public static Intent error(Intent loginIntent, String message) {
        return result(LoginClient.Result.createErrorResult(request(loginIntent), message, null));
    }

    private static LoginClient.Request request(Intent loginIntent) {
        // If the intent carries no bundle under this key, getBundleExtra returns null and this
        // throws NullPointerException, so only intents the SDK started for login work here.
        return loginIntent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    private static Intent result(LoginClient.Result result) {
        return new Intent().putExtra("com.facebook.LoginFragment:Result", result);
    }
}
