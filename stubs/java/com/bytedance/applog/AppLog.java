/*
 * Stand-in for the ByteDance (TouTiao / Ocean Engine) analytics SDK, which Maven Central does not
 * serve. It keeps no data and sends nothing: each call writes one log line, tag "ByteDanceStub",
 * with its arguments.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static final String TAG = "ByteDanceStub";
    private static final AppLog INSTANCE = new AppLog();

    public static AppLog getInstance() {
        return INSTANCE;
    }

    public static void setEncryptAndCompress(boolean enable) {
        Log.i(TAG, "AppLog.setEncryptAndCompress(" + enable + ")");
    }

    public static void init(Context context, InitConfig config) {
        Log.i(TAG, "AppLog.init(" + config.appId + ", " + config.channel + ")");
    }

    public static void setUserUniqueID(String id) {
        Log.i(TAG, "AppLog.setUserUniqueID(" + id + ")");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "AppLog.onResume()");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "AppLog.onPause()");
    }
}
