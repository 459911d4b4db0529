/*
 * Shows short toasts and writes their text to the log; only BOTTOM skips setGravity.
 */
package com.fensatec.util;

import android.view.Gravity;
import android.widget.Toast;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

/** Short toasts on the application context; callers are on the UI thread. */
public class ToastUtil {

    public static void toast(String msg) {
        Toast(msg, Gravity.BOTTOM);
    }

    public static void Toast(String msg, int gravity) {
        FNLog.i("ToastUtil", msg);
        Toast toast = Toast.makeText(FNContext.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT);
        // Bottom is the toast's default position; any other gravity is set with zero offsets.
        if (gravity != Gravity.BOTTOM) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
