/*
 * Runs password recovery as a small step machine over a single reused set of views. currentStep
 * holds the step, and jumpStep is the only place that changes it; each jump reconfigures the
 * shared input field, description and buttons for that step. The confirm button dispatches on the
 * step: look up the account's phone, check the SMS code, then send the new password. Any step can
 * instead end at a customer-service step. Values from earlier steps are kept in fields for later
 * requests: accountName from the lookup, maskedToken from the code check and accountPhoneNumber
 * for display.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountRetrieveFragment extends AccountBaseFragment {
    private static final String TAG = "AccountRetrieveFragment";

    /**
     * Steps 0 to 2 form the normal sequence, and 9 is the separate customer-service step. jumpStep
     * configures views only for these four values.
     */
    private interface Step {
        int STEP_INPUT_ACCOUNT_NAME = 0;
        int STEP_VERIFY_PHONE_CODE = 1;
        int STEP_MODIFY_ACCOUNT_PWD = 2;
        int STEP_CONTACT_CUSTOMER_SERVICE = 9;
    }

    private ImageView ivBack;
    private TextView tvContent;
    private ConstraintLayout clInput, clTip;
    private TextView tvDesc;
    private EditText etInput;
    private TextView tvSendPhoneCode;
    private Button btnYes, btnNo;
    /**
     * Written only by jumpStep, which onViewCreated calls to set up the initial step.
     */
    private int currentStep = Step.STEP_INPUT_ACCOUNT_NAME;

    private String accountName;
    private String maskedToken;
    private String accountPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_retrieve, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FNLog.d(TAG, "onViewCreated");
        TextView title = view.findViewById(R.id.account_retrieve_tv_title);
        title.setText("忘记密码");

        ivBack = view.findViewById(R.id.account_retrieve_iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back acts only from the code and customer-service steps and always returns to
                // the account-name step. The icon is hidden in the other steps.
                if (currentStep == Step.STEP_VERIFY_PHONE_CODE || currentStep == Step.STEP_CONTACT_CUSTOMER_SERVICE) {
                    jumpStep(Step.STEP_INPUT_ACCOUNT_NAME);
                }
            }
        });
        view.findViewById(R.id.account_retrieve_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close leaves the whole flow from any step.
                popBackStack();
            }
        });
        tvContent = view.findViewById(R.id.account_retrieve_tv_context);
        clInput = view.findViewById(R.id.account_retrieve_cl_input);
        tvDesc = view.findViewById(R.id.account_retrieve_tv_desc);
        etInput = view.findViewById(R.id.account_retrieve_et_input);
        tvSendPhoneCode = view.findViewById(R.id.account_retrieve_tv_send_phone_code);
        tvSendPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyPhoneCode();
            }
        });
        btnYes = view.findViewById(R.id.account_retrieve_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentStep) {
                    case Step.STEP_INPUT_ACCOUNT_NAME:
                        queryAccountTel();
                        break;
                    case Step.STEP_VERIFY_PHONE_CODE:
                        // The same EditText holds the account name, the code or the new password
                        // depending on the step. That is why jumpStep clears it on every step
                        // change.
                        checkVerifyCode(etInput.getText().toString());
                        break;
                    case Step.STEP_MODIFY_ACCOUNT_PWD:
                        modifyAccountPwd(etInput.getText().toString());
                        break;
                    case Step.STEP_CONTACT_CUSTOMER_SERVICE:
                        showCustomerService();
                        break;
                    default:
                        break;
                }
            }
        });
        btnNo = view.findViewById(R.id.account_retrieve_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the account-name step this button is invisible until a lookup finds no bound
                // phone. Its click then leads to the customer-service step.
                if (currentStep == Step.STEP_INPUT_ACCOUNT_NAME || currentStep == Step.STEP_VERIFY_PHONE_CODE) {
                    jumpStep(Step.STEP_CONTACT_CUSTOMER_SERVICE);
                }
            }
        });
        clTip = view.findViewById(R.id.account_retrieve_cl_tip);
        // The initial jump also clears any phone number and hides the tip group.
        jumpStep(Step.STEP_INPUT_ACCOUNT_NAME);
    }

    /**
     * Sets visibility and text for the target step, then always hides clTip and records the
     * target. An unknown value changes no other views but is still stored as currentStep.
     */
    private void jumpStep(int targetStep) {
        switch (targetStep) {
            case Step.STEP_INPUT_ACCOUNT_NAME:
                // Clearing the number means a fresh lookup must supply it before the code step can
                // display it.
                accountPhoneNumber = "";
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                tvDesc.setText("请输入您要找回的账号，并根据指引进行操作");
                etInput.setText("");
                etInput.setHint("请输入账号");
                tvSendPhoneCode.setVisibility(View.GONE);
                btnYes.setText("下一步");
                btnYes.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the button's layout space, so the screen does
                // not shift when it appears.
                btnNo.setVisibility(View.INVISIBLE);
                break;
            case Step.STEP_VERIFY_PHONE_CODE:
                ivBack.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                // Reads accountPhoneNumber, so callers must set it before jumping here.
                tvDesc.setText("验证码发送至：" + accountPhoneNumber);
                etInput.setText("");
                etInput.setHint("请输入验证码");
                tvSendPhoneCode.setVisibility(View.VISIBLE);
                btnYes.setText("下一步");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setText("当前手机不可用？");
                btnNo.setVisibility(View.VISIBLE);
                break;
            case Step.STEP_MODIFY_ACCOUNT_PWD:
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                tvDesc.setText("请输入新密码，并妥善保存，防止泄露");
                etInput.setText("");
                etInput.setHint("请输入密码");
                tvSendPhoneCode.setVisibility(View.GONE);
                btnYes.setText("确定");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                break;
            case Step.STEP_CONTACT_CUSTOMER_SERVICE:
                ivBack.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText("亲爱的玩家，若您未绑定过手机或绑定手机号不可用，无法重置密码，您可以通过联系客服来处理问题！");
                // Hiding the whole input group also hides the send-code link and the text field,
                // so they are not reset here.
                clInput.setVisibility(View.GONE);
                btnYes.setText("客服");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        clTip.setVisibility(View.GONE);
        currentStep = targetStep;
    }

    private void queryAccountTel() {
        FNLog.d(TAG, "queryAccountTel >>");
        if (isFastDoubleClick()) {
            return;
        }

        // Captured untrimmed at this moment and reused by every later request. Editing the field
        // afterwards does not change it.
        accountName = etInput.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("maskedTelType", "recoverPwd");
        params.put("userid", accountName);
        AccountHelp.requestMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d("queryAccountTel >> onSuccess msg:" + msg + " data:" + data);
                if (data == null) {
                    return;
                }
                accountPhoneNumber = data.optString("tel", "");
                FNLog.d(TAG, "queryAccountTel >> accountPhoneNumber:" + accountPhoneNumber);
                // With no bound phone the flow stays on the account-name step and shows the
                // "contact customer service" button.
                if (TextUtils.isEmpty(accountPhoneNumber)) {
                    FNLog.toast(getActivity(), "该账号未绑定手机号");
                    btnNo.setText("联系客服");
                    btnNo.setVisibility(View.VISIBLE);
                    return;
                }
                jumpStep(Step.STEP_VERIFY_PHONE_CODE);
                // The 200 ms delay follows the step change. The callback then disables the resend
                // link, passes 60 to updateSendPhoneCode and focuses the input.
                etInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvSendPhoneCode.setClickable(false);
                        updateSendPhoneCode(tvSendPhoneCode, 60);
                        etInput.requestFocus();
                    }
                }, 200);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e("queryAccountTel >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
            }
        });
        // The keyboard is hidden as soon as the request is queued, without waiting for the reply.
        FNUtils.hideKeyboard(etInput);
    }

    private void sendVerifyPhoneCode() {
        FNLog.d(TAG, "sendVerifyPhoneCode >>");
        if (isFastDoubleClick()) {
            return;
        }
        // Disabled until the reply arrives; a failure or a reply with no data re-enables it.
        tvSendPhoneCode.setClickable(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("maskedTelType", "recoverPwd");
        params.put("userid", accountName);
        // Sends the same request as the lookup, with the saved accountName. On success the number
        // is refreshed and the code step is entered again, which also clears any partly typed
        // code.
        AccountHelp.requestMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d("sendVerifyPhoneCode >> onSuccess msg:" + msg + " data:" + data);
                if (data == null) {
                    tvSendPhoneCode.setClickable(true);
                    return;
                }
                accountPhoneNumber = data.optString("tel", "");
                FNLog.d(TAG, "sendVerifyPhoneCode >> accountPhoneNumber:" + accountPhoneNumber);
                updateSendPhoneCode(tvSendPhoneCode, 60);
                etInput.requestFocus();
                // Re-entering the code step redraws the description with the refreshed number.
                jumpStep(Step.STEP_VERIFY_PHONE_CODE);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e("sendVerifyPhoneCode >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
                tvSendPhoneCode.setClickable(true);
            }
        });
    }


    private void checkVerifyCode(String phoneCode) {
        FNLog.d(TAG, "checkVerifyCode >>");
        if (isFastDoubleClick()) {
            return;
        }
        // Codes shorter than 6 characters are rejected locally: "12345" shows the error toast.
        // Longer input is sent as is.
        if (phoneCode.length() < 6) {
            ToastUtil.toast("验证码不正确");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("checkType", "recoverPwd");
        params.put("userid", accountName);
        params.put("code", phoneCode);
        AccountHelp.requestCheckMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d("checkVerifyCode >> onSuccess msg:" + msg);
                if (data == null) {
                    return;
                }
                // The token becomes "" if the reply lacks it. It is kept for the password update
                // request.
                maskedToken = data.optString("maskedToken", "");
                jumpStep(Step.STEP_MODIFY_ACCOUNT_PWD);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e("checkVerifyCode >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
            }
        });
        FNUtils.hideKeyboard(etInput);
    }

    private void modifyAccountPwd(String newPwd) {
        FNLog.d(TAG, "modifyAccountPwd >>");
        if (isFastDoubleClick()) {
            return;
        }
        // The new password is passed as typed, untrimmed, together with accountName and
        // maskedToken from the earlier steps.
        AccountHelp.requestUpdatePwd(accountName, newPwd, maskedToken, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d("modifyAccountPwd >> onSuccess msg:" + msg + " data:" + data);
                ToastUtil.toast("修改密码成功！");
                // Success leaves the recovery flow entirely rather than returning to a step.
                popBackStack();
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e("modifyAccountPwd >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
            }
        });
        FNUtils.hideKeyboard(etInput);
    }
}
