/*
 * Exercises the pages built on the retrieve layout, all driven by one input field, a yes and a no
 * button, a back arrow and a tip panel. The flows are retrieving a password by account name,
 * changing it with the bound phone's code, binding a new phone, binding as a step toward a
 * password change, and rebinding from the old phone to a new one. SMS codes are read back from the
 * test backend by phone number. Each test follows the page's steps in order, because a later step
 * relies on the token or state the earlier one left.
 */
package com.fensatec.game.sdk.account.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fensatec.SdkTest;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNUserinfo;

import org.junit.Test;

import example.GameActivity;

/** Password retrieve and change, phone bind and rebind: the pages on the retrieve layout. */
public class AccountSecurityTest extends SdkTest {
    /**
     * TEL is the number bound to accounts that own a phone; masked pages keep its first three and
     * last four digits, giving 138****0009.
     */
    private static final String TEL = "13800000009";
    /**
     * NEW_TEL is the number bound or rebound to; its codes are read from the backend apart from
     * TEL's.
     */
    private static final String NEW_TEL = "13900000002";

    /**
     * Unlike AccountLoginTest's helper, this one casts to TextView, so it also reads descriptions,
     * buttons and tip text, not only input fields.
     */
    private static String text(AccountTabActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void yes(AccountTabActivity page) {
        tap(page.findViewById(R.id.account_retrieve_btn_yes));
    }

    /**
     * The tip panel is the end state for the change, bind and rebind flows; tests wait for it
     * before reading its content.
     */
    private static boolean tipShown(AccountTabActivity page) {
        return page.findViewById(R.id.account_retrieve_cl_tip).getVisibility() == View.VISIBLE;
    }

    @Test
    public void retrievePasswordThenLogInWithIt() {
        // TEL is bound here, so the retrieve flow has a phone to send its code to.
        backend.addAccount("player01", "secret1", TEL);
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        tap(page.findViewById(R.id.account_login_tv_account_retrieve));
        type(page, R.id.account_retrieve_et_input, "player01");
        yes(page);
        // Once the name is accepted, the description ends with the masked TEL. The first code is
        // kept so the test can show that a resend makes it stale.
        await("masked phone", () -> text(page, R.id.account_retrieve_tv_desc).endsWith("138****0009"));
        String first = backend.smsCode(TEL);

        // A five-digit code draws one toast, while a stale six-digit code further down draws a
        // different one from the backend.
        type(page, R.id.account_retrieve_et_input, "12345");
        yes(page);
        awaitToast("验证码不正确");
        // the resend goes to the typed account's phone, logged out as the player is
        tap(page.findViewById(R.id.account_retrieve_tv_send_phone_code));
        // The wait lasts until the backend holds a TEL code that differs from the first one.
        await("new code", () -> backend.smsCode(TEL) != null && !backend.smsCode(TEL).equals(first));
        type(page, R.id.account_retrieve_et_input, first);
        yes(page);
        awaitToast("验证码错误");
        // Only the current code moves the page on to its new-password step.
        type(page, R.id.account_retrieve_et_input, backend.smsCode(TEL));
        yes(page);
        await("password step", () -> text(page, R.id.account_retrieve_tv_desc).startsWith("请输入新密码"));
        type(page, R.id.account_retrieve_et_input, "newpass1");
        yes(page);
        // After the change the page returns to the login form, where the new password must log in;
        // the page finishing stands for success.
        awaitToast("修改密码成功！");
        await("login page", () -> fragment(page) instanceof AccountLoginFragment);

        agree(page, R.id.account_login_cb_protocol);
        type(page, R.id.account_login_et_account_name, "player01");
        type(page, R.id.account_login_et_account_pwd, "newpass1");
        tap(page.findViewById(R.id.account_login_btn_login));
        await("login", page::isFinishing);
    }

    @Test
    public void accountWithoutPhoneLeadsToCustomerService() {
        // No phone is bound, so retrieval cannot send a code.
        backend.addAccount("player02", "secret1", "");
        startGame();
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_RETRIEVE);
        type(page, R.id.account_retrieve_et_input, "player02");
        yes(page);
        awaitToast("该账号未绑定手机号");
        // Without a bound phone, the no button becomes the customer-service entry. Tapping it
        // shows the context text, and yes then opens LinkActivity with a URL that holds
        // direct_send=.
        assertEquals("联系客服", text(page, R.id.account_retrieve_btn_no));
        tap(page.findViewById(R.id.account_retrieve_btn_no));
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_retrieve_tv_context).getVisibility());
        yes(page);
        assertTrue(open(LinkActivity.class).getIntent().getStringExtra("url").contains("direct_send="));
    }

    @Test
    public void changePasswordWithTheCodeOfTheBoundPhone() {
        loginByPhone(TEL);
        // The masked_tel extra starts the page at the code step for the bound TEL.
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_PWD, "masked_tel", "138****0009");
        tap(page.findViewById(R.id.account_retrieve_tv_send_phone_code));
        await("code", () -> backend.smsCode(TEL) != null);
        type(page, R.id.account_retrieve_et_input, backend.smsCode(TEL));
        yes(page);
        await("password step", () -> text(page, R.id.account_retrieve_tv_desc).startsWith("请输入新密码"));
        type(page, R.id.account_retrieve_et_input, "newpass1");
        yes(page);
        await("tip", () -> tipShown(page));
        assertEquals("修改密码成功！", text(page, R.id.account_retrieve_tv_tip_content));

        // with no masked phone the page starts at the password, which needs a code check first
        AccountTabActivity direct = page(AccountTabActivity.PAGE_ACCOUNT_PWD);
        assertTrue(text(direct, R.id.account_retrieve_tv_desc).startsWith("请输入新密码"));
        // newpass2 goes straight to the password step with no code checked in this page.
        type(direct, R.id.account_retrieve_et_input, "newpass2");
        yes(direct);
        awaitToast("验证已失效，请重新验证");
    }

    /** The bind page's steps: the number, its code, the bind. */
    private void bindNewTel(AccountTabActivity page) {
        // The number step comes first; the code can only be requested after it is accepted.
        type(page, R.id.account_retrieve_et_input, NEW_TEL);
        yes(page);
        sendCodeAndBind(page);
    }

    /** The bind page's code step: the code sent to the new number, then the bind. */
    private void sendCodeAndBind(AccountTabActivity page) {
        tap(page.findViewById(R.id.account_retrieve_tv_send_phone_code));
        await("code", () -> backend.smsCode(NEW_TEL) != null);
        type(page, R.id.account_retrieve_et_input, backend.smsCode(NEW_TEL));
        yes(page);
    }

    @Test
    public void bindPhoneKeepsTheNumber() {
        backend.addAccount("player01", "secret1", "");
        loginByAccount("player01", "secret1");
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_BIND);
        // "1380000" has seven digits, so it fails the phone format before any code is sent.
        type(page, R.id.account_retrieve_et_input, "1380000");
        yes(page);
        awaitToast("手机号格式不正确");
        type(page, R.id.account_retrieve_et_input, NEW_TEL);
        yes(page);
        // A code typed before any was sent is refused, and the failure is reported as
        // onEventAccessAccount(tel, false).
        type(page, R.id.account_retrieve_et_input, "000000");
        yes(page);
        awaitToast("验证码错误");
        assertTrue(logged("onEventAccessAccount(tel, false)"));
        sendCodeAndBind(page);
        await("tip", () -> tipShown(page));
        assertEquals("绑定密保手机成功！", text(page, R.id.account_retrieve_tv_tip_content));
        // The bind saves the new number as loginTel and sets IsBindTel on the user info singleton.
        assertEquals(NEW_TEL, SharedPreUtil.getString(app, "loginTel", ""));
        assertTrue(FNUserinfo.getInstance().IsBindTel);
        assertTrue(logged("onEventAccessAccount(tel, true)"));
    }

    @Test
    public void bindForPasswordHandsItsTokenToThePasswordPage() {
        backend.addAccount("player01", "secret1", "");
        loginByAccount("player01", "secret1");
        // With bing_type set to account_pwd, the bind ends on AccountPwdFragment instead of the
        // tip. The new password is then accepted without another code.
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_BIND, "bing_type", "account_pwd");
        bindNewTel(page);
        await("password page", () -> fragment(page) instanceof AccountPwdFragment);
        type(page, R.id.account_retrieve_et_input, "newpass1");
        yes(page);
        await("tip", () -> tipShown(page));
        assertEquals("修改密码成功！", text(page, R.id.account_retrieve_tv_tip_content));
    }

    /** The rebind page's first steps: the old phone's code, then the new number. */
    private void verifyOldPhoneThenEnter(AccountTabActivity page, String newTel) {
        tap(page.findViewById(R.id.account_retrieve_tv_send_phone_code));
        await("old phone code", () -> backend.smsCode(TEL) != null);
        type(page, R.id.account_retrieve_et_input, backend.smsCode(TEL));
        yes(page);
        // The new-number step is recognised by the no button turning INVISIBLE.
        await("new number step", () -> page.findViewById(R.id.account_retrieve_btn_no).getVisibility() == View.INVISIBLE);
        type(page, R.id.account_retrieve_et_input, newTel);
        yes(page);
    }

    @Test
    public void rebindPhoneWithItsBackRules() {
        GameActivity game = loginByPhone(TEL);
        // masked_tel starts the rebind at the old phone's code step.
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_REBIND, "masked_tel", "138****0009");
        View back = page.findViewById(R.id.account_retrieve_iv_back);
        // Once the no button has revealed the context text, back hides the arrow itself, leaving
        // the page at its first step.
        tap(page.findViewById(R.id.account_retrieve_btn_no));
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_retrieve_tv_context).getVisibility());
        tap(back);
        assertEquals(View.GONE, back.getVisibility());

        verifyOldPhoneThenEnter(page, NEW_TEL);
        tap(page.findViewById(R.id.account_retrieve_tv_send_phone_code));
        await("new phone code", () -> backend.smsCode(NEW_TEL) != null);
        // This picks a six-digit code that differs from the real one: 000000, or 111111 when the
        // real code is 000000.
        type(page, R.id.account_retrieve_et_input, "000000".equals(backend.smsCode(NEW_TEL)) ? "111111" : "000000");
        yes(page);
        awaitToast("验证码错误");
        // the failed update dropped the old phone's token: back leads to its code again
        tap(back);
        // The no button showing again marks the old phone's code step.
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_retrieve_btn_no).getVisibility());

        // The second pass needs a fresh old-phone code, but the NEW_TEL code sent during the first
        // pass is typed without another send and must still work.
        verifyOldPhoneThenEnter(page, NEW_TEL);
        type(page, R.id.account_retrieve_et_input, backend.smsCode(NEW_TEL));
        yes(page);
        await("tip", () -> tipShown(page));
        assertEquals(NEW_TEL, SharedPreUtil.getString(app, "loginTel", ""));
        // The game's login status must survive the rebind.
        assertTrue(game.status.getText().toString().startsWith("login: success"));
    }
}
