/*
 * A singleton that turns a login request into a launch of AccountTabActivity from the game
 * activity. It chooses the auto-login page when both a saved name and a saved password exist, and
 * the account login page otherwise.
 */
package com.fensatec.game.sdk.account.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.notifier.FNLoginNotifier;

/**
 * Account login channel (type 11), the mirror of PhoneLogin: a saved name and password log in
 * automatically, else the account login page opens.
 */
public class AccountLogin implements IFNChannelLogin {
    private static final String TAG = AccountLogin.class.getSimpleName();
    private static final AccountLogin INSTANCE = new AccountLogin();

    private AccountLogin() {
    }

    public static AccountLogin getInstance() {
        return INSTANCE;
    }

    @Override
    public void Login(FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login ShowView");
        Activity activity = FNContext.getInstance().getGameActivity();
        // The notifier is registered with FNLoginManager's login view, so the result of the page
        // opened here reaches it.
        FNLoginManager.loginView.setLoginCallback(loginNotifier);
        Intent intent = new Intent(activity, AccountTabActivity.class);
        String name = SharedPreUtil.getString(activity, "loginAccountName", "");
        String pwd = SharedPreUtil.getString(activity, "loginAccountPwd", "");
        // Both values are needed; a saved name with an empty password still opens the login page.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            intent.putExtra(AccountTabActivity.ROUTER_PAGE, AccountTabActivity.PAGE_ACCOUNT_LOGIN);
        } else {
            intent.putExtra(AccountTabActivity.ROUTER_PAGE, AccountTabActivity.PAGE_AUTO_LOGIN);
            // Only the auto-login route carries login_type 11 for the page.
            intent.putExtra("login_type", 11);
        }
        activity.startActivity(intent);
    }
}
