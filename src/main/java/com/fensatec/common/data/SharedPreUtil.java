/*
 * Reads, writes and removes string values in the SDK's single private preferences file.
 */
package com.fensatec.common.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage of the SDK, kept in one private preferences file.
 */
public class SharedPreUtil {
    private static final String FILE_NAME = "fn_sdk_china";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context lets any context be passed in while all callers
        // share the same file.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background, but getString sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
