/*
 * Shows a form for creating a username/password account and submits it. When the view is created
 * it wires the input fields, their clear buttons, a password show/hide toggle, a terms checkbox
 * and links to the two login screens. It then asks the server for a suggested name and password
 * and fills them in. The register button checks the terms box and validates the input locally
 * before sending a login mission marked as a registration. On success it stores the credentials
 * and hands them to AccountTipsFragment; on failure it shows the server message and re-enables the
 * button.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatec.FNContext;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.UserInfoHelp;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountRegFragment extends AccountBaseFragment {
    private static final String TAG = "AccountRegFragment";

    private EditText etAccountName;
    private EditText etAccountPwd;
    private ImageView ivAccountPwdHide;
    private ImageView ivProtocol;
    private Button btnAccountReg;

    /**
     * Accepts 4 to 20 ASCII letters, digits or underscores and nothing else. For example, "ab_1"
     * matches, while "abc" (3 characters) and any name with a space or a non-ASCII letter fail.
     */
    private final Pattern mNamePattern = Pattern.compile("^[a-zA-Z0-9_]{4,20}$");
    /**
     * Accepts 6 to 20 characters drawn from letters, digits and the listed punctuation. A space is
     * not in the class, so "abc 123" fails. Input is trimmed before matching, so only inner spaces
     * can trigger this failure.
     */
    private final Pattern mPwdPattern = Pattern.compile("^[a-zA-Z0-9_!@#$%^&*()\\-+={}\\[\\]|\\\\:;\"\'<>,.?/]{6,20}$");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_reg, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etAccountName = view.findViewById(R.id.account_reg_et_account_name);
        // setFilters replaces any filters declared in the layout with the ones supplied by the
        // base class; the password field does the same below.
        etAccountName.setFilters(getAccountEditTextFilters());
        view.findViewById(R.id.account_reg_iv_account_name_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccountName.setText("");
            }
        });

        etAccountPwd = view.findViewById(R.id.account_reg_et_account_pwd);
        etAccountPwd.setFilters(getPwdEditTextFilters());
        ivAccountPwdHide = view.findViewById(R.id.account_reg_iv_account_pwd_hide);
        ivAccountPwdHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds whether the password is currently shown in plain text
                Object tag = ivAccountPwdHide.getTag();
                // A null tag counts as hidden, so the first tap after creation switches the field
                // to plain text.
                if (tag == null || tag.equals(Boolean.FALSE)) {
                    etAccountPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                    ivAccountPwdHide.setTag(Boolean.TRUE);
                    ivAccountPwdHide.setImageResource(R.drawable.fn_china_account_pwd_show);
                    // The input type has just been reset, so the cursor is moved back to the end
                    // to let further typing append to the text.
                    moveSelectionToEnd(etAccountPwd);
                } else {
                    etAccountPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivAccountPwdHide.setTag(Boolean.FALSE);
                    ivAccountPwdHide.setImageResource(R.drawable.fn_china_account_pwd_hide);
                    moveSelectionToEnd(etAccountPwd);
                }
            }
        });
        view.findViewById(R.id.account_reg_iv_account_pwd_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccountPwd.setText("");
            }
        });

        ivProtocol = view.findViewById(R.id.account_reg_cb_protocol);
        ivProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the "not checked" result as the new state flips the box: an unchecked
                // box becomes checked and a checked one becomes unchecked.
                setProtocolChecked(ivProtocol, isProtocolNotChecked(ivProtocol));
            }
        });
        // The initial checkbox state comes from the shared FNContext flag instead of always
        // starting unchecked.
        setProtocolChecked(ivProtocol, FNContext.isCheckPrivacy);
        TextView agreement = view.findViewById(R.id.account_reg_tv_agreement);
        setClickableProtocolText(agreement);

        btnAccountReg = view.findViewById(R.id.account_reg_btn_reg);
        btnAccountReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the base-class check reports the terms as not accepted, nothing is
                // validated or sent.
                if (isTermsNotAccepted(ivProtocol)) {
                    return;
                }
                // Both values are trimmed here, so leading and trailing spaces never reach verify
                // or the server.
                accountReg(etAccountName.getText().toString().trim(), etAccountPwd.getText().toString().trim());
            }
        });

        view.findViewById(R.id.account_reg_tv_phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new PhoneLoginFragment(), false);
            }
        });
        view.findViewById(R.id.account_reg_tv_account_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountLoginFragment(), false);
            }
        });

        // Runs after the phone-login link is wired, because updateLoginType may hide that link.
        updateLoginType(view);
        ReportHelper.getInstance().addStepEvent(20, 11);
        // This runs on every view creation. Returning to this screen therefore requests a new
        // suggestion and overwrites whatever the fields hold.
        fetchRegAccount();
    }

    private void updateLoginType(View view) {
        // The phone-login link and its divider stay visible only when the configured login methods
        // include "TEL".
        if (!FNUtils.getLoginMethodList().contains("TEL")) {
            view.findViewById(R.id.account_reg_v_vertical_line).setVisibility(View.GONE);
            view.findViewById(R.id.account_reg_tv_phone_login).setVisibility(View.GONE);
        }
    }

    /**
     * Sends an empty parameter map to an endpoint built from the FN_CGI_PREFIX manifest meta-data.
     * The password is filled only after a non-empty name has been filled. If the password is still
     * hidden, the toggle is clicked so the generated password shows in plain text.
     */
    private void fetchRegAccount() {
        FNLog.d(TAG, "fetchRegAccount >>");
        Map<String, String> params = new HashMap<>();
        String api = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/box/app/getAccPwd";
        FNLog.d(TAG, "fetchRegAccount >> api:" + api);
        FNMissions.addMission(api, params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d("fetchRegAccount >> onSuccess msg:" + msg);
                if (data == null) {
                    return;
                }
                String acc = data.optString("acc", "");
                String pwd = data.optString("pwd", "");
                if (TextUtils.isEmpty(acc) || etAccountName == null) {
                    return;
                }
                etAccountName.setText(acc);
                if (TextUtils.isEmpty(pwd) || etAccountPwd == null) {
                    return;
                }
                etAccountPwd.setText(pwd);
                Object tag = ivAccountPwdHide.getTag();
                if (tag == null || tag.equals(Boolean.FALSE)) {
                    // performClick runs the toggle listener above, which switches to plain text
                    // and sets the tag to TRUE. Because of the tag check, a later fetch leaves the
                    // field visible instead of toggling it back.
                    ivAccountPwdHide.performClick();
                }
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e("fetchRegAccount >> onFail ret:" + ret + " msg:" + msg);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own toast. The
     * phone-number check comes first, so a name that TelUtil.isTel accepts gets that message even
     * if it would also match mNamePattern.
     */
    private boolean verify(String accountName, String accountPwd) {
        if (TelUtil.isTel(accountName)) {
            ToastUtil.Toast("用户名不支持使用手机号格式", Gravity.CENTER);
            return false;
        }
        if (!mNamePattern.matcher(accountName).matches()) {
            FNLog.d(TAG, "verifyInput: name is invalid");
            ToastUtil.Toast("用户名必须是4到20位数字、字母或者下划线组成", Gravity.CENTER);
            return false;
        }
        if (!mPwdPattern.matcher(accountPwd).matches()) {
            FNLog.d(TAG, "verifyInput: pwd is invalid");
            ToastUtil.Toast("密码必须是6到20位数字、字母或特殊符号组成", Gravity.CENTER);
            return false;
        }
        return true;
    }

    private void accountReg(final String accountName, final String accountPwd) {
        FNLog.d(TAG, "accountReg >> accountName:" + accountName);
        if (!verify(accountName, accountPwd)) {
            FNLog.d(TAG, "accountReg >> verify failed");
            return;
        }

        // The button stays unclickable while the mission is pending, which blocks a second
        // registration request. It is re-enabled only on a non-zero result; on success the
        // fragment is replaced.
        btnAccountReg.setClickable(false);
        FNLoginHandler loginHandler = new FNLoginHandler() {

            @Override
            public void onLoginResult(int ret, String msg) {
                FNLog.d(TAG, "accountReg >> onLoginResult ret:" + ret + " msg:" + msg);
                if (ret != 0) {
                    btnAccountReg.setClickable(true);
                    ToastUtil.toast(msg);
                } else {
                    FNLog.d(TAG, "accountReg >> Reg onSuccess");
                    Bundle bundle = new Bundle();
                    bundle.putString("account_name", accountName);
                    bundle.putString("account_pwd", accountPwd);
                    // The credentials are stored with the current time before the view switches,
                    // so the stored entry exists before AccountTipsFragment appears.
                    UserInfoHelp.getInstance().addAccountLoginInfo(accountName, accountPwd, System.currentTimeMillis());
                    AccountTipsFragment accountTipsFragment = new AccountTipsFragment();
                    accountTipsFragment.setArguments(bundle);
                    replaceFragment(accountTipsFragment, false);
                }
            }
        };

        ReportHelper.getInstance().addStepEvent(21, 11);
        Map<String, String> params = new HashMap<>();
        params.put("userid", accountName);
        params.put("code", accountPwd);
        // The password travels under the key "code", and "isReg" = "1" marks this login mission as
        // a registration rather than a sign-in.
        params.put("isReg", "1");
        FNMissions.addLoginMission(11, params, loginHandler);
    }
}
