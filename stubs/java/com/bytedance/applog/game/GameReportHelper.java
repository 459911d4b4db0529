/*
 * Stand-in for the ByteDance (TouTiao / Ocean Engine) analytics SDK, which Maven Central does not
 * serve. It keeps no data and sends nothing: each call writes one log line, tag "ByteDanceStub",
 * with its arguments.
 */
package com.bytedance.applog.game;

import android.util.Log;

/**
 * Unlike the ByteDance helper, which turns each of these calls into an event for AppLog to upload,
 * this one only writes a log line, so nothing here depends on AppLog.init having run.
 */
public final class GameReportHelper {
    private static final String TAG = "ByteDanceStub";

    public static void onEventRegister(String type, boolean success) {
        Log.i(TAG, "onEventRegister(" + type + ", " + success + ")");
    }

    public static void onEventLogin(String type, boolean success) {
        Log.i(TAG, "onEventLogin(" + type + ", " + success + ")");
    }

    public static void onEventCreateGameRole(String roleId) {
        Log.i(TAG, "onEventCreateGameRole(" + roleId + ")");
    }

    public static void onEventUpdateLevel(int level) {
        Log.i(TAG, "onEventUpdateLevel(" + level + ")");
    }

    public static void onEventAccessAccount(String type, boolean success) {
        Log.i(TAG, "onEventAccessAccount(" + type + ", " + success + ")");
    }

    public static void onEventQuest(String questId, String questType, String questName, int questNo, boolean success, String desc) {
        Log.i(TAG, "onEventQuest(" + questId + ", " + questType + ", " + questName + ", " + questNo + ", " + success + ", " + desc + ")");
    }

    public static void onEventCheckOut(String contentType, String contentName, String contentId, int contentNum,
                                       boolean virtualCurrency, String virtualCurrencyType, String currency,
                                       boolean success, int amount) {
        Log.i(TAG, "onEventCheckOut(" + contentType + ", " + contentName + ", " + contentId + ", " + contentNum + ", "
                + virtualCurrency + ", " + virtualCurrencyType + ", " + currency + ", " + success + ", " + amount + ")");
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNum,
                                       String channel, String currency, boolean success, int amount) {
        Log.i(TAG, "onEventPurchase(" + contentType + ", " + contentName + ", " + contentId + ", " + contentNum + ", "
                + channel + ", " + currency + ", " + success + ", " + amount + ")");
    }
}
