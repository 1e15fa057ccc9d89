/*
 * Launcher activity that initializes the Facebook SDK, then the bridge with itself as host, and
 * passes every activity result to the bridge's callbackManager so that login and share results
 * started from here reach it.
 */
package com.main.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.games.facebook.sdk.FacebookBridge;

/**
 * The launcher activity: starts the Facebook SDK and the bridge, and hands Facebook's activity
 * results (login, share) to the bridge's callbackManager.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized first so it is ready before the bridge's init runs.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookBridge.getInstance().init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its requestCode; the manager acts only on the codes
        // it has registered.
        FacebookBridge.getInstance().callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
