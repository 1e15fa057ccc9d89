package com.games.facebook.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.main.module.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Android launches SplashActivity, and Lua's login request opens Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchedSplashActivityOpensFacebookLogin() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        AccessToken.setCurrentAccessToken(null);

        FacebookBridge.requestLogin(1);

        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
