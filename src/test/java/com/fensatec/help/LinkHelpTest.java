package com.fensatec.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.fensatec.SdkTest;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNUserinfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import example.GameActivity;

public class LinkHelpTest extends SdkTest {
    /**
     * Single slot, so the anonymous callback can write a result that the test then reads.
     */
    private final String[] result = new String[1];

    private final IFNCallback<Boolean> callback = new IFNCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean data) {
            result[0] = "success " + data;
        }

        @Override
        public void onError(int errorCode, String message) {
            result[0] = "error " + errorCode;
        }

        @Override
        public void onCancel() {
            result[0] = "cancel";
        }
    };

    @Test
    public void openLinkInTheGameOrTheBrowser() {
        startGame();
        // An empty scene fails at once with code -1 and opens nothing.
        LinkHelp.openLink("", true, Collections.<String, String>emptyMap(), callback);
        assertEquals("error -1", result[0]);

        LinkHelp.openLink("活动 1", true, Collections.singletonMap("from", "a b&c=d"), callback);
        LinkActivity page = open(LinkActivity.class);
        String url = page.getIntent().getStringExtra("url");
        // Values are form-encoded: the space in "活动 1" becomes + and "a b&c=d" becomes
        // a+b%26c%3Dd, so an & or = inside a value cannot split the query.
        assertTrue(url.contains("scene=%E6%B4%BB%E5%8A%A8+1&") && url.contains("from=a+b%26c%3Dd&") && url.contains("appid=10001&"));
        assertEquals("success true", result[0]);

        // Cleared so the browser case must set its own result.
        result[0] = null;
        // false opens the same link in the browser through an ACTION_VIEW intent instead of the
        // link page.
        LinkHelp.openLink("news", false, Collections.<String, String>emptyMap(), callback);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(backend.url() + "/box/links/?"));
        assertEquals("success true", result[0]);
    }

    @Test
    public void deepLinkWaitsForTheRoleThenOpensTheDirectPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fngame://open?source=uid"));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, link).setup().get();
        // The deep link alone opens nothing; creating a role without a stored uid opens nothing
        // either.
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(withText(game.getWindow().getDecorView(), "创建角色"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the uid is stored, the next role event (a level-up) opens the direct URL with appid
        // 10001, fn_uid 100001, role r1001 and zone 1.
        SharedPreUtil.putString(app, "fnUid", "100001");
        tap(withText(game.getWindow().getDecorView(), "升级"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(backend.url() + "/box/app/direct?appid=10001&fn_uid=100001&roleid=r1001&zoneid=1", browser.getDataString());
        // The deep link is used up after one opening, so a second level-up starts nothing.
        tap(withText(game.getWindow().getDecorView(), "升级"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("r1001", FNUserinfo.getRoleinfo().getRoleId());
    }
}
