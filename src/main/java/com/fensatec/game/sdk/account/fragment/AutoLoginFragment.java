/*
 * Restores a previous login without user input. It reads a login type from the fragment arguments
 * and shows the stored user id. Type 11 uses the saved account credentials, type 4 uses a saved
 * phone number and refresh token, and any other nonzero type goes straight to the phone form. Both
 * automatic paths read their credentials from shared preferences, run the account-info query
 * through requestAccount, then queue a login mission. Success goes through onLoginSuccess. A
 * missing credential, a failed query or a rejected login replaces this fragment with the matching
 * manual form, and a rejected login also deletes the saved credentials.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatec.FNContext;
import com.fensatec.IFNCallBackHandler;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNRequestFinishedListener;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动授权登录Fragment
 */
public class AutoLoginFragment extends AccountBaseFragment {
    private static final String TAG = "AutoLoginFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_auto_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments, or with login type 0 just below, the fragment keeps its inflated
        // layout as is: it neither fills in the name nor starts any login.
        if (bundle == null) { return; }
        int loginType = bundle.getInt("login_type");
        if (loginType == 0) { return; }
        TextView tvName = view.findViewById(R.id.auto_login_account_name);
        // The saved preference value wins, and the in-memory FnUid is used only as the default for
        // a missing key.
        String fnUid = SharedPreUtil.getString(view.getContext(), "fnUid", FNUserinfo.getInstance().FnUid);
        tvName.setText(fnUid);
        switch (loginType) {
            case 11: {
                autoAccountLogin();
                break;
            }
            case 4: {
                autoPhoneLogin();
                break;
            }
            // For example, login type 5 lands here and opens the phone form without trying any
            // automatic login.
            default: {
                replaceFragment(new PhoneLoginFragment(), false);
                break;
            }
        }
    }

    /**
     * 自动快速登录
     */
    private void autoPhoneLogin() {
        FNLog.d(TAG, "autoPhoneLogin >>");
        // Step 20 is recorded here, before any network call; step 21 follows only once the account
        // query succeeds.
        ReportHelper.getInstance().addStepEvent(20, 4);
        String lastLoginTel = SharedPreUtil.getString(getContext(), "loginTel", "");
        String refreshToken = SharedPreUtil.getString(getContext(), "loginTelToken", "");
        // If either value is missing, no automatic phone login is possible, so the manual form
        // opens without querying the account.
        if (TextUtils.isEmpty(lastLoginTel) || TextUtils.isEmpty(refreshToken)) {
            replaceFragment(new PhoneLoginFragment(), false);
            return;
        }
        // The login mission is queued only after the account-info query succeeds. If that query
        // fails, the manual phone form is shown.
        requestAccount(new IFNCallBackHandler() {
            @Override
            public void onSuccess(String data) {
                ReportHelper.getInstance().addStepEvent(21, 4);
                Map<String, String> params = new HashMap<>();
                params.put("tel", lastLoginTel);
                params.put("refresh_token", refreshToken);
                // 手机快速登录
                FNMissions.addLoginMission(4, params, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int result, String msg) {
                        if (result == 0) {
                            onLoginSuccess();
                        } else {
                            // Deleting the token makes the empty check above fail on the next
                            // visit, so a rejected token is not retried; the saved phone number is
                            // kept.
                            SharedPreUtil.removeKey(getContext(), "loginTelToken");
                            SharedPreUtil.removeKey(getContext(), "loginTelTokenExpired");
                            replaceFragment(new PhoneLoginFragment(), false);
                        }
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                replaceFragment(new PhoneLoginFragment(), false);
            }
        });
    }

    /**
     * 自动账号登录
     */
    private void autoAccountLogin() {
        FNLog.d(TAG, "autoAccountLogin >>");
        ReportHelper.getInstance().addStepEvent(20, 11);
        String lastLoginAccountName = SharedPreUtil.getString(getContext(), "loginAccountName", "");
        String lastLoginAccountPwd = SharedPreUtil.getString(getContext(), "loginAccountPwd", "");
        // Unlike the phone path, missing credentials here fall back to the account form rather
        // than the phone form, and a warning is logged.
        if (TextUtils.isEmpty(lastLoginAccountName) || TextUtils.isEmpty(lastLoginAccountPwd)) {
            FNLog.w(TAG, "checkAutoLogin >> lastLoginAccountName || lastLoginAccountPwd isEmpty");
            replaceFragment(new AccountLoginFragment(), false);
            return;
        }
        requestAccount(new IFNCallBackHandler() {
            @Override
            public void onSuccess(String data) {
                ReportHelper.getInstance().addStepEvent(21, 11);
                Map<String, String> params = new HashMap<>();
                params.put("userid", lastLoginAccountName);
                params.put("code", lastLoginAccountPwd);
                // 账号自动登录
                FNMissions.addLoginMission(11, params, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int result, String msg) {
                        FNLog.d(TAG, "checkAutoLogin >> ret:" + result + " msg:" + msg);
                        if (result == 0) {
                            onLoginSuccess();
                        } else {
                            // Both saved credentials are removed, so the next automatic attempt
                            // skips the query and goes straight to the account form.
                            SharedPreUtil.removeKey(getContext(), "loginAccountName");
                            SharedPreUtil.removeKey(getContext(), "loginAccountPwd");
                            replaceFragment(new AccountLoginFragment(), false);
                        }
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                replaceFragment(new AccountLoginFragment(), false);
            }
        });
    }

    /**
     * 获取账户信息，在 UI 线程回调 handler
     */
    private void requestAccount(IFNCallBackHandler handler) {
        // The result is posted to the UI thread; a failed query is also logged.
        FNLog.d(TAG, "requestAccount >>");
        // Both branches below pass an empty string, because the callers in this class ignore the
        // data argument and only branch on success or failure.
        FNMissions.addQueryAccountInfoMission(new FNRequestFinishedListener() {
            @Override
            public void onRequestFinished(boolean suc) {
                FNLog.d(TAG, "LoginMission onRequestFinished suc:" + suc);
                if (!suc) {
                    FNLog.w(TAG, "FN-SDK 用户信息初始化失败");
                }
                // 切回 UI 线程
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (suc) {
                            handler.onSuccess("");
                        } else {
                            handler.onFail("");
                        }
                    }
                });
            }
        });
    }

    /**
     * 登录成功回调
     */
    private void onLoginSuccess() {
        FNLog.d(TAG, "onLoginSuccess >>");
        // After 1200 ms the hosting activity is finished if the fragment is still attached. The
        // login manager is notified either way, so the success callback fires even when no
        // activity remains.
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
            }
        }, 1200);
    }
}
