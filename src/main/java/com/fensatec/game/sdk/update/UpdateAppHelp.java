/*
 * Decides whether the installed app is too old. checkUpdate compares the package's versionName
 * against GameConf.MandatoryUpdateVersion part by part as numbers. When the app is behind, it sets
 * GameConf.isForceUpdate and calls onAppUpdate on every analysis provider. Nothing happens while
 * no mandatory version is configured.
 */
package com.fensatec.game.sdk.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;

public class UpdateAppHelp {
    private static final String TAG = "UpdateAppHelp";

    /** An app older than the config's mandatory version must update; the providers are told. */
    public static void checkUpdate() {
        if (TextUtils.isEmpty(GameConf.MandatoryUpdateVersion)) {
            return;
        }
        String appVersion = getAppVersion();
        FNLog.d(TAG, "checkUpdate >> app:" + appVersion + " mandatory:" + GameConf.MandatoryUpdateVersion);
        if (compareVersion(appVersion, GameConf.MandatoryUpdateVersion) < 0) {
            GameConf.isForceUpdate = true;
            FNContext.getInstance().forEachProvider(BaseAnalysisProvider::onAppUpdate);
        }
    }

    private static String getAppVersion() {
        Context context = FNContext.getInstance().getApplicationContext();
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing package or versionName yields "", which parses as 0 and so is older than
            // any mandatory version with a positive part.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Dotted versions compared part by part as numbers: 1.2.10 is newer than 1.2.9. */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // The shorter version is padded with 0, so 1.2 equals 1.2.0; 1.2.10 against 1.2.9 stops at
        // the third part, where 10 > 9, and returns a positive value.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(part(pa, i), part(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // A part that isn't an integer, such as "1b" or "", counts as 0.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
