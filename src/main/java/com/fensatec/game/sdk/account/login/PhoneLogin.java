/*
 * Opens the phone-number login screen for the SDK's account UI. If the app's shared preferences
 * hold both a saved number ("loginTel") and a token ("loginTelToken"), it opens AccountTabActivity
 * routed to "auto_login". Otherwise it opens the same activity routed to "phone_login". On both
 * paths the notifier is set on FNLoginManager.loginView before the activity starts. Bind and
 * clearCache only log, and one lazily created instance serves every caller.
 */
package com.fensatec.game.sdk.account.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.notifier.FNLoginNotifier;

public class PhoneLogin implements IFNChannelLogin {

    private final static String TAG=PhoneLogin.class.getSimpleName();

    /**
     * Holder idiom: the JVM initialises INSTANCE once, on the first getInstance call, with no
     * explicit locking.
     */
    private static class SingletonHolder {
        private static final PhoneLogin INSTANCE = new PhoneLogin();
    }

    private PhoneLogin() {
    }

    public static PhoneLogin getInstance() {
        return PhoneLogin.SingletonHolder.INSTANCE;
    }

    @Override
    public void Login(final FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login ShowView");
        // A true result means the auto-login screen is already launched and the callback set, so
        // returning here prevents a second activity launch.
        if(checkAutoLogin(FNContext.getInstance().getGameActivity(),loginNotifier)){
            return;
        }
        // The notifier is set before startActivity, so it is in place before the started screen
        // runs.
        FNLoginManager.loginView.setLoginCallback(loginNotifier);
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
        intent.putExtra("router_page","phone_login");
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /** 自动登录 */
    private boolean checkAutoLogin(Activity activity,FNLoginNotifier loginNotifier){
        // Both reads default to "", so a missing key counts as empty and falls back to the manual
        // login page.
        String lastLoginTel=SharedPreUtil.getString(activity, "loginTel", "");
        String refreshToken=SharedPreUtil.getString(activity, "loginTelToken","");
        if(TextUtils.isEmpty(lastLoginTel)||TextUtils.isEmpty(refreshToken)){
            FNLog.w(TAG, "checkAutoLogin >> lastLoginTel || refreshToken isEmpty");
            return false;
        }else{
            FNLoginManager.loginView.setLoginCallback(loginNotifier);

            Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
            intent.putExtra("router_page","auto_login");

            Bundle bundle=new Bundle();
            // The value 4 matches the channel id under which ChinaProvider registers PhoneLogin.
            bundle.putInt("login_type",4);
            intent.putExtras(bundle);

            FNContext.getInstance().getGameActivity().startActivity(intent);
            return true;
        }
    }

    @Override
    public void Bind(FNLoginNotifier loginNotifier) {
        FNLog.d(TAG,"Bind >> loginNotifier:"+loginNotifier);

    }

    @Override
    public void clearCache() {
        FNLog.d(TAG,"clearCache >>");
    }

    @Override
    public IFNChannelLogin getNewInstance() {
        // Returns the singleton itself rather than a new object, so every caller shares the same
        // login handler.
        return this;
    }

}
