/*
 * Robolectric tests that call FacebookBridge's static entry points the way Lua would, take the
 * activities it starts from SplashActivity and feed Facebook results back through the shadow
 * activity. Answers and releases are read from the log lines the Cocos2dxLuaJavaBridge stub
 * writes, and SDK events from the debug log of created app events. Each test starts with a fresh
 * activity, no current token and a cleared log, so log scans see only that test's lines.
 * startedIntent takes started intents in order, one per call.
 */
package com.games.facebook.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginResults;
import com.main.module.SplashActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job as the app runs it: Android launches SplashActivity, the test plays Lua's part, Facebook's
 * results come back as activity results, and the answers are read from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookBridgeTest {
    private SplashActivity activity;

    @Before
    public void launch() {
        // setupActivity runs onCreate, which initializes the SDK and the bridge.
        activity = Robolectric.setupActivity(SplashActivity.class);
        AccessToken.setCurrentAccessToken(null);
        // Debug mode with APP_EVENTS logging makes the SDK log each event it creates, which
        // lastEvent parses.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ShadowLog.clear();
    }

    @Test
    public void startOpensFacebookLoginFromSplashActivity() {
        FacebookBridge.requestLogin(1);

        assertEquals(FacebookActivity.class.getName(), startedIntent().getComponent().getClassName());
    }

    @Test
    public void loginAnswersPresentTokenAtOnceElseFacebookLoginResult() {
        AccessToken.setCurrentAccessToken(token("present", "u1"));
        FacebookBridge.requestLogin(10);
        // The answer codes checked here are 0 for a token with userId, 1 for cancel and 2 for an
        // error with its message.
        assertEquals("{\"result\":0,\"token\":\"present\",\"userId\":\"u1\"}", answer(10));

        // Expires at Date(0), so this token must not be answered at once; the login activity opens
        // instead.
        AccessToken.setCurrentAccessToken(new AccessToken("expired", FacebookSdk.getApplicationId(), "u0",
                Arrays.asList("email"), null, null, new Date(0), null, null));
        FacebookBridge.requestLogin(15);
        assertNull(answer(15));
        assertEquals(FacebookActivity.class.getName(), startedIntent().getComponent().getClassName());

        AccessToken.setCurrentAccessToken(null);
        FacebookBridge.requestLogin(11);
        // A cancelled result with no data answers result 1.
        deliver(startedIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":1}", answer(11));

        FacebookBridge.requestLogin(12);
        Intent login = startedIntent();
        deliver(login, Activity.RESULT_OK, LoginResults.error(login, "denied"));
        assertEquals("{\"result\":2,\"error\":\"denied\"}", answer(12));

        FacebookBridge.requestLogin(13);
        FacebookBridge.requestLogin(14);
        // Discards the intent started for handler 13; the result is delivered for the second one.
        startedIntent();
        login = startedIntent();
        deliver(login, Activity.RESULT_OK, LoginResults.success(login, token("new", "u2")));
        // Two requests before one result: handler 13 is released without an answer and only 14
        // receives the token.
        assertNull(answer(13));
        assertEquals(1, releases(13));
        assertEquals("{\"result\":0,\"token\":\"new\",\"userId\":\"u2\"}", answer(14));
        // Handler 10, answered at once, was released exactly once.
        assertEquals(1, releases(10));
    }

    @Test
    public void logoutMakesTheNextLoginOpenFacebookLogin() {
        AccessToken.setCurrentAccessToken(token("present", "u1"));

        // Logout removes the present token, so the next login request opens FacebookActivity
        // rather than answering.
        FacebookBridge.logout();
        FacebookBridge.requestLogin(20);

        assertNull(answer(20));
        assertEquals(FacebookActivity.class.getName(), startedIntent().getComponent().getClassName());
    }

    @Test
    public void shareOpensDialogWithTextAndLinkAndAnswersItsResult() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookBridge.share(30, "hello", "https://example.com/");
        Intent dialog = startedIntent();
        // The dialog's arguments sit in the protocol method args bundle under params, with the
        // text as quote and the URL as link.
        Bundle params = dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
        assertEquals("hello", params.getString("quote"));
        assertEquals("https://example.com/", params.getString("link"));
        Bundle posted = new Bundle();
        posted.putString("post_id", "p1");
        // A success result carrying a post_id answers result 0.
        deliver(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, posted, null));
        assertEquals("{\"result\":0}", answer(30));

        FacebookBridge.share(31, "", "");
        dialog = startedIntent();
        params = dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
        // Empty text and link are left out of params, not sent as empty strings.
        assertFalse(params.containsKey("quote") || params.containsKey("link"));
        deliver(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), null));
        assertEquals("{\"result\":0}", answer(31));

        FacebookBridge.share(32, "hello", "");
        dialog = startedIntent();
        // A FacebookOperationCanceledException answers 1, while any other FacebookException below
        // answers 2 with its message.
        deliver(dialog, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog, null,
                new FacebookOperationCanceledException("closed")));
        assertEquals("{\"result\":1}", answer(32));

        FacebookBridge.share(33, "hello", "");
        dialog = startedIntent();
        deliver(dialog, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog, null,
                new FacebookException("failed")));
        assertEquals("{\"result\":2,\"error\":\"failed\"}", answer(33));
    }

    @Test
    public void customEventsReachTheSdkWithValueAndParameters() throws JSONException {
        FacebookBridge.logEvent("opened");
        // In the logged event JSON, _eventName holds the event's name.
        assertEquals("opened", lastEvent().getString("_eventName"));

        FacebookBridge.logEventWithJson("level_up", "{\"level\":3,\"bonus\":{\"gold\":1}}");
        JSONObject event = lastEvent();
        // Parameter values arrive as strings: level 3 becomes "3" and the nested object becomes
        // its JSON text.
        assertEquals("3", event.getString("level"));
        assertEquals("{\"gold\":1}", event.getString("bonus"));

        // Empty or unparsable JSON still logs the event, just without parameters.
        FacebookBridge.logEventWithJson("plain", "");
        assertFalse(lastEvent().has("level"));
        FacebookBridge.logEventWithJson("broken", "{level");
        assertEquals("broken", lastEvent().getString("_eventName"));

        FacebookBridge.logValueEvent("coins", 5);
        assertEquals(5, lastEvent().getDouble("_valueToSum"), 0);

        FacebookBridge.logEventWithValueAndJson("bought", 2.5, "{\"item\":\"sword\"}");
        event = lastEvent();
        assertEquals(2.5, event.getDouble("_valueToSum"), 0);
        assertEquals("sword", event.getString("item"));
    }

    @Test
    public void purchaseIsLoggedInRupees() throws JSONException {
        // 1.5 is exact as a float, so comparing with a delta of 0 is sound.
        FacebookBridge.logPurchase(1.5f);

        JSONObject event = lastEvent();
        assertEquals("fb_mobile_purchase", event.getString("_eventName"));
        assertEquals(1.5, event.getDouble("_valueToSum"), 0);
        assertEquals("INR", event.getString("fb_currency"));
    }

    @Test
    public void standardEventsCarryTheirParameters() throws JSONException {
        FacebookBridge.logTutorialCompletion("intro", "t1", true);
        JSONObject event = lastEvent();
        assertEquals("fb_mobile_tutorial_completion", event.getString("_eventName"));
        // The three parameters are joined with "|" to be checked in one assertion; true is logged
        // as "1".
        assertEquals("intro|t1|1", event.getString("fb_content") + "|" + event.getString("fb_content_id")
                + "|" + event.getString("fb_success"));

        FacebookBridge.logLevelAchieved("7");
        event = lastEvent();
        assertEquals("fb_mobile_level_achieved", event.getString("_eventName"));
        assertEquals("7", event.getString("fb_level"));

        FacebookBridge.logCompleteRegistration("email");
        event = lastEvent();
        assertEquals("fb_mobile_complete_registration", event.getString("_eventName"));
        assertEquals("email", event.getString("fb_registration_method"));
    }

    private Intent startedIntent() {
        // Returns null when nothing else was started, so .intent then throws NullPointerException.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void deliver(Intent request, int resultCode, Intent result) {
        // The shadow calls SplashActivity's onActivityResult with the request code of the given
        // intent, which forwards it to callbackManager.
        shadowOf(activity).receiveResult(request, resultCode, result);
    }

    private static AccessToken token(String token, String userId) {
        // Null dates take the SDK's defaults, so this token is not expired, unlike the Date(0)
        // one.
        return new AccessToken(token, FacebookSdk.getApplicationId(), userId, Arrays.asList("email"),
                null, null, null, null, null);
    }

    /** The JSON text that the engine passed to the Lua function, or null when none was answered. */
    private static String answer(int handler) {
        String found = null;
        // Keeps the last match, so a repeated answer gives the latest; the trailing space in the
        // prefix stops handler 1 from matching "callLuaFunctionWithString 10 ...".
        for (String line : engineLog("callLuaFunctionWithString " + handler + " ")) found = line;
        return found;
    }

    private static int releases(int handler) {
        return engineLog("releaseLuaFunction " + handler).size();
    }

    private static List<String> engineLog(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            // Only the text after the prefix is kept.
            if (item.msg.startsWith(prefix)) lines.add(item.msg.substring(prefix.length()));
        }
        return lines;
    }

    /** The last event that the SDK created, as it logs it. */
    private static JSONObject lastEvent() throws JSONException {
        String created = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // Keeps the last created event; when none was logged, created stays null and the
            // substring below throws NullPointerException.
            if (item.msg.startsWith("Created app event")) created = item.msg;
        }
        // Cuts from the first { to the last }, which is the event's JSON object within the
        // message.
        return new JSONObject(created.substring(created.indexOf('{'), created.lastIndexOf('}') + 1));
    }
}
