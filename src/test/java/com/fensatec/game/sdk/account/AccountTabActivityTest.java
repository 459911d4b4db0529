/*
 * Robolectric checks on how AccountTabActivity picks its page. A known page key shows its fragment
 * and views. An Intent with no key, with an empty key, or with an unknown key leaves the activity
 * finishing right after setup.
 */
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

    @Test
    public void phoneLoginPageShowsItsViews() {
        AccountTabActivity activity = page(AccountTabActivity.PAGE_PHONE_LOGIN);
        assertTrue(fragment(activity) instanceof PhoneLoginFragment);
        assertNotNull(activity.findViewById(R.id.phone_login_et_phone_num));
        assertNotNull(activity.findViewById(R.id.phone_login_btn_login));
    }

    @Test
    public void emptyOrUnknownPageFinishes() {
        // This Intent is built with no extras at all, which covers a missing page key; the two
        // calls below still pass a key, even if it is empty or unknown.
        assertTrue(Robolectric.buildActivity(AccountTabActivity.class, new Intent(app, AccountTabActivity.class)).setup().get().isFinishing());
        assertTrue(page("").isFinishing());
        assertTrue(page("no_such_page").isFinishing());
    }
}
