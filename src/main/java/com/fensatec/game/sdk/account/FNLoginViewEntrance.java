/*
 * The game's login comes in here. A saved phone token leads to phone login; otherwise a saved
 * account name leads to account login; otherwise the account pages open on their default page. The
 * notifier is kept so that success or failure, reported later through the callback methods,
 * reaches the game. Both the preference reads and the page launch use the current game activity.
 */
package com.fensatec.game.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.account.login.AccountLogin;
import com.fensatec.game.sdk.account.login.PhoneLogin;
import com.fensatec.login.IFNLoginView;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;

/**
 * The game's login goes here: a saved phone token logs in by phone, else a saved account by
 * account, else the login pages open on their default page.
 */
public class FNLoginViewEntrance implements IFNLoginView {
    private static final FNLoginViewEntrance INSTANCE = new FNLoginViewEntrance();

    private FNLoginNotifier loginNotifier;

    public static FNLoginViewEntrance getInstance() {
        return INSTANCE;
    }

    @Override
    public void Login(FNLoginNotifier notifier) {
        // The notifier is stored before any route is taken, so results from the pages opened below
        // find it.
        setLoginCallback(notifier);
        Activity activity = FNContext.getInstance().getGameActivity();
        // The phone token is checked first, so a device that saved both a token and an account
        // name logs in by phone.
        if (!TextUtils.isEmpty(SharedPreUtil.getString(activity, "loginTelToken", ""))) {
            PhoneLogin.getInstance().Login(notifier);
            return;
        }
        // Only the name is checked here; AccountLogin also needs the saved password and opens the
        // login page when it is missing.
        if (!TextUtils.isEmpty(SharedPreUtil.getString(activity, "loginAccountName", ""))) {
            AccountLogin.getInstance().Login(notifier);
            return;
        }
        Intent intent = new Intent(activity, AccountTabActivity.class);
        intent.putExtra(AccountTabActivity.ROUTER_PAGE, AccountTabActivity.PAGE_DEFAULT);
        activity.startActivity(intent);
    }

    @Override
    public void setLoginCallback(FNLoginNotifier notifier) {
        loginNotifier = notifier;
    }

    @Override
    public void onLoginSuccessCallback(FNLoginUserinfo userinfo) {
        // With no notifier set, results are dropped.
        if (loginNotifier != null) {
            loginNotifier.onSuccess(userinfo);
        }
    }

    @Override
    public void onLoginFailedCallback(String errorCode, String errorMsg) {
        if (loginNotifier != null) {
            loginNotifier.onFailed(errorCode, errorMsg);
        }
    }
}
