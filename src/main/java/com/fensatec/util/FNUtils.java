/*
 * Reads the app's manifest meta-data, where a missing value becomes "", and splits the comma lists
 * of login and pay methods from it. Also hides the keyboard, opens a url in the browser, and
 * reports the default locale and time zone. Every method is static and uses no state of its own.
 */
package com.fensatec.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FNUtils {
    private static final String TAG = "FNUtils";

    /** The application's meta-data value as a String, "" when it is absent. */
    public static String getApplicationMetaData(String name) {
        Context context = FNContext.getInstance().getApplicationContext();
        try {
            // Without GET_META_DATA the returned info carries no metaData bundle.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // get, not getString, so numeric values also work: an integer meta-data 10001 comes
            // back as "10001".
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This is only thrown if the app's own package is not found; the result is then "".
            FNLog.e(TAG, "getApplicationMetaData: " + e);
        }
        return "";
    }

    /** FN_LOGIN_METHODS, comma-separated: TEL, PASSWORD, WX, QQ, TAP. */
    public static List<String> getLoginMethodList() {
        return getMethodList("FN_LOGIN_METHODS");
    }

    /** FN_PAY_METHODS, comma-separated: WX, ALI. */
    public static List<String> getPayMethodList() {
        return getMethodList("FN_PAY_METHODS");
    }

    private static List<String> getMethodList(String name) {
        List<String> list = new ArrayList<>();
        // Blanks are trimmed and empty items dropped: " WX, ,ALI" gives [WX, ALI], and an absent
        // value ("") gives an empty list.
        for (String method : getApplicationMetaData(name).split(",")) {
            if (!method.trim().isEmpty()) {
                list.add(method.trim());
            }
        }
        return list;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system may return no input service; the keyboard is then left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Opens the url in the system browser. */
    public static void jumpBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed to start an activity from a non-activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Language tag such as zh-CN. */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /** Time zone id such as Asia/Shanghai. */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
