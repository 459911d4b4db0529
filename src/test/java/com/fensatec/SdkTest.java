package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountBaseFragment;
import com.fensatec.game.sdk.ball.FloatBallHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.game.sdk.pay.PaySelectActivity;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.PayStatus;
import com.fensatec.third.weixin.WXEntryActivity;
import com.fensatec.user.FNUserinfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import example.GameActivity;
import standin.BackendStandIn;

/**
 * Starts the backend stand-in, sets the game's meta-data as its manifest would, and starts the
 * SDK as the game does; then helpers to wait for the background work and to follow started pages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected BackendStandIn backend;
    protected Application app;

    @Before
    public void startSdk() throws Exception {
        ShadowLog.clear();
        backend = new BackendStandIn(0);
        app = RuntimeEnvironment.getApplication();
        setMeta("FN_CGI_PREFIX", backend.url());
        setMeta("FN_APP_ID", "10001");
        setMeta("FN_LOGIN_METHODS", "TEL,PASSWORD,WX,QQ,TAP");
        setMeta("FN_PAY_METHODS", "WX,ALI");
        setMeta("FN_PRIVACY_URL", backend.url() + "/box/links/privacy");
        setMeta("FN_GAME_PLATFORM", "");
        setMeta("FN_WX_APP_ID", "wx0001");
        FNUserinfo.getInstance().update(new JSONObject()
                .put("fn_uid", "").put("openid", "").put("token", "").put("login_type", 0).put("is_bind_tel", false));
        GameConf.isClientPostback = false;
        GameConf.postbackTtl = -1;
        GameConf.delayPayList = null;
        GameConf.isForceUpdate = false;
        FNPurchaseManager.getInstance().getPurchaseChannels().clear();
        GameConf.MandatoryUpdateVersion = "";
        ReflectionHelpers.setStaticField(FloatBallHelp.class, "shown", false);
        start();
        await("config", () -> logCount("onVersionCheckUpdate") == 1);
    }

    /** The game's start of the SDK. */
    protected void start() {
        FNContext.getInstance().init(app);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void setMeta(String name, String value) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(name, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, while background requests go on. */
    protected static void await(String what, BooleanSupplier condition) {
        await(what, condition, 0);
    }

    /** As await, with the UI thread's clock moving on by 100 ms each round, for delayed work. */
    protected static void awaitClock(String what, BooleanSupplier condition) {
        await(what, condition, 100);
    }

    private static void await(String what, BooleanSupplier condition, long stepMillis) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected GameActivity startGame() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** A tap as if 2 s had passed: the pages' fast-click guard, on the wall clock, lets it through. */
    protected static void tap(View view) {
        ReflectionHelpers.setStaticField(AccountBaseFragment.class, "lastClickTime", 0L);
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Ticks the terms box of a login page unless it is ticked. */
    protected static void agree(Activity page, int protocolId) {
        ImageView protocol = page.findViewById(protocolId);
        if (!Boolean.TRUE.equals(protocol.getTag())) {
            tap(protocol);
        }
    }

    /** Logs in on an open phone login page with the code that the stand-in sent. */
    protected void phoneLogin(Activity page, String tel) {
        agree(page, R.id.phone_login_cb_protocol);
        type(page, R.id.phone_login_et_phone_num, tel);
        tap(page.findViewById(R.id.phone_login_tv_send_phone_code));
        await("sms code", () -> backend.smsCode(tel) != null);
        type(page, R.id.phone_login_et_phone_code, backend.smsCode(tel));
        tap(page.findViewById(R.id.phone_login_btn_login));
    }

    /** The game's login through the account page, with the account methods only. */
    protected GameActivity loginByAccount(String name, String pwd) {
        setMeta("FN_LOGIN_METHODS", "PASSWORD");
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        agree(page, R.id.account_login_cb_protocol);
        type(page, R.id.account_login_et_account_name, name);
        type(page, R.id.account_login_et_account_pwd, pwd);
        tap(page.findViewById(R.id.account_login_btn_login));
        await("login", () -> game.status.getText().toString().startsWith("login: success"));
        return game;
    }

    /** The account pages opened on a router page, with extras in name, value pairs. */
    protected AccountTabActivity page(String routerPage, String... extras) {
        Intent intent = new Intent(app, AccountTabActivity.class).putExtra(AccountTabActivity.ROUTER_PAGE, routerPage);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        AccountTabActivity activity = Robolectric.buildActivity(AccountTabActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static Object fragment(AccountTabActivity page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout);
    }

    /** The game's login through the phone page; the game is left on its activity, logged in. */
    protected GameActivity loginByPhone(String tel) {
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        phoneLogin(open(AccountTabActivity.class), tel);
        await("login", () -> game.status.getText().toString().startsWith("login: success"));
        return game;
    }

    /** The page that the code started last, created and resumed. */
    protected <T extends Activity> T open(Class<T> page) {
        return launch(page).get();
    }

    /** As open, with the page's controller, to play its lifecycle. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> page) {
        await("start of " + page.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        idle();
        return controller;
    }

    /** A login notifier that writes what it hears into result[0]. */
    protected static FNLoginNotifier notifier(final String[] result) {
        return new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                result[0] = "success " + userinfo.loginType;
            }

            @Override
            public void onCancel() {
                result[0] = "cancel";
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                result[0] = "failed " + errorCode + " " + errorMsg;
            }
        };
    }

    /** The game's pay through sandbox pay, with the order marked paid at the stand-in. */
    protected void paySandboxPaid(GameActivity game) {
        tap(withText(game.getWindow().getDecorView(), "支付"));
        PaySelectActivity select = open(PaySelectActivity.class);
        String before = backend.lastOrderId();
        tap(withText(select.findViewById(R.id.pay_select_ll_channels), "沙盒支付"));
        await("order", () -> backend.lastOrderId() != null && !backend.lastOrderId().equals(before)
                && FNOrderResult.getInstance().status == PayStatus.PAYING);
        backend.markPaid(backend.lastOrderId());
        awaitClock("paid", () -> game.status.getText().toString().equals("pay: success " + backend.lastOrderId()));
    }

    /** WeChat's part: its package is on the device. */
    protected void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's part: its reply intent to the game's entry activity, signed as WeChat signs it. */
    protected void weChatReplies(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=wx0001";
        Intent intent = new Intent(app, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 0)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType());
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
    }

    /** Whether a log line holds the text, such as the analytics stand-in's lines. */
    protected static boolean logged(String text) {
        return logCount(text) > 0;
    }

    protected static int logCount(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /** The first view under root that shows the text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
