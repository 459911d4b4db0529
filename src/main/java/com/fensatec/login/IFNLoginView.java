package com.fensatec.login;

import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;

/** The login pages' entry: it keeps the game's notifier and tells it the outcome. */
public interface IFNLoginView {
    void Login(FNLoginNotifier loginNotifier);

    void setLoginCallback(FNLoginNotifier loginNotifier);

    void onLoginSuccessCallback(FNLoginUserinfo userinfo);

    void onLoginFailedCallback(String errorCode, String errorMsg);
}
