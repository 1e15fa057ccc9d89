/*
 * Stand-in for the cocos2d-x engine's Lua bridge, whose real methods are native engine code that
 * is not part of this project. Each method writes one log line with its arguments, so a run shows
 * what Lua was answered, and returns 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        // Only logs, where the engine's call releases its reference to the Lua function.
        Log.i(TAG, "releaseLuaFunction " + luaFunctionId);
        return 0;
    }
}
