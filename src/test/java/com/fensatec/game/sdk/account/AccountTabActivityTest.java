package com.fensatec.game.sdk.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fensatec.SdkTest;
import com.fensatec.game.sdk.account.fragment.PhoneLoginFragment;
import com.fensatec.game.sdk.china.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTabActivityTest extends SdkTest {

    private AccountTabActivity start(String page) {
        Intent intent = new Intent(app, AccountTabActivity.class);
        if (page != null) {
            intent.putExtra(AccountTabActivity.ROUTER_PAGE, page);
        }
        AccountTabActivity activity = Robolectric.buildActivity(AccountTabActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void phoneLoginPageShowsItsViews() {
        AccountTabActivity activity = start(AccountTabActivity.PAGE_PHONE_LOGIN);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout) instanceof PhoneLoginFragment);
        assertNotNull(activity.findViewById(R.id.phone_login_et_phone_num));
        assertNotNull(activity.findViewById(R.id.phone_login_btn_login));
    }

    @Test
    public void emptyOrUnknownPageFinishes() {
        assertTrue(start(null).isFinishing());
        assertTrue(start("").isFinishing());
        assertTrue(start("no_such_page").isFinishing());
    }
}
