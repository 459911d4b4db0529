/*
 * Runs a phone-number replacement flow inside one fragment. The user first proves control of the
 * bound number with a code, then enters a new number, then confirms it with a code sent to that
 * number. One layout serves every screen: jumpStep sets the visibility and text of the shared
 * views and records the screen in currentStep, and each click listener switches on currentStep to
 * decide what a tap means. Server calls go through AccountHelp and FNMissions with callbacks. The
 * token from the first check and the entered number carry state between steps, and both go into
 * the final update request.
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

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the phone number bound to the account.
 */
public class AccountReBindFragment extends AccountBaseFragment {
    /**
     * Tag for every FNLog line in this class.
     */
    private static final String TAG = "AccountReBindFragment";
    private ImageView ivBack;
    private TextView tvContent;
    private ConstraintLayout clInput;
    private TextView tvDesc;
    private EditText etInput;
    private TextView tvSendPhoneCode;
    private Button btnYes, btnNo;
    private ConstraintLayout clTip;
    private TextView tvTipContent;

    /**
     * Starts from the masked_tel argument and is replaced by the tel field of each successful
     * sendVerifyPhoneCode reply; it is shown in the verify screen's description.
     */
    private String accountPhoneNumber;// masked phone number currently bound
    /**
     * Set by checkVerifyCode and passed to requestUpdateTel. It is cleared when the update fails,
     * which makes back on the bind screen return to the verify screen instead of number entry.
     */
    private String maskedToken;// token returned after verifying the bound phone
    /**
     * Reset to empty whenever the number-entry screen is shown, and set only by checkPhoneNumber
     * after TelUtil.isTel accepts it, so the bind screen shows and sends a number that passed that
     * check.
     */
    private String inputPhoneNumber;// new phone number entered by the user
    /**
     * Only jumpStep changes it.
     */
    private int currentStep = Step.STEP_VERIFY_PHONE_CODE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the account-retrieve layout; onViewCreated overwrites its title text.
        return inflater.inflate(R.layout.fn_china_fragment_account_retrieve, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FNLog.d(TAG, "onViewCreated");
        TextView tvTitle = view.findViewById(R.id.account_retrieve_tv_title);
        tvTitle.setText("\u66f4\u6362\u624b\u673a");
        // Without arguments the method returns before any other view is looked up or listener set,
        // so only the title is changed and no step logic is wired.
        Bundle args = getArguments();
        if (null == args) {
            return;
        }
        // Falls back to an empty string when the key is missing, so the verify description then
        // shows only its prefix.
        accountPhoneNumber = args.getString("masked_tel", "");
        ivBack = view.findViewById(R.id.account_retrieve_iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back acts only on the bind and customer-service screens; jumpStep hides the
                // button on the others. On the bind screen it returns to number entry while a
                // token is held, and to the verify screen once the token is empty.
                switch (currentStep) {
                    case Step.STEP_VERIFY_PHONE_CODE:
                        break;
                    case Step.STEP_INPUT_PHONE_NUM:
                        break;
                    case Step.STEP_BIND_PHONE_NUM:
                        if (TextUtils.isEmpty(maskedToken)) {
                            jumpStep(Step.STEP_VERIFY_PHONE_CODE);
                        } else {
                            jumpStep(Step.STEP_INPUT_PHONE_NUM);
                        }
                        break;
                    case Step.STEP_BIND_SUCCESS_TIP:
                        break;
                    case Step.STEP_CONTACT_CUSTOMER_SERVICE:
                        jumpStep(Step.STEP_VERIFY_PHONE_CODE);
                        break;
                }
            }
        });

        ImageView ivClose = view.findViewById(R.id.account_retrieve_iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment may already be detached when the tap is handled, leaving no
                // activity to close.
                if (getActivity() == null) {
                    return;
                }
                getActivity().finish();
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
                // The send control serves two screens: on the verify screen it requests a code for
                // the bound number, on the bind screen a code for the new number; elsewhere a tap
                // does nothing.
                switch (currentStep) {
                    case Step.STEP_VERIFY_PHONE_CODE:
                        sendVerifyPhoneCode();
                        break;
                    case Step.STEP_INPUT_PHONE_NUM:
                        break;
                    case Step.STEP_BIND_PHONE_NUM:
                        sendBindPhoneCode();
                        break;
                }
            }
        });
        btnYes = view.findViewById(R.id.account_retrieve_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Meaning of the main button by screen: submit the first code, open customer
                // service, validate the new number, or submit the second code; on the success
                // screen it is invisible and does nothing.
                switch (currentStep) {
                    case Step.STEP_VERIFY_PHONE_CODE:
                        // The code is read untrimmed, unlike the number read in checkPhoneNumber.
                        String code = etInput.getText().toString();
                        checkVerifyCode(code);
                        break;
                    case Step.STEP_BIND_SUCCESS_TIP:
                        break;
                    case Step.STEP_CONTACT_CUSTOMER_SERVICE:
                        showCustomerService();
                        break;
                    case Step.STEP_INPUT_PHONE_NUM:
                        checkPhoneNumber();
                        break;
                    case Step.STEP_BIND_PHONE_NUM:
                        String phoneCode = etInput.getText().toString();
                        replaceBindPhoneNum(phoneCode);
                        break;
                }
            }
        });
        btnNo = view.findViewById(R.id.account_retrieve_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer-service path is offered only from the verify screen; jumpStep
                // leaves this button invisible elsewhere.
                if (currentStep == Step.STEP_VERIFY_PHONE_CODE) {
                    jumpStep(Step.STEP_CONTACT_CUSTOMER_SERVICE);
                }
            }
        });

        clTip = view.findViewById(R.id.account_retrieve_cl_tip);
        tvTipContent = view.findViewById(R.id.account_retrieve_tv_tip_content);

        jumpStep(Step.STEP_VERIFY_PHONE_CODE);
        // The send control is disabled and updateSendPhoneCode is started with 60 as soon as the
        // view opens, so no code can be requested for the bound number until that countdown
        // releases it.
        tvSendPhoneCode.setClickable(false);
        updateSendPhoneCode(tvSendPhoneCode, 60);
        etInput.requestFocus();
    }

    /**
     * Shows one screen by setting the shared views, then stores step. Each input screen clears
     * etInput, so a code is never carried into the number field or the other way. An unknown step
     * changes no view but is still stored.
     */
    private void jumpStep(int step) {
        switch (step) {
            case Step.STEP_VERIFY_PHONE_CODE:
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                tvDesc.setText("\u9a8c\u8bc1\u7801\u53d1\u9001\u81f3\uff1a" + accountPhoneNumber);
                etInput.setText("");
                etInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                tvSendPhoneCode.setVisibility(View.VISIBLE);
                btnYes.setText("\u4e0b\u4e00\u6b65");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setText("\u5f53\u524d\u624b\u673a\u4e0d\u53ef\u7528\uff1f");
                btnNo.setVisibility(View.VISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case Step.STEP_INPUT_PHONE_NUM:
                // Forgets any earlier number, so coming back here from the bind screen requires
                // entering and validating a number again.
                inputPhoneNumber = "";
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                tvDesc.setText("\u8bf7\u8f93\u5165\u60a8\u8981\u66f4\u6362\u7684\u624b\u673a\u53f7\u7801");
                etInput.setText("");
                etInput.setHint("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801");
                tvSendPhoneCode.setVisibility(View.GONE);
                btnYes.setText("\u4e0b\u4e00\u6b65");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case Step.STEP_BIND_PHONE_NUM:
                ivBack.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                // Unlike the verify screen, this shows the new number exactly as the user typed
                // it.
                tvDesc.setText("\u9a8c\u8bc1\u7801\u53d1\u9001\u81f3\uff1a" + inputPhoneNumber);
                etInput.setText("");
                etInput.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                tvSendPhoneCode.setVisibility(View.VISIBLE);
                btnYes.setText("\u786e\u5b9a");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case Step.STEP_BIND_SUCCESS_TIP:
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.GONE);
                // Both buttons become INVISIBLE rather than GONE, keeping their space; the close
                // button, untouched by jumpStep, stays the way out.
                btnYes.setVisibility(View.INVISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.VISIBLE);
                tvTipContent.setText("\u4fee\u6539\u5bc6\u4fdd\u624b\u673a\u6210\u529f\uff01");
                break;
            case Step.STEP_CONTACT_CUSTOMER_SERVICE:
                ivBack.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText("\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u82e5\u60a8\u672a\u7ed1\u5b9a\u8fc7\u624b\u673a\u6216\u7ed1\u5b9a\u624b\u673a\u53f7\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u91cd\u7f6e\u5bc6\u7801\uff0c\u60a8\u53ef\u4ee5\u901a\u8fc7\u8054\u7cfb\u5ba2\u670d\u6765\u5904\u7406\u95ee\u9898\uff01");
                clInput.setVisibility(View.GONE);
                btnYes.setText("\u5ba2\u670d");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Stored after the switch, also for values that no case matches.
        currentStep = step;
    }

    /**
     * Requests a verification code for the currently bound phone number.
     */
    private void sendVerifyPhoneCode() {
        FNLog.d(TAG, "sendVerifyPhoneCode >>");
        // isFastDoubleClick is inherited; a true result drops the tap without a request.
        if (isFastDoubleClick()) {
            return;
        }
        // The send control stays disabled until the request fails or answers no data; else the countdown from
        // updateSendPhoneCode takes over, which blocks duplicate sends.
        tvSendPhoneCode.setClickable(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("maskedTelType", "maskedTel");
        AccountHelp.requestMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d(TAG, "sendVerifyPhoneCode >> onSuccess msg:" + msg + " data:" + data);
                if (data == null) {
                    tvSendPhoneCode.setClickable(true);
                    return;
                }
                // The reply's tel replaces the stored number, but tvDesc is not redrawn here; the
                // new value appears only the next time jumpStep shows the verify screen.
                accountPhoneNumber = data.optString("tel", "");
                FNLog.d(TAG, "sendVerifyPhoneCode >> accountPhoneNumber:" + accountPhoneNumber);
                // A successful send starts the countdown again, which keeps the control from being
                // tapped during it.
                updateSendPhoneCode(tvSendPhoneCode, 60);
                etInput.requestFocus();
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.d(TAG, "sendVerifyPhoneCode >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
                tvSendPhoneCode.setClickable(true);
            }
        });
    }

    /**
     * Checks the code sent to the currently bound phone number.
     *
     * @param phoneCode verification code entered by the user
     */
    private void checkVerifyCode(String phoneCode) {
        FNLog.d(TAG, "checkVerifyCode >> phoneCode:" + phoneCode);
        if (isFastDoubleClick()) {
            return;
        }
        // Only length is checked locally: codes shorter than 6 characters get a toast and no
        // request; longer ones go to the server as typed.
        if (phoneCode.length() < 6) {
            ToastUtil.toast("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("checkType", "maskedTel");
        // The user id is the Openid of the shared FNUserinfo instance.
        params.put("userid", FNUserinfo.getInstance().Openid);
        params.put("code", phoneCode);
        AccountHelp.requestCheckMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d(TAG, "checkVerifyCode >> onSuccess data:" + data);
                // A success with no data keeps the user on the verify screen with no message and
                // no token.
                if (data == null) {
                    return;
                }
                // optString gives an empty token if the field is absent; the flow still advances,
                // and that empty token is what requestUpdateTel would later receive.
                maskedToken = data.optString("maskedToken", "");
                jumpStep(Step.STEP_INPUT_PHONE_NUM);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.d(TAG, "checkVerifyCode >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
            }
        });
        // Runs right after the request is issued, not in a callback, so the keyboard hides whether
        // or not the check succeeds.
        FNUtils.hideKeyboard(etInput);
    }

    /**
     * Requests a verification code for the new phone number.
     */
    private void sendBindPhoneCode() {
        FNLog.d(TAG, "sendBindPhoneCode >>");
        // Rechecks the stored number before sending, so an empty or rejected number never reaches
        // the request.
        if (!TelUtil.isTel(inputPhoneNumber)) {
            ToastUtil.toast("\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, so with a String value
        // the catch is not expected to run.
        try {
            jsonObject.put("tel", inputPhoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tvSendPhoneCode.setClickable(false);
        // A result code of 0 counts as sent and starts the countdown; any other code shows a fixed
        // toast rather than the server message and re-enables the send control.
        FNMissions.getVerifyCodeMission(jsonObject, new FNLoginHandler() {
            @Override
            public void onLoginResult(int code, String msg) {
                if (code == 0) {
                    etInput.requestFocus();
                    updateSendPhoneCode(tvSendPhoneCode, 60);
                } else {
                    ToastUtil.toast("\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25");
                    tvSendPhoneCode.setClickable(true);
                }
            }
        });
    }

    /**
     * Validates the new phone number and moves on to the bind step.
     */
    private void checkPhoneNumber() {
        FNLog.d(TAG, "checkPhoneNumber >>");
        if (isFastDoubleClick()) {
            return;
        }
        // The number is trimmed before validation, so surrounding spaces do not make it fail.
        String phoneNumber = etInput.getText().toString().trim();
        if (!TelUtil.isTel(phoneNumber)) {
            ToastUtil.toast("\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e");
            return;
        }
        FNUtils.hideKeyboard(etInput);
        inputPhoneNumber = phoneNumber;
        updateSendPhoneCode(tvSendPhoneCode, 0);// stop the resend countdown
        FNLog.d(TAG, "checkPhoneNumber >> \u4e2d\u6b62\u53d1\u9001\u9a8c\u8bc1\u7801\u5012\u8ba1\u65f6");
        jumpStep(Step.STEP_BIND_PHONE_NUM);
    }

    /**
     * Binds the new phone number to the account.
     *
     * @param phoneCode verification code sent to the new phone number
     */
    private void replaceBindPhoneNum(String phoneCode) {
        FNLog.d(TAG, "replaceBindPhoneNum >> phoneCode:" + phoneCode);
        if (isFastDoubleClick()) {
            return;
        }
        // The number is checked again here because this step sends it to the server together with
        // the code.
        if (!TelUtil.isTel(inputPhoneNumber)) {
            ToastUtil.toast("\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e");
            return;
        }
        if (phoneCode.length() < 6) {
            ToastUtil.toast("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e");
            return;
        }
        // Sends the new number, its code and the token from the first check in one request.
        AccountHelp.requestUpdateTel(inputPhoneNumber, phoneCode, maskedToken, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d(TAG, "replaceBindPhoneNum >> onSuccess data:" + data);
                // On success the saved login number becomes the new one, the saved login token is
                // emptied, and the in-memory user is marked as bound to a phone.
                SharedPreUtil.putString(getContext(), "loginTel", inputPhoneNumber);
                SharedPreUtil.putString(getContext(), "loginTelToken", "");
                FNUserinfo.getInstance().IsBindTel = true;

                jumpStep(Step.STEP_BIND_SUCCESS_TIP);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.d(TAG, "replaceBindPhoneNum >> onFail ret:" + ret + " msg:" + msg);
                ToastUtil.toast(msg);
                // Clearing the token sends back on the bind screen to the verify screen, so a new
                // update attempt needs a fresh first check.
                maskedToken = "";
            }
        });
        // As in checkVerifyCode, the keyboard is hidden as soon as the request is issued.
        FNUtils.hideKeyboard(etInput);
    }

    /**
     * Step ids are plain ints matched by value in each switch, so the gap between 3 and 9 has no
     * effect on the flow.
     */
    private interface Step {
        // verify the currently bound phone
        int STEP_VERIFY_PHONE_CODE = 0;
        // enter the new phone number
        int STEP_INPUT_PHONE_NUM = 1;
        // verify and bind the new phone number
        int STEP_BIND_PHONE_NUM = 2;
        // binding succeeded
        int STEP_BIND_SUCCESS_TIP = 3;
        // contact customer service
        int STEP_CONTACT_CUSTOMER_SERVICE = 9;
    }
}
