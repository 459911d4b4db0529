/*
 * A singleton that first asks WeixinApi for an auth code, then sends it as "code" in login mission
 * type 2. Auth errors, cancellation and the mission's result are each passed to the same notifier,
 * so exactly one of its methods is called for each outcome shown here.
 */
package com.fensatec.game.sdk.account.login;

import com.fensatec.callback.IFNCallback;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.third.weixin.WeixinApi;
import com.fensatec.user.FNUserinfo;

import java.util.HashMap;
import java.util.Map;

/** WeChat login channel (type 2): WeChat's auth code logs in with the backend. */
public class WeixinLogin implements IFNChannelLogin {
    private static final WeixinLogin INSTANCE = new WeixinLogin();

    private WeixinLogin() {
    }

    public static WeixinLogin getInstance() {
        return INSTANCE;
    }

    @Override
    public void Login(final FNLoginNotifier loginNotifier) {
        WeixinApi.getInstance().sendAuth(new IFNCallback<String>() {
            @Override
            public void onSuccess(String code) {
                Map<String, String> params = new HashMap<>();
                params.put("code", code);
                // The backend step starts only after WeChat has returned a code.
                FNMissions.addLoginMission(2, params, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int ret, String msg) {
                        if (ret == 0) {
                            // On ret 0 the notifier gets the login info FNUserinfo holds at that
                            // moment.
                            loginNotifier.onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                        } else {
                            // Any other ret becomes the error code as a string; for example, ret
                            // 1001 gives "1001" with the backend's message.
                            loginNotifier.onFailed(String.valueOf(ret), msg);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // WeChat's own errors arrive in the same string-code form as backend failures, so
                // the game handles both alike.
                loginNotifier.onFailed(String.valueOf(errorCode), message);
            }

            @Override
            public void onCancel() {
                loginNotifier.onCancel();
            }
        });
    }
}
