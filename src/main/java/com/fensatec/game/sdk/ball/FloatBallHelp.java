/*
 * Keeps at most one floating "账号" button and puts it on the current game activity. show() marks it
 * wanted; updateShow() re-adds it when the game activity changes. A tap opens a two-item menu.
 * Without a bound phone, either choice opens the bind page. With a bound phone, the backend first
 * sends a code to it, and the chosen page opens with the masked number from the reply. Failures
 * appear only as a toast.
 */
package com.fensatec.game.sdk.ball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountBaseFragment;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.ToastUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The small floating button on the game activity after login. A tap offers the phone page and the
 * password page; with a bound phone, a code goes to it first and the page opens with its number.
 */
public class FloatBallHelp {
    /**
     * Once set, it stays set, since nothing here resets it; later updateShow calls can then bring
     * the ball back on a new game activity.
     */
    private static boolean shown;
    /**
     * The ball's context is the activity it was built for, which is how updateShow tells whether
     * it is already shown there.
     */
    private static TextView ball;

    public static void show() {
        shown = true;
        updateShow();
    }

    /** Puts the ball on the current game activity, unless it is already there. */
    public static void updateShow() {
        final Activity activity = FNContext.getInstance().getGameActivity();
        // It returns without doing anything when the ball isn't wanted, when there is no game
        // activity yet, or when the ball already sits on this activity.
        if (!shown || activity == null || (ball != null && ball.getContext() == activity)) {
            return;
        }
        // The old ball is removed from its previous activity before a new one is built, so only
        // one exists.
        destroy();
        ball = new TextView(activity);
        ball.setText("账号");
        ball.setTextColor(Color.WHITE);
        ball.setBackgroundColor(0xFFC46612);
        ball.setGravity(Gravity.CENTER);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens on the activity the ball was created for.
                showMenu(activity);
            }
        });
        // A 48dp square; at density 3.0 that is 48 × 3 + 0.5 = 144.5, truncated to 144 pixels.
        int size = DensityUtil.dp2px(activity, 48);
        // Added over the activity's content, centered vertically on the leading edge.
        activity.addContentView(ball, new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public static void destroy() {
        // A ball that isn't attached to a parent is only forgotten.
        if (ball != null && ball.getParent() instanceof ViewGroup) {
            ((ViewGroup) ball.getParent()).removeView(ball);
        }
        ball = null;
    }

    private static void showMenu(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"绑定手机", "修改密码"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 (bind phone) goes to the rebind page with code type "maskedTel";
                        // item 1 (change password) goes to the password page with "updatePwd".
                        if (which == 0) {
                            openPage(activity, AccountTabActivity.PAGE_ACCOUNT_REBIND, "maskedTel");
                        } else {
                            openPage(activity, AccountTabActivity.PAGE_ACCOUNT_PWD, "updatePwd");
                        }
                    }
                })
                .show();
    }

    /** Unbound: the bind page, set to go on to the password page when that was asked for. */
    private static void openPage(final Activity activity, final String page, String maskedTelType) {
        // With no bound phone no code can be sent, so the bind page opens instead.
        if (!FNUserinfo.getInstance().IsBindTel) {
            Intent intent = new Intent(activity, AccountTabActivity.class);
            intent.putExtra(AccountTabActivity.ROUTER_PAGE, AccountTabActivity.PAGE_ACCOUNT_BIND);
            // The bind page is told to continue to the password page only when the password page
            // was chosen; choosing bind phone leaves it out.
            if (AccountTabActivity.PAGE_ACCOUNT_PWD.equals(page)) {
                intent.putExtra(AccountBaseFragment.BING_TYPE, AccountTabActivity.PAGE_ACCOUNT_PWD);
            }
            activity.startActivity(intent);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // These are sent to the backend to have a code sent to the bound phone.
        params.put("maskedTelType", maskedTelType);
        params.put("userid", FNUserinfo.getInstance().Openid);
        AccountHelp.requestMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                Intent intent = new Intent(activity, AccountTabActivity.class);
                intent.putExtra(AccountTabActivity.ROUTER_PAGE, page);
                // optString gives an empty string when the reply has no "tel".
                intent.putExtra(AccountBaseFragment.MASKED_TEL, data.optString("tel"));
                activity.startActivity(intent);
            }

            @Override
            public void onFail(int ret, String msg) {
                // On failure the backend's message is shown as a toast and no page opens.
                ToastUtil.toast(msg);
            }
        });
    }
}
