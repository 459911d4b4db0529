/*
 * After registration this page shows the new account's name and password, taken from its
 * arguments. Its button saves both under the preference keys that FNLoginViewEntrance and
 * AccountLogin read, so the next login goes the saved-account way. It then finishes the host
 * activity and reports success to FNLoginManager with the login info that FNUserinfo already
 * holds, without calling the backend again.
 */
package com.fensatec.game.sdk.account.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.user.FNUserinfo;

/**
 * Shows a new account's name and password after registration; its button enters the game as a
 * login, and the account is kept for the next auto login.
 */
public class AccountTipsFragment extends AccountBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments fall back to an empty bundle, so both fields show as empty strings
        // instead of failing.
        Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        final String accountName = arguments.getString("account_name", "");
        final String accountPwd = arguments.getString("account_pwd", "");
        ((TextView) view.findViewById(R.id.account_tips_tv_account_name)).setText("账号：" + accountName);
        ((TextView) view.findViewById(R.id.account_tips_tv_account_pwd)).setText("密码：" + accountPwd);
        view.findViewById(R.id.account_tips_btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is used so the save doesn't depend on the fragment still
                // being attached.
                Context context = FNContext.getInstance().getApplicationContext();
                SharedPreUtil.putString(context, "loginAccountName", accountName);
                SharedPreUtil.putString(context, "loginAccountPwd", accountPwd);
                // getActivity() is null once the fragment is detached, so the finish is skipped
                // then.
                if (getActivity() != null) {
                    getActivity().finish();
                }
                // Success is reported after the pages are closed.
                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
            }
        });
    }
}
