/*
 * Hosts every account screen as a fragment inside one full-screen activity, choosing the screen
 * from the router_page extra of the launching Intent. onCreate registers the activity with
 * FNActivityManager and turns the default page into phone or account login. It then builds the
 * matching fragment, gives it all Intent extras as its arguments and puts it into
 * account_tab_frame_layout without a back-stack entry. Later screens are swapped into the same
 * container by the fragments themselves. The hardware back key is disabled, and activity results
 * are passed on to FNActivityResultManager.
 */
package com.fensatec.game.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.game.sdk.account.fragment.AccountBaseFragment;
import com.fensatec.game.sdk.account.fragment.AccountBindFragment;
import com.fensatec.game.sdk.account.fragment.AccountLoginFragment;
import com.fensatec.game.sdk.account.fragment.AccountPwdFragment;
import com.fensatec.game.sdk.account.fragment.AccountReBindFragment;
import com.fensatec.game.sdk.account.fragment.AccountRegFragment;
import com.fensatec.game.sdk.account.fragment.AccountRetrieveFragment;
import com.fensatec.game.sdk.account.fragment.AutoLoginFragment;
import com.fensatec.game.sdk.account.fragment.PhoneLoginFragment;
import com.fensatec.game.sdk.china.R;
import com.fensatec.protocol.IFNActivity;
import com.fensatec.ui.FNActivityManager;
import com.fensatec.ui.FNActivityResultManager;
import com.fensatec.util.FNUtils;

import java.util.List;
import java.util.Set;

/**
 * 账号中心页 Activity
 */
public class AccountTabActivity extends FragmentActivity implements IFNActivity {

    private static final String TAG = AccountTabActivity.class.getSimpleName();

    /**
     * Intent extra key whose value names the page to show; each PAGE_ constant below is one
     * accepted value.
     */
    public static final String ROUTER_PAGE = "router_page";
    public static final String PAGE_DEFAULT = "default";//默认

    public static final String PAGE_AUTO_LOGIN = "auto_login";//自动登录
    public static final String PAGE_ACCOUNT_LOGIN = "account_login";//帐号登录
    public static final String PAGE_ACCOUNT_REG = "account_reg";//注册
    public static final String PAGE_ACCOUNT_PWD = "account_pwd";//修改新密码
    public static final String PAGE_ACCOUNT_RETRIEVE = "account_retrieve";//找回密码
    public static final String PAGE_ACCOUNT_REBIND = "account_rebind";//重新绑定
    public static final String PAGE_ACCOUNT_BIND = "account_bind";//账号绑定
    public static final String PAGE_PHONE_LOGIN = "phone_login";//手机登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        setContentView(R.layout.fn_china_act_account_tab);
        // Registration happens before the router checks, so the activity is registered even when
        // it finishes at once for a missing or unknown page.
        FNActivityManager.getInstance().setActivityHandler(this);

        String routerPage = getIntent().getStringExtra(ROUTER_PAGE);
        // This check must come before the switch: a switch on a null String throws
        // NullPointerException, and an empty value would match no case.
        if (TextUtils.isEmpty(routerPage)) {
            finish();
            return;
        }
        // 设置fragment
        AccountBaseFragment fragment = null;
        // The extras are logged key by key and later passed unchanged as the fragment's arguments,
        // router_page included.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            Set<String> keySet = arguments.keySet();
            for (String key : keySet) {
                FNLog.d(TAG, "onCreate >> arguments key:" + key);
            }
        }
        // default is only a redirect: with "TEL" in the login method list it becomes phone_login,
        // otherwise account_login.
        if (PAGE_DEFAULT.equals(routerPage)) {
            List<String> loginMethodList = FNUtils.getLoginMethodList();
            if (loginMethodList.contains("TEL")) {
                routerPage = PAGE_PHONE_LOGIN;
            } else {
                routerPage = PAGE_ACCOUNT_LOGIN;
            }
        }
        switch (routerPage) {
            case PAGE_AUTO_LOGIN:
                fragment = new AutoLoginFragment();
                break;
            case PAGE_ACCOUNT_LOGIN:
                fragment = new AccountLoginFragment();
                break;
            case PAGE_ACCOUNT_REG:
                fragment = new AccountRegFragment();
                break;
            case PAGE_ACCOUNT_PWD:
                fragment = new AccountPwdFragment();
                break;
            case PAGE_ACCOUNT_RETRIEVE:
                fragment = new AccountRetrieveFragment();
                break;
            case PAGE_ACCOUNT_REBIND:
                fragment = new AccountReBindFragment();
                break;
            case PAGE_ACCOUNT_BIND:
                fragment = new AccountBindFragment();
                break;
            case PAGE_PHONE_LOGIN:
                fragment = new PhoneLoginFragment();
                break;
        }
        // A page name not listed in the switch leaves fragment null and closes the activity.
        if (fragment == null) {
            finish();
            return;
        }

        fragment.setArguments(arguments);
        // The first page is not added to the back stack, so a fragment's popBackStack has nothing
        // to undo on it.
        replaceFragment(fragment, false);
    }

    /**
     * Leaving out the super call makes the back key do nothing, so neither the activity nor the
     * fragment back stack reacts to it; each page must offer its own way out.
     */
    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    /**
     * Here back-stack entries are named by the fragment's simple class name.
     * commitAllowingStateLoss lets the commit run even after state was saved, and the change is
     * then lost if that state is restored.
     */
    private void replaceFragment(Fragment fragment, boolean isAddBackStack) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.account_tab_frame_layout, fragment, fragment.getClass().getSimpleName());
        if (isAddBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the normal fragment result dispatch still happens before the result
        // is passed on.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        FNActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Satisfies IFNActivity by returning this activity itself.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
