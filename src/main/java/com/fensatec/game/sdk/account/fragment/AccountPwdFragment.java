/*
 * Guides the user through changing the account password in up to three screens that share one
 * inflated layout: a code sent to the masked phone number, the new password, then a success tip.
 * onViewCreated reads the masked number and token from the arguments, binds the views and picks
 * the first step. jumpStep redraws the shared views and records currentStep, which the confirm
 * button reads to decide whether to check a code or submit the password. A successful code check
 * stores the server's token, and modifyAccountPwd sends that token with the new password; each of
 * the three requests is skipped on a fast double click.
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
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountPwdFragment extends AccountBaseFragment {

    private static final String TAG = "AccountPwdFragment";

    //header,显示标题，返回和关闭按钮
    private ImageView ivBack;

    //主体,显示输入框
    private TextView tvContent;
    private ConstraintLayout clInput;
    private TextView tvDesc;
    private EditText etInput;
    private TextView tvSendPhoneCode;

    //下一步
    private Button btnYes;
    private Button btnNo;

    //显示提示语的区域
    private ConstraintLayout clTip;
    private TextView tvTipContent;

    /**
     * Stays 0 until jumpStep runs; in step 0 or the success step the confirm button's switch
     * matches no case and does nothing.
     */
    private int currentStep = 0;
    private String accountPhoneNumber;
    /**
     * Comes either from the arguments or from a successful code check, and is passed unchanged to
     * requestUpdatePwd; it is null if the argument is absent and no check has succeeded.
     */
    private String maskedToken;

    /**
     * These values must match the cases in both jumpStep and the confirm button's switch.
     */
    private interface Step {
        int STEP_VERIFY_PHONE_CODE = 1; //验证码验证
        int STEP_MODIFY_ACCOUNT_PWD = 2; //修改密码
        int STEP_MODIFY_SUCCESS_TIP = 3; //修改密码成功提示
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // One layout serves every step; jumpStep only shows, hides and retitles its parts.
        return inflater.inflate(R.layout.fn_china_fragment_account_retrieve, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FNLog.d(TAG, "onViewCreated");
        Bundle bundle = getArguments();
        // Without arguments the method returns before any view is bound or listener set, so
        // currentStep stays 0 and the screen keeps the layout's defaults.
        if (bundle == null) {
            return;
        }
        //获取掩饰后的手机号
        accountPhoneNumber = bundle.getString("masked_tel", "");
        // The bind page hands over the token of its code check.
        maskedToken = bundle.getString("masked_token");
        //标题
        TextView tvTitle = view.findViewById(R.id.account_retrieve_tv_title);
        tvTitle.setText("修改密码");
        //返回按钮
        ivBack = view.findViewById(R.id.account_retrieve_iv_back);
        ivBack.setOnClickListener(view1 -> {
        });
        //关闭按钮
        ImageView ivClose = view.findViewById(R.id.account_retrieve_iv_close);
        ivClose.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        //主体文本部分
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

        //底部按钮
        btnYes = view.findViewById(R.id.account_retrieve_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same input field carries the code in step 1 and the password in step 2, so
                // its text is read here at tap time.
                switch (currentStep) {
                    case Step.STEP_VERIFY_PHONE_CODE:
                        checkVerifyCode(etInput.getText().toString());
                        break;
                    case Step.STEP_MODIFY_ACCOUNT_PWD:
                        modifyAccountPwd(etInput.getText().toString());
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

        //密码修改成功提示
        clTip = view.findViewById(R.id.account_retrieve_cl_tip);
        tvTipContent = view.findViewById(R.id.account_retrieve_tv_tip_content);

        // Without a masked number the code step is skipped and the new password is entered
        // directly, with the token that the bind page handed over.
        if (TextUtils.isEmpty(accountPhoneNumber)) {
            //如果无掩饰后的手机号，修改密码
            jumpStep(Step.STEP_MODIFY_ACCOUNT_PWD);
        } else {
            //如果有掩饰后的手机号，验证验证码
            jumpStep(Step.STEP_VERIFY_PHONE_CODE);
            // No code is requested here; the send link is made unclickable and updateSendPhoneCode
            // runs with 60, the same value sendVerifyPhoneCode uses after a reply with data.
            tvSendPhoneCode.setClickable(false);
            updateSendPhoneCode(tvSendPhoneCode, 60);
            etInput.requestFocus();
        }
    }

    /**
     * 跳转到指定的步骤
     *
     * @param step 指定步骤
     */
    private void jumpStep(int step) {
        // Each case sets every shared view it needs, so nothing from the previous step leaks
        // through; clearing etInput keeps a typed code out of the password field. For example,
        // step 3 hides the input area and both buttons and shows only the tip.
        switch (step) {
            case Step.STEP_VERIFY_PHONE_CODE:
                ivBack.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                // Reads accountPhoneNumber at call time, which is why sendVerifyPhoneCode stores
                // the reply's number before calling jumpStep.
                tvDesc.setText("验证码发送至：" + accountPhoneNumber);
                etInput.setText("");
                etInput.setHint("请输入验证码");
                tvSendPhoneCode.setVisibility(View.VISIBLE);
                btnYes.setText("下一步");
                btnYes.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the button's space, so the confirm button does
                // not shift position.
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case Step.STEP_MODIFY_ACCOUNT_PWD:
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.VISIBLE);
                tvDesc.setText("请输入新密码，并妥善保存，防止泄露");
                etInput.setText("");
                etInput.setHint("请输入密码");
                tvSendPhoneCode.setVisibility(View.GONE);
                btnYes.setText("下一步");
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.GONE);
                break;
            case Step.STEP_MODIFY_SUCCESS_TIP:
                ivBack.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                clInput.setVisibility(View.GONE);
                btnYes.setVisibility(View.INVISIBLE);
                btnNo.setVisibility(View.INVISIBLE);
                clTip.setVisibility(View.VISIBLE);
                tvTipContent.setText("修改密码成功！");
                break;
        }
        // Recorded after the views change, and also for a value no case handles, so the confirm
        // button then does nothing.
        this.currentStep = step;
    }

    /**
     * 发送验证码
     */
    private void sendVerifyPhoneCode() {
        FNLog.d(TAG, "sendVerifyPhoneCode >>");
        if (isFastDoubleClick()) {
            return;
        }
        // Disabled before the request so repeated taps cannot send several codes. In this method
        // only the failure path and a reply with no data make it clickable again.
        tvSendPhoneCode.setClickable(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("maskedTelType", "updatePwd");
        // The request is tied to the user by the Openid of the FNUserinfo singleton, as in the
        // code check.
        params.put("userid", FNUserinfo.getInstance().Openid);
        AccountHelp.requestMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject jsonObject) {
                FNLog.d("sendVerifyPhoneCode >> onSuccess msg:" + msg + " data:" + jsonObject);
                // A success without data makes the send link clickable again, starts no countdown
                // and keeps the current step.
                if (jsonObject == null) {
                    tvSendPhoneCode.setClickable(true);
                    return;
                }
                //保存掩饰后的手机号
                accountPhoneNumber = jsonObject.optString("tel", "");
                FNLog.d(TAG, "sendVerifyPhoneCode >> accountPhoneNumber:" + accountPhoneNumber);
                //开始倒计时
                updateSendPhoneCode(tvSendPhoneCode, 60);
                //自动输入激活
                etInput.requestFocus();
                //跳转到输入验证码状态
                jumpStep(Step.STEP_VERIFY_PHONE_CODE);
            }

            @Override
            public void onFail(int code, String error) {
                FNLog.e("sendVerifyPhoneCode >> onFail ret:" + code + " msg:" + error);
                ToastUtil.toast(error);
                tvSendPhoneCode.setClickable(true);
            }
        });
    }

    /**
     * 校验验证码
     *
     * @param phoneCode 验证码
     */
    private void checkVerifyCode(String phoneCode) {
        FNLog.d(TAG, "checkVerifyCode >> phoneCode:" + phoneCode);
        if (isFastDoubleClick()) {
            return;
        }
        // Only the length is checked locally: "12345" is rejected with a toast and no request,
        // while "1234567" is sent and the server decides.
        if (phoneCode.length() < 6) {
            ToastUtil.toast("验证码不正确");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("checkType", "updatePwd");
        params.put("userid", FNUserinfo.getInstance().Openid);
        params.put("code", phoneCode);
        AccountHelp.requestCheckMaskedTel(params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject jsonObject) {
                FNLog.d("checkVerifyCode >> onSuccess msg:" + msg + " data:" + jsonObject);
                // A reply without data leaves the user on the code step with no message.
                if (jsonObject == null) {
                    return;
                }
                //服务端验证后使用的token
                maskedToken = jsonObject.optString("maskedToken", "");
                //跳转到修改密码状态
                jumpStep(Step.STEP_MODIFY_ACCOUNT_PWD);
            }

            @Override
            public void onFail(int code, String error) {
                FNLog.e("checkVerifyCode >> onFail ret:" + code + " msg:" + error);
                ToastUtil.toast(error);
            }
        });
        // Runs as soon as the request is issued, before any reply, but not when the length check
        // or the double-click guard returned early.
        FNUtils.hideKeyboard(etInput);
    }

    /**
     * 请求修改账号密码
     *
     * @param newPwd 新密码
     */
    private void modifyAccountPwd(String newPwd) {
        FNLog.d(TAG, "modifyAccountPwd >>");
        if (isFastDoubleClick()) {
            return;
        }

        // The new password gets no local check, so whatever was typed, even an empty string, is
        // sent with the current token.
        AccountHelp.requestUpdatePwd(newPwd, maskedToken, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject jsonObject) {
                FNLog.d("modifyAccountPwd >> onSuccess msg:" + msg + " data:" + jsonObject);
                // The success tip is shown whatever the reply data holds, including null.
                jumpStep(Step.STEP_MODIFY_SUCCESS_TIP);
            }

            @Override
            public void onFail(int code, String error) {
                // On failure the user stays on the password step with the typed text kept, so a
                // second tap retries with the same token.
                FNLog.e("modifyAccountPwd >> onFail ret:" + code + " msg:" + error);
                ToastUtil.toast(error);
            }
        });
        // As in checkVerifyCode, the keyboard is hidden right after the request is issued rather
        // than on its reply.
        FNUtils.hideKeyboard(etInput);
    }
}
