/*
 * Runs a three-step screen that binds a phone number to the current account. The user enters a
 * number, requests and types a verification code, and then sees a success tip or is handed to
 * AccountPwdFragment. currentStep is the shared state that every click handler checks, and
 * jumpStep is the one place that rearranges the views and changes it. checkPhoneNumber stores the
 * validated number in inputPhoneNumber, and both the code request and the bind success handler
 * read it there. bindType comes from the fragment arguments and chooses the title and what happens
 * after a successful bind.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBindFragment extends AccountBaseFragment {
    private static final String TAG = AccountBindFragment.class.getSimpleName();

    /**
     * Starts at 0, which matches no BindPhoneStep constant, so the back, send-code and yes
     * handlers ignore taps until onViewCreated ends by jumping to step 1.
     */
    private int currentStep = 0;
    private ImageView ivBack;
    private TextView tvContent;
    private ConstraintLayout clInput;
    private EditText etInput;
    private TextView tvDesc;
    private TextView tvSendPhoneCode;
    private Button btnYes;
    private Button btnNo;
    private ConstraintLayout clTip;
    private TextView tvTipContent;

    /**
     * Holds the number validated in step 1 and is cleared whenever step 1 is shown again. It feeds
     * the code request, the step 2 description and the value saved after binding.
     */
    private String inputPhoneNumber;
    /**
     * Any value other than the two known ones leaves the title unchanged, and after a successful
     * bind nothing happens beyond saving the number.
     */
    private String bindType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_retrieve, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FNLog.d(TAG, "onViewCreated");
        final TextView tvTitle = view.findViewById(R.id.account_retrieve_tv_title);
        // Without arguments the method returns before any listener is attached or view field is
        // assigned, so currentStep stays 0 and the screen does nothing.
        if (getArguments() == null) {
            return;
        }
        final Bundle arguments = getArguments();
        // The key is read as spelled, "bing_type", so callers must put the value under that exact
        // key.
        bindType = arguments.getString("bing_type", "account_bind");
        switch (bindType) {
            case "account_bind":
                tvTitle.setText("绑定手机");
                break;
            case "account_pwd":
                tvTitle.setText("修改密码");
                break;
            default:
                break;
        }

        ivBack = view.findViewById(R.id.account_retrieve_iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only acts in step 2, where it returns to step 1; that also clears the
                // stored number and the input text.
                if (currentStep == BindPhoneStep.STEP_BIND_PHONE_NUM) {
                    jumpStep(BindPhoneStep.STEP_INPUT_PHONE_NUM);
                }
            }
        });
        final ImageView ivClose = view.findViewById(R.id.account_retrieve_iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null when the fragment is detached, so the check avoids a crash
                // on a late tap.
                if (getActivity() != null) {
                    getActivity().finish();
                }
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
                // A code can only be requested in step 2, once inputPhoneNumber holds a validated
                // number.
                if (currentStep == BindPhoneStep.STEP_BIND_PHONE_NUM) {
                    sendBindPhoneCode();
                }
            }
        });
        btnYes = view.findViewById(R.id.account_retrieve_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In step 1 this validates the number, and in step 2 it submits the typed text as
                // the code. In step 3 the button is invisible and the default branch ignores taps.
                switch (currentStep) {
                    case BindPhoneStep.STEP_INPUT_PHONE_NUM:
                        checkPhoneNumber();
                        break;
                    case BindPhoneStep.STEP_BIND_PHONE_NUM:
                        bindPhoneNumber(etInput.getText().toString());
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
            }
        });
        clTip = view.findViewById(R.id.account_retrieve_cl_tip);
        tvTipContent = view.findViewById(R.id.account_retrieve_tv_tip_content);
        // This must come after every view field is assigned, because jumpStep writes to all of
        // them.
        jumpStep(BindPhoneStep.STEP_INPUT_PHONE_NUM);
    }

    /**
     * Sets visibility and text for the target step and then records it. An unknown step leaves the
     * views as they are but is still stored, and every handler then ignores taps.
     */
    private void jumpStep(int step) {
        switch (step) {
            case BindPhoneStep.STEP_INPUT_PHONE_NUM:
                // Clearing here means a number from an earlier attempt is never reused after going
                // back.
                inputPhoneNumber = "";
                // 显示输入方块
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                tvSendPhoneCode.setVisibility(View.GONE);
                tvDesc.setText("请输入您要绑定的手机号码");
                etInput.setText("");
                etInput.setHint("请输入手机号码");
                btnYes.setText("下一步");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case BindPhoneStep.STEP_BIND_PHONE_NUM:
                // 显示输入方块
                ivBack.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                // Shows the number accepted in step 1, so the user can check where the code goes
                // before requesting it.
                tvDesc.setText("验证码发送至：" + inputPhoneNumber);
                etInput.setText("");
                etInput.setHint("请输入验证码");
                tvSendPhoneCode.setVisibility(View.VISIBLE);
                btnYes.setText("确定");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case BindPhoneStep.STEP_BIND_SUCCESS_TIP:
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.GONE);
                // Only the close button and the tip stay usable. No click handler acts in step 3,
                // so the flow ends here.
                btnYes.setVisibility(View.INVISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.VISIBLE);
                tvTipContent.setText("绑定密保手机成功！");
                break;
            default:
                break;
        }
        // Assigned only after the views are updated, so the handlers see the new step just as it
        // is displayed.
        currentStep = step;
    }

    private void checkPhoneNumber() {
        FNLog.d(TAG, "checkPhoneNumber >>");
        // isFastDoubleClick comes from the base class; repeated quick taps return here without
        // validating.
        if (isFastDoubleClick()) {
            return;
        }
        // The number is trimmed before TelUtil.isTel, and it is the trimmed value that gets
        // stored.
        final String phoneNum = etInput.getText().toString().trim();
        if (!TelUtil.isTel(phoneNum)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        }
        FNUtils.hideKeyboard(etInput);
        inputPhoneNumber = phoneNum;
        jumpStep(BindPhoneStep.STEP_BIND_PHONE_NUM);
    }

    private void sendBindPhoneCode() {
        FNLog.d(TAG, "sendBindPhoneCode >>");
        // Checked again here so that an empty or invalid stored number never reaches the request.
        if (!TelUtil.isTel(inputPhoneNumber)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("tel", inputPhoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Made unclickable so a second request cannot start while one is pending. Here it becomes
        // clickable again only on failure.
        tvSendPhoneCode.setClickable(false);
        // 发送验证码请求
        FNMissions.getVerifyCodeMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(int resultCode, String resultMsg) {
                // A resultCode of 0 means the request succeeded. On success the view stays
                // unclickable here and is passed with 60 to updateSendPhoneCode in the base class.
                if (resultCode == 0) {// 请求发送成功
                    etInput.requestFocus();
                    updateSendPhoneCode(tvSendPhoneCode, 60);
                } else {// 请求发送失败
                    ToastUtil.toast("验证码发送失败");
                    tvSendPhoneCode.setClickable(true);
                }
            }
        });
    }

    /**
     * phoneCode is the raw input text, neither trimmed nor checked before it is sent. Success and
     * failure arrive through the callback.
     */
    private void bindPhoneNumber(String phoneCode) {
        FNLog.d(TAG, "bindPhoneNumber >>");
        AccountHelp.requestBindTel(phoneCode, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNLog.d("bindPhoneNumber >> onSuccess msg:" + msg);
                // On success the bound number is saved as "loginTel", "loginTelToken" is reset to
                // an empty string, and the user info is marked as bound.
                SharedPreUtil.putString(getContext(), "loginTel", inputPhoneNumber);
                SharedPreUtil.putString(getContext(), "loginTelToken", "");
                FNUserinfo.getInstance().IsBindTel = true;
                switch (bindType){
                    case "account_bind":
                        jumpStep(BindPhoneStep.STEP_BIND_SUCCESS_TIP);
                        break;
                    case "account_pwd":
                        final AccountPwdFragment accountPwdFragment = new AccountPwdFragment();
                        Bundle bundle = new Bundle();
                        // The password flow passes the response's maskedToken to
                        // AccountPwdFragment, and an empty string if the key is absent.
                        bundle.putString("masked_token", data.optString("maskedToken", ""));
                        accountPwdFragment.setArguments(bundle);
                        replaceFragment(accountPwdFragment, false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e("bindPhoneNumber >> onFail ret:" + ret + " msg:" + msg);
                // The failure message from the callback is shown to the user as it is, and the
                // screen stays on step 2 so a new code can be entered.
                ToastUtil.toast(msg);
            }
        });
        // Runs right after the request is started and does not wait for the result.
        FNUtils.hideKeyboard(etInput);
    }

    /**
     * No constant is 0, which keeps the initial currentStep distinct from every real step.
     */
    private interface BindPhoneStep {
        // 第一步输入手机号
        int STEP_INPUT_PHONE_NUM = 1;
        // 第二步绑定手机号
        int STEP_BIND_PHONE_NUM = 2;
        /**
         * Reached only after a successful bind when bindType is "account_bind".
         */
        int STEP_BIND_SUCCESS_TIP = 3;
    }
}
