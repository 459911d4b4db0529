/*
 * Reports a delayed registration and login to GameReportHelper after counting down a number of
 * seconds on a Handler. All state is static and shared by every caller: one Handler, the pending
 * Runnable and a flag. Starting a new countdown cancels the pending one, so only the latest fires.
 */
package com.fensatec.libtoutiao;

import android.os.Handler;
import android.util.Log;

import com.bytedance.applog.game.GameReportHelper;
import com.fensatec.conf.GameConf;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;

public class RegCutDown {
    private final static String Tag = "RegCutDown";

    private static Handler handler;
    private static Runnable runnable;
    private static boolean isFired = false;

    public static void ReportRegister(int RegCutdown) {
        Log.d(Tag,"ReportRegister(" + RegCutdown + ")");
        // A negative value reports nothing, 0 reports at once on the calling thread, and a
        // positive value counts seconds, e.g. 5 becomes a 5000 ms delay.
        if(RegCutdown < 0) {
            Log.d(Tag,"ReportRegister not delay");
            return;
        }

        if(RegCutdown == 0) {
            Log.d(Tag,"ReportRegister instant");
            OnRegister();
            return;
        }
        if(handler != null && runnable != null && !isFired) {
            Log.d(Tag,"ReportRegister remove prev");
            handler.removeCallbacks(runnable);
        }
        if(handler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so the first caller's
            // thread must have one, and later countdowns also run there.
            handler = new Handler();
        }
        isFired = false;
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(Tag,"ReportRegister timer fired");
                OnRegister();
            }
        };
        int ms = RegCutdown * 1000;
        Log.d(Tag,"Register timer  " + ms );
        handler.postDelayed(runnable, ms);
    }
    public static void OnRegister() {
        Log.d(Tag,"OnRegister fired");
        // Setting postbackTtl to -1 makes TouTiaoAnalysisProvider's isRegCustomReport false, so
        // later register and login events are reported directly.
        GameConf.postbackTtl  = -1;

        String loginType = "" + FNUserinfo.getInstance().LoginType;

        GameReportHelper.onEventRegister(loginType, true);
        GameReportHelper.onEventLogin(loginType, true);
        FNMissions.addRegPostbackedMission();
    }

}
