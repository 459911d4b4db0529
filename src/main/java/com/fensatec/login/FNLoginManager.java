package com.fensatec.login;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;

import java.util.HashMap;
import java.util.Map;

/** The game's login calls, the registered login view and the login channels by type. */
public class FNLoginManager {
    private static final String TAG = "FNLoginManager";
    private static final FNLoginManager INSTANCE = new FNLoginManager();
    private static final Map<Integer, IFNChannelLogin> channels = new HashMap<>();

    public static IFNLoginView loginView;

    public static FNLoginManager getInstance() {
        return INSTANCE;
    }

    public static void registerLoginView(IFNLoginView view) {
        loginView = view;
    }

    public static void registerLoginChannel(int loginType, IFNChannelLogin channel) {
        channels.put(loginType, channel);
    }

    /** The game's login: the login view chooses the page. */
    public void Login(FNLoginNotifier loginNotifier) {
        if (loginView == null) {
            loginNotifier.onFailed("-1", "no login view");
            return;
        }
        loginView.Login(loginNotifier);
    }

    /** Login through the channel registered for the type. */
    public void Login(int loginType, FNLoginNotifier loginNotifier) {
        IFNChannelLogin channel = channels.get(loginType);
        if (channel == null) {
            loginNotifier.onFailed(String.valueOf(loginType), "未支持的登录方式");
            return;
        }
        channel.Login(loginNotifier);
    }

    /**
     * A login went through: consent is recorded, the anti-addiction rules may still refuse it,
     * else the providers and then the game hear of it.
     */
    public void onSuccess(FNLoginUserinfo userinfo) {
        FNLog.d(TAG, "onSuccess >> fnUid:" + userinfo.fnUid);
        FNContext.getInstance().agreePrivacy();
        if (!FNSdk.CheckAntiAddiction()) {
            if (loginView != null) {
                loginView.onLoginFailedCallback("403", "防沉迷限制登录");
            }
            return;
        }
        FNContext.getInstance().forEachProvider(BaseAnalysisProvider::onPlayerLogin);
        if (loginView != null) {
            loginView.onLoginSuccessCallback(userinfo);
        }
    }
}
