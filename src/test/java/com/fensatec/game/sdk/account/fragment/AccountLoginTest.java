/*
 * Drives the account-name login page against the test backend. It covers a wrong and then a right
 * password, and the saved-account drop-down that refills both fields. It covers the eye, clear and
 * link buttons, and the protocol dialog reached through the terms text. It covers the other-login
 * icons chosen by the FN_LOGIN_METHODS meta value, and automatic login from saved credentials
 * until the backend refuses them. What one login saves, such as the stored account name, carries
 * into pages opened later in the same test.
 */
package com.fensatec.game.sdk.account.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatec.SdkTest;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.dialog.ProtocolDialog;
import com.fensatec.game.sdk.china.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import example.GameActivity;

public class AccountLoginTest extends SdkTest {

    /**
     * Reads a field's current text by id; the cast fails if the id names a view that is not an
     * EditText.
     */
    private static String text(AccountTabActivity page, int id) {
        return ((EditText) page.findViewById(id)).getText().toString();
    }

    @Test
    public void nameAndPasswordLoginThenTheSavedAccountsDropDown() {
        backend.addAccount("player01", "secret1", "");
        // With PASSWORD as the only login method, the game's login button must open
        // AccountLoginFragment rather than the phone page, which the fragment check below
        // confirms.
        setMeta("FN_LOGIN_METHODS", "PASSWORD");
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        assertTrue(fragment(page) instanceof AccountLoginFragment);
        agree(page, R.id.account_login_cb_protocol);
        type(page, R.id.account_login_et_account_name, "player01");
        type(page, R.id.account_login_et_account_pwd, "wrong1");
        tap(page.findViewById(R.id.account_login_btn_login));
        // The wrong password must end in the refusal toast while the page stays open, so the
        // second attempt reuses the same page and the name already typed.
        awaitToast("密码错误");

        type(page, R.id.account_login_et_account_pwd, "secret1");
        tap(page.findViewById(R.id.account_login_btn_login));
        // Success shows in the game's status text; the page then finishes and the name is kept
        // under loginAccountName, which the page opened next reads back.
        await("login", () -> game.status.getText().toString().startsWith("login: success"));
        assertTrue(page.isFinishing());
        assertEquals("player01", SharedPreUtil.getString(app, "loginAccountName", ""));

        // A fresh page prefills the saved name and shows the drop-down arrow, which stays
        // INVISIBLE when nothing is saved, as eyeClearButtonsAndLinks checks.
        AccountTabActivity again = page(AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        assertEquals("player01", text(again, R.id.account_login_et_account_name));
        View drop = again.findViewById(R.id.account_login_iv_account_drop);
        assertEquals(View.VISIBLE, drop.getVisibility());
        // The name is cleared before the pick, so the asserts below prove that the list item
        // restores both the name and the password, not the earlier prefill.
        type(again, R.id.account_login_et_account_name, "");
        tap(drop);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // Position 0 is the only saved account, player01; picking it must also close the popup.
        list.performItemClick(list, 0, 0);
        assertEquals("player01", text(again, R.id.account_login_et_account_name));
        assertEquals("secret1", text(again, R.id.account_login_et_account_pwd));
        assertTrue(!popup.isShowing());
    }

    @Test
    public void eyeClearButtonsAndLinks() {
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        // On a clean start nothing is saved, so the arrow is INVISIBLE rather than GONE and keeps
        // its room in the layout.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.account_login_iv_account_drop).getVisibility());
        EditText pwd = page.findViewById(R.id.account_login_et_account_pwd);
        // The eye toggles the password's input type: the first tap gives plain text and the second
        // restores the password variation, so the order of the two asserts matters.
        tap(page.findViewById(R.id.account_login_iv_account_pwd_hide));
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        tap(page.findViewById(R.id.account_login_iv_account_pwd_hide));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

        type(page, R.id.account_login_et_account_name, "someone");
        pwd.setText("secret");
        tap(page.findViewById(R.id.account_login_iv_account_name_clean));
        tap(page.findViewById(R.id.account_login_iv_account_pwd_clean));
        assertEquals("", text(page, R.id.account_login_et_account_name));
        assertEquals("", pwd.getText().toString());

        // Retrieve and register each replace the login fragment; popping the back stack returns to
        // login, so the register link can be tapped on the same page.
        tap(page.findViewById(R.id.account_login_tv_account_retrieve));
        assertTrue(fragment(page) instanceof AccountRetrieveFragment);
        page.getSupportFragmentManager().popBackStackImmediate();
        tap(page.findViewById(R.id.account_login_tv_account_reg));
        assertTrue(fragment(page) instanceof AccountRegFragment);
        // A second page is opened for the phone-login link, because the first page now shows the
        // register fragment.
        AccountTabActivity other = page(AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        tap(other.findViewById(R.id.account_login_tv_phone_login));
        assertTrue(fragment(other) instanceof PhoneLoginFragment);

        // Span index 1 in the terms text opens the ProtocolDialog; the asserts that follow use the
        // dialog's title and its dismiss button.
        TextView terms = other.findViewById(R.id.phone_login_tv_agreement);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[1].onClick(terms);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProtocolDialog && dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), "用户协议及隐私条款"));
        // The WebView is found by structure: it is the second child of the container that holds
        // the dismiss button, and it must have loaded the backend's /box/links/privacy address.
        WebView termsPage = (WebView) ((ViewGroup) withText(dialog.getWindow().getDecorView(), "我知道了").getParent()).getChildAt(1);
        assertEquals(backend.url() + "/box/links/privacy", shadowOf(termsPage).getLastLoadedUrl());
        tap(withText(dialog.getWindow().getDecorView(), "我知道了"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void otherLoginIconsFollowTheLoginMethods() {
        // With PASSWORD,WX only the weixin icon shows, while QQ, TapTap and the phone-login link
        // are all GONE.
        setMeta("FN_LOGIN_METHODS", "PASSWORD,WX");
        AccountTabActivity page = page(AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_login_iv_weixin).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.account_login_iv_qq).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.account_login_iv_taptap).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.account_login_tv_phone_login).getVisibility());
        // an icon's word shows over its icon, and takes no room where the icon is hidden
        assertEquals(page.findViewById(R.id.account_login_iv_weixin).getWidth(), withText(page.getWindow().getDecorView(), "微信").getWidth());
        assertEquals(0, withText(page.getWindow().getDecorView(), "QQ").getWidth());

        // Without PASSWORD the name and password fields are GONE and the other-login-only block
        // shows; the weixin entry is hidden because WX is not listed.
        setMeta("FN_LOGIN_METHODS", "QQ,TAP");
        page = page(AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        assertEquals(View.GONE, page.findViewById(R.id.account_login_cl_account_pwd_edit).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_login_cl_only_other_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.account_login_ll_login_weixin).getVisibility());
        // After agreeing, each icon tap ends in its own toast: QQ is reported as unsupported, and
        // TapTap fails with code 16.
        agree(page, R.id.account_login_cb_protocol);
        tap(page.findViewById(R.id.account_login_ll_login_qq));
        awaitToast("暂不支持QQ登录");
        tap(page.findViewById(R.id.account_login_ll_login_taptap));
        awaitToast("TapTap 登录失败 [16:未支持的登录方式]");
    }

    @Test
    public void savedAccountLogsInAutomaticallyUntilItIsRefused() {
        // loginByAccount leaves the name and password saved, so the next tap on the game's login
        // button opens AutoLoginFragment instead of the form.
        backend.addAccount("player01", "secret1", "");
        GameActivity game = loginByAccount("player01", "secret1");
        game.status.setText("");
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        assertTrue(fragment(page) instanceof AutoLoginFragment);
        // This wait uses awaitClock, as the phone auto login in PhoneLoginTest does for its 1.2 s;
        // exactly one accountInfo request must reach the backend.
        awaitClock("auto login", () -> game.status.getText().toString().startsWith("login: success"));
        assertEquals(1, backend.count("/box/app/accountInfo"));

        // Overwriting the saved password makes the automatic attempt fail; the page then falls
        // back to the account form, and the saved name is cleared.
        SharedPreUtil.putString(app, "loginAccountPwd", "changed");
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity second = open(AccountTabActivity.class);
        await("account page", () -> fragment(second) instanceof AccountLoginFragment);
        assertEquals("", SharedPreUtil.getString(app, "loginAccountName", ""));
    }
}
