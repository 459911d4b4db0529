/*
 * Stand-in for the ByteDance (TouTiao / Ocean Engine) analytics SDK, which Maven Central does not
 * serve. It keeps no data and sends nothing: each call writes one log line, tag "ByteDanceStub",
 * with its arguments.
 */
package com.bytedance.hume.readapk;

import android.content.Context;
import android.util.Log;

public class HumeSDK {
    private static String channel = "";

    /** The sub-package channel that the ad platform writes into the APK when it packages it. */
    public static void setChannel(String packagedChannel) {
        channel = packagedChannel;
    }

    public static String getChannel(Context context) {
        Log.i("ByteDanceStub", "HumeSDK.getChannel -> " + channel);
        return channel;
    }
}
