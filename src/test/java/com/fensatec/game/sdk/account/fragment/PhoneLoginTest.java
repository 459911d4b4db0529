/*
 * Covers phone login. The game's login button opens PhoneLoginFragment, and the phone and code
 * checks each have their own toast. The right SMS code logs in, saves the number and a token,
 * records consent, and reports register and login events. The other tests cover a channel login
 * through FNLoginManager that reports to its notifier, automatic login from a saved token, and the
 * fallback to the phone page when the account query fails or the token is refused.
 */
package com.fensatec.game.sdk.account.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.SdkTest;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.user.FNUserinfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import example.GameActivity;

public class PhoneLoginTest extends SdkTest {
    private static final String TEL = "13800000001";

    @Test
    public void gameLoginOpensPhonePageAndLogsInWithTheSmsCode() throws Exception {
        // The login reply carries delay_pay_list as JSON null, so the login below must complete
        // with that field null.
        backend.loginExtras.put("delay_pay_list", JSONObject.NULL);
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout) instanceof PhoneLoginFragment);
        agree(page, R.id.phone_login_cb_protocol);

        // "1234" fails the phone format, so no code is requested.
        type(page, R.id.phone_login_et_phone_num, "1234");
        tap(page.findViewById(R.id.phone_login_tv_send_phone_code));
        awaitToast("手机号格式不正确");

        type(page, R.id.phone_login_et_phone_num, TEL);
        tap(page.findViewById(R.id.phone_login_tv_send_phone_code));
        // The send button's text ending in "s" marks the countdown, which starts only after a
        // valid number is sent.
        await("countdown", () -> ((TextView) page.findViewById(R.id.phone_login_tv_send_phone_code)).getText().toString().endsWith("s"));

        // "123" is too short and gets its own toast; the wrong six-digit code below draws another
        // toast, and the login button must stay clickable afterward.
        type(page, R.id.phone_login_et_phone_code, "123");
        tap(page.findViewById(R.id.phone_login_btn_login));
        awaitToast("验证码不正确");

        // 000000, or 111111 when the real code is 000000, so the code is always wrong.
        String wrong = backend.smsCode(TEL).equals("000000") ? "111111" : "000000";
        type(page, R.id.phone_login_et_phone_code, wrong);
        tap(page.findViewById(R.id.phone_login_btn_login));
        awaitToast("验证码错误");
        assertTrue(page.findViewById(R.id.phone_login_btn_login).isClickable());

        type(page, R.id.phone_login_et_phone_code, backend.smsCode(TEL));
        tap(page.findViewById(R.id.phone_login_btn_login));
        // The status must equal "login: success " followed by the FnUid the user info singleton
        // now holds.
        await("login", () -> game.status.getText().toString().equals("login: success " + FNUserinfo.getInstance().FnUid));
        assertTrue(page.isFinishing());
        assertEquals(TEL, SharedPreUtil.getString(app, "loginTel", ""));
        // The saved phone token must start with "rt"; savedTokenLogsInAutomatically relies on this
        // saved token.
        assertTrue(SharedPreUtil.getString(app, "loginTelToken", "").startsWith("rt"));
        // first login: consent recorded, the providers heard of the new account and the login
        assertTrue(FNContext.isCheckPrivacy);
        assertTrue(logged("AppLog.init(") && logged("onEventRegister(4, true)") && logged("onEventLogin(4, true)"));
        // the page's step and the step of each of the two logins sent reached the backend
        assertEquals(3, backend.count("/box/app/step"));
        // the saved consent is told at the next start
        ShadowLog.clear();
        // The log was cleared just before, so the AppLog.init line found must come from this init
        // call.
        FNContext.getInstance().init(app);
        assertTrue(logged("AppLog.init("));
    }

    @Test
    public void channelLoginReportsToItsCaller() {
        startGame();
        // The single-slot array receives the notifier's result; the test expects "success 4",
        // which matches the method number 4 passed to Login.
        final String[] result = new String[1];
        FNLoginManager.getInstance().Login(4, notifier(result));
        phoneLogin(open(AccountTabActivity.class), TEL);
        await("login", () -> "success 4".equals(result[0]));
    }

    @Test
    public void savedTokenLogsInAutomatically() {
        GameActivity game = loginByPhone(TEL);
        game.status.setText("");
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout) instanceof AutoLoginFragment);
        // The automatic path must first log the user's FnUid through setUserUniqueID, and the
        // backend's login count must then reach 2.
        await("account info", () -> logged("AppLog.setUserUniqueID(" + FNUserinfo.getInstance().FnUid + ")"));
        await("login mission", () -> backend.count("/box/app/login") == 2);
        // The game sees success only after 1.2 s of clock time, so this wait uses awaitClock
        // rather than await.
        awaitClock("login after 1.2 s", () -> game.status.getText().toString().startsWith("login: success"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedAccountQueryOrRefusedTokenShowsThePhonePage() {
        GameActivity game = loginByPhone(TEL);
        // The real fnUid is kept aside; the unknown 999999 makes the account query fail, and the
        // page falls back to phone login.
        String fnUid = SharedPreUtil.getString(app, "fnUid", "");
        SharedPreUtil.putString(app, "fnUid", "999999");
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity failed = open(AccountTabActivity.class);
        await("phone page", () -> failed.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout) instanceof PhoneLoginFragment);

        SharedPreUtil.putString(app, "fnUid", fnUid);
        // With fnUid restored, the token rt-expired is refused; the fallback clears loginTelToken
        // and leaves no loginTelTokenExpired entry.
        SharedPreUtil.putString(app, "loginTelToken", "rt-expired");
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        await("phone page", () -> page.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout) instanceof PhoneLoginFragment);
        assertEquals("", SharedPreUtil.getString(app, "loginTelToken", ""));
        assertNull(SharedPreUtil.getString(app, "loginTelTokenExpired", null));
    }
}
