/*
 * Passes one string to the Lua function that a handler refers to, then releases the handler, so
 * callers invoke each handler once.
 */
package com.games.facebook.sdk;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Answers a waiting Lua function, then releases it: an answered handler is not waiting any more.
 */
public class LuaCallback {
    public static void invoke(int handler, String value) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, value);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
    }
}
