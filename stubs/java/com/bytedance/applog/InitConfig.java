/*
 * Stand-in for the ByteDance (TouTiao / Ocean Engine) analytics SDK, which Maven Central does not
 * serve. It keeps no data and sends nothing: each call writes one log line, tag "ByteDanceStub",
 * with its arguments.
 */
package com.bytedance.applog;

import android.util.Log;

public class InitConfig {
    private static final String TAG = "ByteDanceStub";
    final String appId;
    final String channel;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
        Log.i(TAG, "InitConfig(" + appId + ", " + channel + ")");
    }

    public void setUriConfig(int uriConfig) {
        Log.i(TAG, "InitConfig.setUriConfig(" + uriConfig + ")");
    }

    public void setImeiEnable(boolean enable) {
        Log.i(TAG, "InitConfig.setImeiEnable(" + enable + ")");
    }

    public void setAutoTrackEnabled(boolean enable) {
        Log.i(TAG, "InitConfig.setAutoTrackEnabled(" + enable + ")");
    }

    public void setEnablePlay(boolean enable) {
        Log.i(TAG, "InitConfig.setEnablePlay(" + enable + ")");
    }

    public void setLogger(ILogger logger) {
        Log.i(TAG, "InitConfig.setLogger(" + logger + ")");
    }

    public void setLogEnable(boolean enable) {
        Log.i(TAG, "InitConfig.setLogEnable(" + enable + ")");
    }

    public void setAutoStart(boolean autoStart) {
        Log.i(TAG, "InitConfig.setAutoStart(" + autoStart + ")");
    }
}
