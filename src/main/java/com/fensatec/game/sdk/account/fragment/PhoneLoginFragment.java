/*
 * Manual phone-number login form. The user enters a number, requests a verification code, ticks
 * the agreement box and submits, which queues a type 4 login mission with the number and code. The
 * view fields are found in onViewCreated and shared by click handlers that run sendPhoneCode and
 * phoneLogin; each of these disables its own button until a result arrives. updateLoginType shows
 * the password switch and the WeChat, QQ and TapTap icons from the configured login method list.
 * The login button and the three icon handlers all return early unless the terms box is accepted.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.account.login.WeixinLogin;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号登录Fragment
 */
public class PhoneLoginFragment extends AccountBaseFragment {
    private static final String TAG = "PhoneLoginFragment";
    /**
     * These views are assigned in onViewCreated and read later by click handlers and mission
     * callbacks.
     */
    private EditText etPhoneNum;
    private EditText etPhoneCode;
    private TextView tvSendPhoneCode; // 发送手机验证码
    private ImageView ivProtocol;
    private Button btnPhoneLogin;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_phone_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 手机号码
        etPhoneNum = view.findViewById(R.id.phone_login_et_phone_num);
        view.findViewById(R.id.phone_login_iv_phone_num_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPhoneNum.setText("");
            }
        });
        // 手机验证码
        etPhoneCode = view.findViewById(R.id.phone_login_et_phone_code);
        // 发送手机验证码
        tvSendPhoneCode = view.findViewById(R.id.phone_login_tv_send_phone_code);
        tvSendPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes the raw, untrimmed text, whereas the login button trims both fields
                // first.
                sendPhoneCode(etPhoneNum.getText().toString());
            }
        });

        // 服务协议、隐私政策
        setClickableProtocolText(view.findViewById(R.id.phone_login_tv_agreement));
        // 协议同意
        ivProtocol = view.findViewById(R.id.phone_login_cb_protocol);
        ivProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the box: it becomes checked exactly when it is currently not checked.
                setProtocolChecked(ivProtocol, isProtocolNotChecked(ivProtocol));
            }
        });
        // The initial state comes from the global privacy flag, not from any saved fragment state.
        setProtocolChecked(ivProtocol, FNContext.isCheckPrivacy);

        btnPhoneLogin = view.findViewById(R.id.phone_login_btn_login);
        btnPhoneLogin.setOnClickListener((View v) -> {
            // Nothing happens until the terms box is accepted; after that both fields are trimmed,
            // and phoneLogin validates them.
            if (isTermsNotAccepted(ivProtocol)) { return; }
            if (etPhoneNum == null) { return; }
            if (etPhoneCode == null) { return; }
            phoneLogin(etPhoneNum.getText().toString().trim(), etPhoneCode.getText().toString().trim());
        });

        // 切换帐号登录
        view.findViewById(R.id.phone_login_tv_account_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountLoginFragment(), false);
            }
        });

        // 切换帐号注册
        view.findViewById(R.id.phone_login_tv_account_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountRegFragment(), false);
            }
        });

        updateLoginType(view);
        // Records the same step 20 with type 4 that the automatic phone path records before its
        // account query.
        ReportHelper.getInstance().addStepEvent(20, 4);
    }

    /**
     * 根据配置显示对应登录方式
     */
    private void updateLoginType(View view) {
        List<String> loginMethodList = FNUtils.getLoginMethodList();
        // Each flag is true only if the list holds that exact string. For example, a list of
        // PASSWORD and WX shows the switch row and only the WeChat icon.
        boolean isSupportPwd = loginMethodList.contains("PASSWORD");
        boolean isSupportWx = loginMethodList.contains("WX");
        boolean isSupportQq = loginMethodList.contains("QQ");
        boolean isSupportTap = loginMethodList.contains("TAP");
        boolean isSupportOther = isSupportWx || isSupportQq || isSupportTap;

        LinearLayout llSwitch = view.findViewById(R.id.phone_login_ll_switch);
        LinearLayout llOtherLine = view.findViewById(R.id.phone_login_ll_other_line);
        LinearLayout llOtherLogin = view.findViewById(R.id.phone_login_ll_other_login);
        ImageView ivWeixin = view.findViewById(R.id.phone_login_iv_weixin);
        ImageView ivQq = view.findViewById(R.id.phone_login_iv_qq);
        ImageView ivTapTap = view.findViewById(R.id.phone_login_iv_taptap);

        llSwitch.setVisibility(isSupportPwd ? View.VISIBLE : View.GONE);
        if (isSupportOther) {
            llOtherLine.setVisibility(View.VISIBLE);
            llOtherLogin.setVisibility(View.VISIBLE);
            ivWeixin.setVisibility(loginMethodList.contains("WX") ? View.VISIBLE : View.GONE);
            ivQq.setVisibility(loginMethodList.contains("QQ") ? View.VISIBLE : View.GONE);
            ivTapTap.setVisibility(loginMethodList.contains("TAP") ? View.VISIBLE : View.GONE);
        } else {
            llOtherLine.setVisibility(View.GONE);
            llOtherLogin.setVisibility(View.GONE);
        }
        // If the list has none of PASSWORD, WX, QQ or TAP, the switch row and the other-login
        // section are both hidden, and the divider's top margin becomes 8 dp converted to pixels.
        if (!isSupportPwd && !isSupportOther) {
            View v = view.findViewById(R.id.phone_login_v_line);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            lp.topMargin = DensityUtil.dp2px(getContext(), 8.0F);
        }
        //微信
        ivWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTermsNotAccepted(ivProtocol)) { return; }
                WeixinLogin.getInstance().Login(new FNLoginNotifier() {
                    @Override
                    public void onSuccess(FNLoginUserinfo userinfo) {
                        // WeChat success notifies the login manager directly and then closes the
                        // activity. The TapTap success below reports through the login view
                        // entrance instead.
                        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.toast("微信登录取消");
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMsg) {
                        ToastUtil.toast("微信登录失败 [" + errorCode + ":" + errorMsg + "]");
                    }
                });
            }
        });
        ivQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTermsNotAccepted(ivProtocol)) { return; }
                // QQ only shows a not-supported toast, and only once the terms are accepted.
                ToastUtil.toast("暂不支持QQ登录");
            }
        });
        //TapTap
        ivTapTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTermsNotAccepted(ivProtocol)) { return; }
                // Login type 16 starts through the login manager itself rather than through a
                // login mission.
                FNLoginManager.getInstance().Login(16, new FNLoginNotifier() {
                    @Override
                    public void onSuccess(FNLoginUserinfo userinfo) {
                        FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.toast("TapTap 登录取消");
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMsg) {
                        ToastUtil.toast("TapTap 登录失败 [" + errorCode + ":" + errorMsg + "]");
                    }
                });
            }
        });
    }

    /**
     * 发送验证码
     */
    private void sendPhoneCode(String phoneNum) {
        // Taps in quick succession are dropped before any validation or network call.
        if (isFastDoubleClick()) { return; }
        if (!TelUtil.isTel(phoneNum)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("tel", phoneNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The send button stays unclickable until the mission answers. Below it is re-enabled only
        // on failure; on success the view and the value 60 go to updateSendPhoneCode.
        tvSendPhoneCode.setClickable(false);
        FNMissions.getVerifyCodeMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(final int ret, final String msg) {
                // The result is posted to the UI thread before any of the views are touched.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 0) {
                            updateSendPhoneCode(tvSendPhoneCode, 60);
                            etPhoneCode.requestFocus();
                        } else {
                            ToastUtil.toast("验证码发送失败");
                            tvSendPhoneCode.setClickable(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * 手机登录
     */
    private void phoneLogin(String phoneNum, String phoneCode) {
        FNLog.d(TAG, "phoneLogin >> phoneNum:" + phoneNum);
        if (!TelUtil.isTel(phoneNum)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        } else if (phoneCode.length() < 6) {
            ToastUtil.toast("验证码不正确");
            return;
        }
        // The button is re-enabled only in the failure branch of the handler below; on success the
        // activity is finished instead.
        btnPhoneLogin.setClickable(false); // 防抖

        FNLoginHandler loginHandler = new FNLoginHandler() {
            @Override
            public void onLoginResult(int result, String msg) {
                FNLog.d(TAG, "TelLoginMission result,:" + result + ",msg:" + msg);
                // On failure the server message is shown and the button is enabled again so the
                // user can retry.
                if (result != 0) {
                    btnPhoneLogin.setClickable(true);
                    ToastUtil.toast(msg);
                    return;
                }
                // SP保存手机号
                SharedPreUtil.putString(FNContext.getInstance().getApplicationContext(), "loginTel", phoneNum);
                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        };

        // 添加登录任务
        ReportHelper.getInstance().addStepEvent(21, 4);
        Map<String, String> params = new HashMap<>();
        params.put("tel", phoneNum);
        params.put("code", phoneCode);

        // Uses type 4 with tel and code. The automatic path queues the same type with tel and
        // refresh_token instead of code.
        FNMissions.addLoginMission(4, params, loginHandler);
    }
}
