/*
 * Shows the account-and-password login screen of the SDK's login flow and also hosts the
 * third-party login entries that the server-side method list enables. onViewCreated wires every
 * widget, then updateLoginType hides or shows sections and picks which WeChat, QQ and TapTap views
 * to use; those view fields must be set before their click listeners are attached. Password login
 * goes through accountLogin, which queues a login mission and, on success, stores the credentials,
 * finishes the host activity and notifies FNLoginManager. The remembered-accounts popup fills both
 * input fields from a stored AccountLoginInfo.
 */
package com.fensatec.game.sdk.account.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.bean.AccountLoginInfo;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.account.login.WeixinLogin;
import com.fensatec.game.sdk.account.window.AccountPopupWindow;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.user.UserInfoHelp;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountLoginFragment extends AccountBaseFragment
{
    private static final String TAG = "AccountLoginFragment";
    private ImageView ivAccountDrop;
    private AccountPopupWindow accountPopupWindow;
    private ImageView ivProtocol;
    private Button btnAccountRetrieve;
    private Button btnAccountLogin;

    private View vWeiXin;
    private View vQQ;
    private View vTapTap;

    /**
     * Set only when an entry is picked from the remembered-accounts popup; nothing else in this
     * class reads it.
     */
    private AccountLoginInfo currentAccountInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_login, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText etAccountName = view.findViewById(R.id.account_login_et_account_name);
        etAccountName.setFilters(getAccountEditTextFilters());
        final View ivAccountNameClean = view.findViewById(R.id.account_login_iv_account_name_clean);
        ivAccountNameClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etAccountName.setText("");
            }
        });
        // Prefills the name field with the account saved by the last successful password login, so
        // returning users only need the password.
        String loginAccountName = SharedPreUtil.getString(getContext(), "loginAccountName", "");
        if(!TextUtils.isEmpty(loginAccountName)){
            etAccountName.setText(loginAccountName);
        }

        final View vAccountNameLine = view.findViewById(R.id.account_login_v_account_name_line);
        final EditText etAccountPwd = view.findViewById(R.id.account_login_et_account_pwd);
        etAccountPwd.setFilters(getPwdEditTextFilters());
        // The popup is anchored under the name field's underline and loads its own list of stored
        // accounts, which is read back below both on item clicks and to decide whether the drop
        // arrow is shown.
        accountPopupWindow = new AccountPopupWindow(view.getContext(), vAccountNameLine);
        accountPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is read again on each click rather than captured once, and the empty
                // check guards against a stale position when the list has no entries.
                List<AccountLoginInfo> accountLoginInfoList = accountPopupWindow.getAccountLoginInfoList();
                if(accountLoginInfoList == null || accountLoginInfoList.isEmpty()){
                    return;
                }
                currentAccountInfo = accountLoginInfoList.get(position);
                etAccountName.setText(currentAccountInfo.accountName);
                etAccountPwd.setText(currentAccountInfo.accountPwd);
                accountPopupWindow.dismiss();
            }
        });
        accountPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // ivAccountDrop is assigned a few lines later, but the popup can only be opened
                // through that view's click listener, so it is set before any dismiss can fire.
                ivAccountDrop.setRotationX(0);
            }
        });
        ivAccountDrop = view.findViewById(R.id.account_login_iv_account_drop);
        ivAccountDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow is flipped to 180 while the list is open and reset to 0 when it
                // closes, whether through this toggle, an item pick or the dismiss listener.
                if(accountPopupWindow.isShowing()){
                    accountPopupWindow.dismiss();
                    ivAccountDrop.setRotationX(0);
                } else {
                    accountPopupWindow.show();
                    ivAccountDrop.setRotationX(180);
                }
            }
        });

        // With no remembered accounts the arrow becomes INVISIBLE rather than GONE, so it still
        // takes its space and the row layout does not shift.
        List<AccountLoginInfo> accountLoginInfoList = accountPopupWindow.getAccountLoginInfoList();
        if(accountLoginInfoList == null || accountLoginInfoList.isEmpty()){
            ivAccountDrop.setVisibility(View.INVISIBLE);
        }

        final ImageView ivAccountPwdHide = view.findViewById(R.id.account_login_iv_account_pwd_hide);
        ivAccountPwdHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag starts as null, which falls into the else branch, so the first tap
                // reveals the password; after that the tag alternates true and false. Changing the
                // input type resets the cursor, hence moveSelectionToEnd in both branches.
                Object showTag = ivAccountPwdHide.getTag();
                if(showTag != null && !showTag.equals(false)){
                    etAccountPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivAccountPwdHide.setTag(false);
                    ivAccountPwdHide.setImageResource(R.drawable.fn_china_account_pwd_hide);
                    moveSelectionToEnd(etAccountPwd);
                } else {
                    etAccountPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                    ivAccountPwdHide.setTag(true);
                    ivAccountPwdHide.setImageResource(R.drawable.fn_china_account_pwd_show);
                    moveSelectionToEnd(etAccountPwd);
                }
            }
        });

        View ivAccountPwdClean = view.findViewById(R.id.account_login_iv_account_pwd_clean);
        ivAccountPwdClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etAccountPwd.setText("");
            }
        });

        ivProtocol = view.findViewById(R.id.account_login_cb_protocol);
        ivProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the negation of the current state, so each tap flips the agreement check.
                setProtocolChecked(ivProtocol, isProtocolNotChecked(ivProtocol));
            }
        });
        // Starts from the global privacy flag, so an agreement accepted elsewhere in the SDK is
        // already ticked here.
        setProtocolChecked(ivProtocol, FNContext.isCheckPrivacy);


        TextView tvAgreement = view.findViewById(R.id.account_login_tv_agreement);
        setClickableProtocolText(tvAgreement);

        btnAccountRetrieve = view.findViewById(R.id.account_login_tv_account_retrieve);
        btnAccountRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the retrieve screen passing true, where the register and phone-login links
                // below pass false.
                replaceFragment(new AccountRetrieveFragment(), true);
            }
        });

        btnAccountLogin = view.findViewById(R.id.account_login_btn_login);
        btnAccountLogin.setOnClickListener(v -> {
            // Password login and every third-party entry check the agreement first and do nothing
            // further when it is not accepted.
            if (isTermsNotAccepted(ivProtocol)){
                return;
            }
            // Both fields are trimmed, so a password with leading or trailing spaces is sent
            // without them.
            accountLogin(etAccountName.getText().toString().trim(),
                    etAccountPwd.getText().toString().trim());
        });

        View tvAccountReg = view.findViewById(R.id.account_login_tv_account_reg);
        tvAccountReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(new AccountRegFragment(), false);
            }
        });

        View tvPhoneLogin = view.findViewById(R.id.account_login_tv_phone_login);
        tvPhoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(new PhoneLoginFragment(), false);
            }
        });


        // Must run after btnAccountRetrieve and btnAccountLogin are assigned, since it may hide
        // them, and before the blocks below, since it is what sets vWeiXin, vQQ and vTapTap. When
        // no third-party method is enabled those stay null and no listeners are attached.
        updateLoginType(view);

        //WX
        if (vWeiXin != null){
            vWeiXin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTermsNotAccepted(ivProtocol)){
                        return;
                    }
                    // On success the host activity is finished only if the fragment is still
                    // attached; cancel and failure just show a toast and leave the screen open.
                    WeixinLogin.getInstance().Login(new FNLoginNotifier() {
                        @Override
                        public void onSuccess(FNLoginUserinfo fnLoginUserinfo) {
                            FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                            if (getActivity() != null){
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
        }

        if (vQQ != null){
            vQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTermsNotAccepted(ivProtocol)){
                        return;
                    }
                    // The QQ entry only shows a toast after the agreement check; no login is
                    // started.
                    ToastUtil.toast("暂不支持QQ登录");
                }
            });
        }

        //TapTap
        if (vTapTap != null){
            vTapTap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTermsNotAccepted(ivProtocol)){
                        return;
                    }
                    // Starts the login through FNLoginManager with type 16, and on success reports
                    // through FNLoginViewEntrance, whereas the WeChat path above reports through
                    // FNLoginManager.onSuccess.
                    FNLoginManager.getInstance().Login(16, new FNLoginNotifier() {
                        @Override
                        public void onSuccess(FNLoginUserinfo fnLoginUserinfo) {
                            FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                            if (getActivity() != null){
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

        // report the login view step
        ReportHelper.getInstance().addStepEvent(20, 11);
    }

    /**
     * Reads the enabled methods by their codes TEL, PASSWORD, WX, QQ and TAP. For example, with
     * only PASSWORD and WX the password form and the small icon row stay visible, WeChat shows and
     * QQ and TapTap are hidden; with only WX the password form and icon row are hidden and the
     * larger only-other panel is shown instead.
     */
    private void updateLoginType(final View view) {
        // The list is used directly with contains, so it must be non-null here.
        List<String> supportLoginMethodList = FNUtils.getLoginMethodList();
        boolean isSupportPhone = supportLoginMethodList.contains("TEL");
        boolean isSupportPwd = supportLoginMethodList.contains("PASSWORD");

        boolean isSupportWx = supportLoginMethodList.contains("WX");
        boolean isSupportQq = supportLoginMethodList.contains("QQ");
        boolean isSupportTap = supportLoginMethodList.contains("TAP");
        boolean isSupportOther = isSupportWx || isSupportQq || isSupportTap;

        LinearLayout llSwitch = view.findViewById(R.id.account_login_ll_switch);
        LinearLayout llOtherLine = view.findViewById(R.id.account_login_ll_other_line);
        LinearLayout llOtherLogin = view.findViewById(R.id.account_login_ll_other_login);

        // Without phone login both the link and the divider beside it are hidden, so no stray
        // separator remains.
        if (!isSupportPhone){
            view.findViewById(R.id.account_login_tv_phone_login).setVisibility(View.GONE);
            view.findViewById(R.id.account_login_v_vertical_line).setVisibility(View.GONE);
        }

        // Hides every password-login control, including the retrieve and login buttons that
        // onViewCreated assigned before calling this method.
        if (!isSupportPwd){
            view.findViewById(R.id.account_login_cl_account_pwd_edit).setVisibility(View.GONE);
            llSwitch.setVisibility(View.GONE);
            btnAccountRetrieve.setVisibility(View.GONE);
            btnAccountLogin.setVisibility(View.GONE);
        }

        if (!isSupportOther){
            llOtherLine.setVisibility(View.GONE);
            llOtherLogin.setVisibility(View.GONE);
        } else {
            // Two layouts hold the third-party entries: a small icon row under the password form,
            // and a larger panel used when password login is off. The matching set of views is
            // stored in the fields so the click listeners attach to the visible ones.
            if (isSupportPwd){
                llOtherLine.setVisibility(View.VISIBLE);
                llOtherLogin.setVisibility(View.VISIBLE);
                view.findViewById(R.id.account_login_cl_only_other_login).setVisibility(View.GONE);
                view.findViewById(R.id.account_login_cl_account_pwd_edit).setVisibility(View.VISIBLE);
                vWeiXin = view.findViewById(R.id.account_login_iv_weixin);
                vQQ = view.findViewById(R.id.account_login_iv_qq);
                vTapTap = view.findViewById(R.id.account_login_iv_taptap);

            } else {
                llOtherLine.setVisibility(View.GONE);
                llOtherLogin.setVisibility(View.GONE);
                view.findViewById(R.id.account_login_cl_only_other_login).setVisibility(View.VISIBLE);
                view.findViewById(R.id.account_login_cl_account_pwd_edit).setVisibility(View.GONE);
                vWeiXin = view.findViewById(R.id.account_login_ll_login_weixin);
                vQQ = view.findViewById(R.id.account_login_ll_login_qq);
                vTapTap = view.findViewById(R.id.account_login_ll_login_taptap);

            }

            // Runs for either layout, so each provider entry appears only when its own code is in
            // the list.
            vWeiXin.setVisibility(isSupportWx ? View.VISIBLE : View.GONE);
            vQQ.setVisibility(isSupportQq ? View.VISIBLE : View.GONE);
            vTapTap.setVisibility(isSupportTap ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the credentials as a login mission keyed by userid and code and handles the outcome in
     * FNLoginHandler, where a ret of 0 means success and any other value is shown as a toast.
     */
    private void accountLogin(final String accountName, final String accountPwd) {
        FNLog.d(TAG, "accountLogin >> accountName:" + accountName);
        // Blocks repeated taps while the request is pending; it is re-enabled only on failure,
        // since success finishes the activity.
        btnAccountLogin.setClickable(false);
        FNLoginHandler fnLoginHandler = new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, final String msg) {
                FNLog.d(TAG, "accountLogin >> onLoginResult ret:" + ret + " msg:" + msg);
                if(ret != 0){
                    btnAccountLogin.setClickable(true);
                    ToastUtil.toast(msg);
                    return;
                }
                // The account is recorded even when a field is empty, but it is only saved for
                // prefill below when both name and password are non-empty.
                UserInfoHelp.getInstance()
                        .addAccountLoginInfo(accountName, accountPwd, System.currentTimeMillis());
                if(!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountPwd)){
                    Context context = FNContext.getInstance().getApplicationContext();
                    SharedPreUtil.putString(context, "loginAccountName", accountName);
                    SharedPreUtil.putString(context, "loginAccountPwd", accountPwd);
                }

                // The activity is finished before FNLoginManager is notified, and only if the
                // fragment is still attached.
                if (getActivity() != null){
                    getActivity().finish();
                }
                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                FNLog.d(TAG, "accountLogin >> Login onSuccess！");
            }
        };

        // report the account login step
        ReportHelper.getInstance().addStepEvent(21, 11);

        Map<String, String> map = new HashMap<>();
        map.put("userid", accountName);
        map.put("code", accountPwd);
        FNMissions.addLoginMission(11, map, fnLoginHandler);
    }




}
