/*
 * Shared helpers for the account page fragments shown inside AccountTabActivity's frame. They
 * throttle taps through one static timestamp and swap fragments within the same container. They
 * also filter what can be typed into account and password fields and run the one-second countdown
 * on the send-code button. The agreement checkbox state is kept in an ImageView tag, and the
 * agreement text is built with links that open the protocol dialog. isTermsNotAccepted and
 * showCustomerService share the tap throttle, so an accepted tap in one blocks the other for two
 * seconds.
 */
package com.fensatec.game.sdk.account.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensatec.FNSdk;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.dialog.ProtocolDialog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBaseFragment extends Fragment {

    private static final String TAG = AccountBaseFragment.class.getSimpleName();

    protected static final String ACCOUNT_NAME = "account_name";
    protected static final String ACCOUNT_PWD = "account_pwd";
    /**
     * The 62 ASCII letters and digits; both input filters build their allowed set from this
     * string.
     */
    protected static final String LETTER_NUMBER_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * The escapes put a backslash and a double quote into the set; space is not in it.
     */
    protected static final String SPECIAL_SYMBOLS_CHARACTERS = "!@#$%^&*()_+-=[]{}|;':\\\",./<>?";
    /**
     * Static, so one timestamp is shared by every fragment instance and every screen.
     */
    private static long lastClickTime;
    private static final long DELAY_TIME = 2000L;
    public static final String LOGIN_TYPE = "login_type";
    public static final String BING_TYPE = "bing_type";
    public static final String MASKED_TEL = "masked_tel";
    public static final String MASKED_TOKEN = "masked_token";

    /**
     * 防止快速点击
     */
    protected boolean isFastDoubleClick() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            long time = currentTimeMillis - lastClickTime;
            // Example: a first tap at t records t; a tap at t+500 is blocked and does not move the
            // mark, so a tap at t+2000 is let through. A zero or negative gap, from the same
            // millisecond or a clock set back, is not blocked and resets the mark.
            if (0 < time && time < DELAY_TIME) {
                return true;
            }
            lastClickTime = currentTimeMillis;
        } catch (Exception ignored) {
        }
        return false;
    }

    // 跳转到指定界面
    protected void replaceFragment(AccountBaseFragment fragment, boolean isAddBackStack) {
        // If the fragment is detached it has no activity, so nothing is replaced.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            FNLog.e(TAG, "replaceFragment: Context is null");
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // This uses the same container id as AccountTabActivity, so the new page takes the place
        // of the current one.
        transaction.replace(R.id.account_tab_frame_layout, fragment, fragment.getClass().getSimpleName());
        if (isAddBackStack) {
            // The entry has no name, so it can only be undone by popBackStack, not looked up by
            // name.
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    // 返回上一个页面
    protected void popBackStack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            FNLog.e(TAG, "popBackStack: Context is null");
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Pops only when an entry exists; the activity's first page is never on the stack, so on
        // that page this does nothing.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            fragmentManager.popBackStack();
        }
    }

    protected InputFilter[] getAccountEditTextFilters() {
        // Only the inserted chunk source[start, end) is checked. Returning "" drops the whole
        // chunk if any character fails, so pasting "ab-c" inserts nothing, while returning null
        // keeps the input as typed.
        return new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                // 允许大小写字母、数字以及下划线
                String charString = String.valueOf(source.charAt(i));
                if (!(LETTER_NUMBER_CHARACTERS + "_").contains(charString)) {
                    return "";
                }
            }
            return null;
        }};
    }

    protected InputFilter[] getPwdEditTextFilters() {
        // Same all-or-nothing rule as the account filter, applied to letters, digits and the
        // special symbols.
        return new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                // 允许大小写字母、数字以及特殊符号
                String charString = String.valueOf(source.charAt(i));
                if (!(LETTER_NUMBER_CHARACTERS + SPECIAL_SYMBOLS_CHARACTERS).contains(charString)) {
                    return "";
                }
            }
            return null;
        }};
    }

    /**
     * 移动光标到末尾
     */
    protected void moveSelectionToEnd(EditText editText) {
        if (editText == null) {
            return;
        }
        String accountStr = editText.getText().toString();
        // With empty text there is no later position to move to, so the method returns.
        if (TextUtils.isEmpty(accountStr) || accountStr.isEmpty()) {
            return;
        }
        editText.setSelection(editText.getText().toString().length());
    }

    /**
     * 发送验证码按钮倒计时
     *
     * @param btnSendPhoneCode 发送验证码按钮
     */
    protected void updateSendPhoneCode(final TextView btnSendPhoneCode, final int countdownSecond) {
        // Call with 60 to start: that call stores the button's label in its tag, shows "60s" and
        // disables the button, and each later step runs a second later with one less. Example: the
        // button shows 60s, 59s and so on down to 1s, and the step started with 1 restores the
        // label after the next second.
        if (btnSendPhoneCode == null) {
            return;
        }
        // 显示计时
        if (countdownSecond == 60) {
            String showCountdownSecond = countdownSecond + "s";
            btnSendPhoneCode.setClickable(false);
            btnSendPhoneCode.setTag(R.id.fn_china_account_phone_txt, btnSendPhoneCode.getText().toString());
            btnSendPhoneCode.setText(showCountdownSecond);
            btnSendPhoneCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            FNLog.v(TAG, "showCountdownSecond:" + showCountdownSecond);
        }
        // A start value other than 60 skips the save, so this reads whatever label an earlier
        // start stored, or null.
        final String sendCodeBtnTxt = (String) btnSendPhoneCode.getTag(R.id.fn_china_account_phone_txt);
        // A direct call with 0 ends the countdown at once, but it restores the button only when a
        // label was saved.
        if (countdownSecond == 0) {
            if (!TextUtils.isEmpty(sendCodeBtnTxt)) {
                btnSendPhoneCode.setClickable(true);
                btnSendPhoneCode.setText(sendCodeBtnTxt);
                btnSendPhoneCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            return;
        }
        // The Runnable is posted on the view itself, so it runs on the UI thread one second later.
        btnSendPhoneCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                int seconds = countdownSecond - 1;
                // The loop also stops early if something else has put the original label back on
                // the button; the else branch then reapplies the label and re-enables the button.
                if (seconds > 0 && !btnSendPhoneCode.getText().toString().equals(sendCodeBtnTxt)) {
                    String showCountdownSecond = seconds + "s";
                    btnSendPhoneCode.setClickable(false);
                    btnSendPhoneCode.setText(showCountdownSecond);
                    btnSendPhoneCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    FNLog.v(TAG, "showCountdownSecond:" + showCountdownSecond);
                    updateSendPhoneCode(btnSendPhoneCode, seconds);
                } else {
                    btnSendPhoneCode.setClickable(true);
                    btnSendPhoneCode.setText(sendCodeBtnTxt);
                    btnSendPhoneCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                }
            }
        }, 1000L);
    }

    /**
     * 用户协议选中状态
     *
     * @param checked 是否选中
     */
    protected void setProtocolChecked(ImageView imageView, boolean checked) {
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(checked ? R.drawable.fn_china_protocol_checked : R.drawable.fn_china_protocol_uncheck);
        // This Boolean tag is the checkbox state that isProtocolNotChecked reads back.
        imageView.setTag(checked);
    }

    /**
     * 协议是否被勾选
     *
     * @param imageView 勾选按钮
     * @return true-未勾选
     */
    protected boolean isProtocolNotChecked(ImageView imageView) {
        if (imageView == null) {
            return true;
        }
        Object tag = imageView.getTag();
        // Any tag other than Boolean true, including no tag, counts as not checked.
        return tag == null || !tag.equals(true);
    }

    /**
     * 是否接受协议
     *
     * @param imageView 勾选按钮
     * @return true-未接受协议
     */
    protected boolean isTermsNotAccepted(ImageView imageView) {
        // The throttle is checked first, so a fast second tap is refused without looking at the
        // checkbox, and each call that passes starts a new two-second window.
        if (isFastDoubleClick()) {
            FNLog.w(TAG, "isTermsNotAccepted >> click too fast");
            return true;
        }
        // A null image view skips this check and counts as accepted, unlike isProtocolNotChecked,
        // which treats null as unchecked.
        if (imageView != null && isProtocolNotChecked(imageView)) {
            FNLog.w(TAG, "isTermsNotAccepted >> no check");
            ToastUtil.toast("请先阅读用户协议和隐私政策，并将其选中");
            return true;
        }
        FNLog.d(TAG, "isTermsNotAccepted >> clickEnabled");
        return false;
    }

    /**
     * 显示协议弹框
     *
     * @param activity activity
     */
    protected void showProtocolDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        // The dialog's URL comes from the application meta-data entry FN_PRIVACY_URL.
        new ProtocolDialog(activity, "用户协议及隐私条款", FNUtils.getApplicationMetaData("FN_PRIVACY_URL")).show();
    }

    /**
     * Both links open the same protocol dialog; they differ only in the range of text they cover.
     */
    public void setClickableProtocolText(TextView tv) {
        String content = "我已阅读并同意《用户协议》和《隐私政策》";
        SpannableString msp = new SpannableString(content);
        ClickableSpan protocolClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                showProtocolDialog(activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Each link is drawn as bold, colored text without the default underline.
                ds.setColor(Color.parseColor("#ffc46612"));
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                showProtocolDialog(activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ffc46612"));
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
            }
        };
        // The offsets index the content string: 7..13 covers 《用户协议》 and 14..20 covers 《隐私政策》,
        // ending at the string's length of 20, so changing the text means recounting them.
        msp.setSpan(protocolClick, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(privacyClick, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(msp);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 客服
     */
    public void showCustomerService() {
        FNLog.d(TAG, "showCustomerService >>");
        // Uses the shared throttle, so a tap within two seconds of another accepted tap is
        // ignored.
        if (isFastDoubleClick()) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("direct_send", "联系客服");
        } catch (JSONException e) {
            FNLog.e(TAG, e.toString());
        }
        FNSdk.ShowCustomerService("", params);
    }
}
