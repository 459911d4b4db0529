/*
 * Applies the anti-addiction rules from GameConf at login. onLogin refuses with a toast while
 * canLogin is false. Otherwise, for a non-adult player with a positive cutdown, it schedules a
 * one-shot task on the UI thread handler. That task shows an uncancellable dialog whose only
 * button finishes the game activity.
 */
package com.fensatec.game.sdk.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.fensatec.FNContext;
import com.fensatec.IFNAntiAddictionHandler;
import com.fensatec.conf.GameConf;
import com.fensatec.util.Minor;
import com.fensatec.util.ToastUtil;

/**
 * The anti-addiction rules on GameConf's fcm fields: no login while can_login is false, and a
 * minor's play ends after cutdown seconds.
 */
public class AntiAddiction implements IFNAntiAddictionHandler {
    private static final AntiAddiction INSTANCE = new AntiAddiction();

    /**
     * Pending end-of-play task, or null; kept so the next onLogin can remove it from the handler.
     */
    private Runnable endPlayTask;

    public static AntiAddiction getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean onLogin() {
        if (!GameConf.canLogin) {
            ToastUtil.toast("根据防沉迷规定，当前时段无法登录游戏");
            return false;
        }
        Handler handler = FNContext.getInstance().getUiThreadHandler();
        // Removing the old task first makes a repeated login restart the countdown instead of
        // leaving two timers running.
        if (endPlayTask != null) {
            handler.removeCallbacks(endPlayTask);
            endPlayTask = null;
        }
        if (GameConf.minorLevel != Minor.ADULT && GameConf.cutdown > 0) {
            endPlayTask = new Runnable() {
                @Override
                public void run() {
                    endPlay();
                }
            };
            // cutdown is in seconds, so 1800 gives a delay of 1,800,000 ms; the long literal makes
            // the multiplication long.
            handler.postDelayed(endPlayTask, GameConf.cutdown * 1000L);
        }
        return true;
    }

    private void endPlay() {
        final Activity activity = FNContext.getInstance().getGameActivity();
        // A missing or finishing activity can't host the dialog, so the timeout is dropped without
        // notice.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("防沉迷提示")
                .setMessage("您今日的游戏时间已用完，游戏即将退出")
                .setCancelable(false)
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
