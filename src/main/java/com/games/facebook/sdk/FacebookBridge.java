/*
 * Connects Lua game code to the Facebook Android SDK for login, link sharing and app event
 * logging. A single, lazily created instance holds the activity, the callback manager, the share
 * dialog and the share callback. init must run before requestLogin, share or the logging methods,
 * because they all read those fields. Login and share each keep one pending Lua handler in a
 * static field. A new request releases the previous handler, and each reply sends a JSON string
 * with result 0 for success, 1 for cancel or 2 for error, then resets the handler to 0.
 */
package com.games.facebook.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.main.module.SplashActivity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBridge {
    private static final String LOG_TAG = "FBSdk";
    /**
     * Created on the first getInstance call and then shared by every static method.
     */
    private static FacebookBridge instance = null;
    private SplashActivity activity = null;
    private ShareDialog shareDialog = null;
    /**
     * One manager carries both the login registration and the share dialog registration made in
     * initialize.
     */
    public CallbackManager callbackManager = null;
    static int pendingHandler = 0;
    /**
     * Lua function id awaiting the login reply; 0 means none is pending.
     */
    private static int loginHandler = 0;
    private static int shareHandler = 0;

    /**
     * Computed once in initialize, so share uses the answer from init time.
     */
    private boolean canShowShareDialog = false;

    private FacebookCallback<Sharer.Result> shareCallback = null;

    /**
     * True only for an active current token whose granted permissions include "publish_actions".
     */
    private static boolean hasPublishPermission() {
        return AccessToken.isCurrentAccessTokenActive()
                && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions");
    }

    static void requestLogin(int handler) {
        // Frees the previous Lua function before it is overwritten, so an unanswered earlier
        // request gets no reply.
        if (loginHandler > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginHandler);
        }
        loginHandler = handler;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With an unexpired token already present, the answer is sent at once. Otherwise the answer
        // comes later through the login callback registered in initialize.
        if(accessToken != null && !accessToken.isExpired())
        {
            String tokenId = accessToken.getToken();
            String userId = accessToken.getUserId();
            Log.i(LOG_TAG, "UserID:" + userId);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", 0);
                jsonObject.put("token", tokenId);
                jsonObject.put("userId", userId);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCallback.invoke(loginHandler, jsonObject.toString());
            // Clearing the handler keeps the next request from releasing a function that has
            // already been answered.
            loginHandler = 0;
        }
        else {
            // Asks only for the "email" read permission, and needs the activity stored by init.
            LoginManager.getInstance().logInWithReadPermissions(FacebookBridge.getInstance().activity, Arrays.asList("email"));
        }
    }

    private void initialize()
    {
        // On a repeated init the existing manager is kept.
        if(callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        // A null or expired token sends nothing, and loginHandler stays set.
                        if(accessToken != null && !accessToken.isExpired())
                        {
                            String tokenId = accessToken.getToken();
                            String userId = accessToken.getUserId();
                            Log.i(LOG_TAG, "UserID:" + userId);

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("result", 0);
                                jsonObject.put("token", tokenId);
                                jsonObject.put("userId", userId);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            LuaCallback.invoke(loginHandler, jsonObject.toString());
                            loginHandler = 0;
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i(LOG_TAG, "Request canCel");

                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Cancel maps to result 1, matching the share callback's code.
                            jsonObject.put("result", 1);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        LuaCallback.invoke(loginHandler, jsonObject.toString());
                        loginHandler = 0;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        String exception = error.getMessage();
                        Log.i(LOG_TAG, "Request error" + exception);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Errors map to result 2 and carry the SDK message, for example
                            // {"result":2,"error":"..."}.
                            jsonObject.put("result", 2);
                            jsonObject.put("error", exception);
                        }
                        catch (JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                        LuaCallback.invoke(loginHandler, jsonObject.toString());
                        loginHandler = 0;
                    }
                });

        // Built from the activity field, so init must assign activity before initialize runs.
        shareDialog = new ShareDialog(activity);

        // Kept as a field so share can pass the same callback to ShareApi when the dialog is not
        // available.
        shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // A completed share is a success, with or without a post id.
                    jsonObject.put("result", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuaCallback.invoke(shareHandler, jsonObject.toString());
                shareHandler = 0;
            }

            @Override
            public void onCancel() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", 1);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                LuaCallback.invoke(shareHandler, jsonObject.toString());
                shareHandler = 0;
            }

            @Override
            public void onError(FacebookException error) {
                String exception = error.getMessage();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", 2);
                    jsonObject.put("error", exception);
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                LuaCallback.invoke(shareHandler, jsonObject.toString());
                shareHandler = 0;
            }
        };

        // Dialog results arrive through the same callback manager as login results.
        shareDialog.registerCallback(callbackManager, shareCallback);
    }

    public static void share(int handler, String text, String url)
    {
        // Same release-then-replace rule as requestLogin: only the newest share handler is
        // answered.
        if(shareHandler > 0)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(shareHandler);
        }

        shareHandler = handler;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

        if(text.length() > 0) {
            builder.setQuote(text);
        }

        if(url.length() > 0) {
            builder.setContentUrl(Uri.parse(url));
        }

        ShareLinkContent content = builder.build();
        // Fallback order is dialog first, then a direct API share, but only if the token holds
        // publish permission; otherwise the reply is an error.
        if (getInstance().canShowShareDialog) {
            getInstance().shareDialog.show(content);
        }
        else if(accessToken == null || !hasPublishPermission())
        {
            JSONObject jsonObject = new JSONObject();
            try {
                // Reply is {"result":2,"error":"noPermission"}, sent at once.
                jsonObject.put("result", 2);
                jsonObject.put("error", "noPermission");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            LuaCallback.invoke(shareHandler, jsonObject.toString());
            shareHandler = 0;
        }
        else {
            // No share dialog available: share directly through the API
            ShareApi.share(content, getInstance().shareCallback);
        }
    }

    public static FacebookBridge getInstance()
    {
        // Lazy creation; the instance has no activity until init is called.
        if(instance == null) {
            instance = new FacebookBridge();
        }

        return instance;
    }
    public void init(SplashActivity activityContext)
    {
        activity = activityContext;
        // An exception from initialize is printed and swallowed, so fields set after the failing
        // step stay at their defaults.
        try
        {
            initialize();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void logTutorialCompletion(String fb_content, String fb_content_id, boolean fb_success){
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        Bundle parameters = new Bundle();
        parameters.putString("fb_content", fb_content);
        parameters.putString("fb_content_id", fb_content_id);
        // The boolean is stored as 1 or 0 because the bundle carries it as an int.
        parameters.putInt("fb_success", fb_success ? 1 : 0);

        logger.logEvent("fb_mobile_tutorial_completion", parameters);
    }

    public static void logEvent(String eventName)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        logger.logEvent(eventName);
    }
    public static void logPurchase(float price){
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        // The currency is fixed to the one for the Hindi–India locale, whatever the device locale
        // is.
        Currency currency = Currency.getInstance(new Locale("hi", "IN"));
        // Going through the string keeps the short decimal form. For example, 0.1f becomes 0.1,
        // not the binary expansion 0.100000001490116....
        BigDecimal amount = new BigDecimal(String.valueOf(price)); // send price to logPurchase as a BigDecimal
        logger.logPurchase(amount, currency);
    }

    public static void logEventWithJson(String eventName, String jsonString){

        // An empty JSON string logs the bare event with no parameters.
        if(jsonString.length() == 0)
        {
            logEvent(eventName);
            return;
        }
        Bundle parameters = new Bundle();
        try
        {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                // Every value is sent as a string. For example, {"lvl":3,"ok":true} gives "3" and
                // "true".
                parameters.putString( key, String.valueOf(json.get(key)));
            }
        }
        catch (JSONException ex)
        {
            // If parsing fails in the constructor, the bundle stays empty and the event is still
            // logged below.
            ex.printStackTrace();
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        logger.logEvent(eventName,parameters);

    }

    static void logout() {
        // Clears the SDK login state only; pending Lua handlers are left as they are.
        LoginManager.getInstance().logOut();
    }

    public static void logValueEvent(String eventName, double value){
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        // Logs the event with a numeric value and no parameters.
        logger.logEvent(eventName, value );
    }
    public static void logEventWithValueAndJson(String eventName, double value, String jsonString){

        Bundle parameters = new Bundle();
        try
        {
            // No empty-string shortcut here. "" fails to parse, the exception is caught, and the
            // event is logged with the value and an empty bundle.
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                parameters.putString( key, String.valueOf(json.get(key)));
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        logger.logEvent( eventName, value,parameters );
    }



    public static void logLevelAchieved(String fb_level){
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        Bundle parameters = new Bundle();
        // Uses the SDK's standard level-achieved event name, with the level passed as a string.
        parameters.putString("fb_level", fb_level);

        logger.logEvent("fb_mobile_level_achieved", parameters);
    }

    public static void logCompleteRegistration(String method){
        AppEventsLogger logger = AppEventsLogger.newLogger(getInstance().activity);
        Bundle parameters = new Bundle();
        // The registration method goes under the standard fb_registration_method key.
        parameters.putString("fb_registration_method", method);

        logger.logEvent("fb_mobile_complete_registration", parameters);
    }
}
