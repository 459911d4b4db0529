package com.fensatec.common.log;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * The SDK's logcat front end: every line goes out under one tag prefix, so the whole SDK can be
 * filtered at once.
 */
public class FNLog {
    private static final String PREFIX = "FN-";
    private static final String DEFAULT_TAG = "SDK";

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(PREFIX + tag, msg, tr);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(PREFIX + tag, msg, tr);
    }

    /** Logs the message and shows it as a short toast; a null context only logs. */
    public static void toast(Context context, String msg) {
        i(DEFAULT_TAG, "toast: " + msg);
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
