/*
 * Stand-in for the ByteDance (TouTiao / Ocean Engine) analytics SDK, which Maven Central does not
 * serve. It keeps no data and sends nothing: each call writes one log line, tag "ByteDanceStub",
 * with its arguments.
 */
package com.bytedance.ads.convert;

import android.content.Context;
import android.util.Log;

import com.bytedance.applog.AppLog;

public class BDConvert {
    private static final BDConvert INSTANCE = new BDConvert();

    public static BDConvert getInstance() {
        return INSTANCE;
    }

    public void init(Context context, AppLog appLog) {
        Log.i("ByteDanceStub", "BDConvert.init()");
    }
}
