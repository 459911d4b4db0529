/*
 * Walks the registration page reached from the phone page. The page prefills a suggested name
 * starting "fn" and a password starting "pw". It refuses a phone-shaped name, a short name and a
 * short password, each with its own toast, and it refuses a name the backend already holds. On
 * success a tips page shows the credentials, and its enter button logs the new account into the
 * game and records a register event.
 */
package com.fensatec.game.sdk.account.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.fensatec.SdkTest;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;

import org.junit.Test;

import example.GameActivity;

public class AccountRegTest extends SdkTest {

    @Test
    public void prefilledChecksThenRegistrationEntersTheGame() {
        backend.addAccount("taken01", "secret1", "");
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        AccountTabActivity page = open(AccountTabActivity.class);
        tap(page.findViewById(R.id.phone_login_tv_account_reg));
        assertTrue(fragment(page) instanceof AccountRegFragment);
        EditText name = page.findViewById(R.id.account_reg_et_account_name);
        EditText pwd = page.findViewById(R.id.account_reg_et_account_pwd);
        await("suggestion", () -> name.getText().toString().startsWith("fn"));
        assertTrue(pwd.getText().toString().startsWith("pw"));
        // The password eye starts with its tag set to Boolean.TRUE; because assertEquals is used,
        // a null tag would also fail here.
        assertEquals(Boolean.TRUE, page.findViewById(R.id.account_reg_iv_account_pwd_hide).getTag());

        agree(page, R.id.account_reg_cb_protocol);
        // Each row holds a name, a password and the expected toast. The rows hit the phone-format
        // rule (11 digits), the 4-to-20 name rule ("ab" has 2 characters) and the 6-to-20 password
        // rule ("123" has 3), in that order.
        String[][] refused = {
                {"13800000001", "secret1", "用户名不支持使用手机号格式"},
                {"ab", "secret1", "用户名必须是4到20位数字、字母或者下划线组成"},
                {"player02", "123", "密码必须是6到20位数字、字母或特殊符号组成"},
        };
        for (String[] c : refused) {
            name.setText(c[0]);
            pwd.setText(c[1]);
            tap(page.findViewById(R.id.account_reg_btn_reg));
            awaitToast(c[2]);
        }
        // taken01 passes every rule above, so this refusal comes from the backend already holding
        // the name.
        name.setText("taken01");
        pwd.setText("secret1");
        tap(page.findViewById(R.id.account_reg_btn_reg));
        awaitToast("账号已存在");

        // Only the name changes; the password secret1 typed for the refused attempt is kept, and
        // the tips page shows both.
        name.setText("player02");
        tap(page.findViewById(R.id.account_reg_btn_reg));
        await("tips", () -> fragment(page) instanceof AccountTipsFragment);
        assertEquals("账号：player02", ((TextView) page.findViewById(R.id.account_tips_tv_account_name)).getText().toString());
        assertEquals("密码：secret1", ((TextView) page.findViewById(R.id.account_tips_tv_account_pwd)).getText().toString());
        tap(page.findViewById(R.id.account_tips_btn_enter));
        await("login", () -> game.status.getText().toString().startsWith("login: success"));
        assertTrue(page.isFinishing());
        assertEquals("player02", SharedPreUtil.getString(app, "loginAccountName", ""));
        // Register events carry the method number: 11 here, and 4 for the phone path in
        // PhoneLoginTest.
        assertTrue(logged("onEventRegister(11, true)"));
    }
}
