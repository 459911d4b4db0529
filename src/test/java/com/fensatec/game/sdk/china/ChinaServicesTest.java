/*
 * Runs the SDK's China start-up, forced update, float ball, anti-addiction and customer-service
 * features inside a running game activity and checks what the player sees. Each test sets values
 * in the test backend's config or login extras, or in the app's meta data, before the SDK next
 * starts or logs in. The SDK's reactions are then read from the game's status text, logged calls,
 * started intents, dialogs and toasts. `restart` re-runs the SDK start so that config changes made
 * after set-up take effect.
 */
package com.fensatec.game.sdk.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fensatec.FNContext;
import com.fensatec.SdkTest;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.update.UpdateAppActivity;
import com.fensatec.link.LinkActivity;
import com.fensatec.purchase.FNPurchaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import example.GameActivity;

public class ChinaServicesTest extends SdkTest {
    /**
     * Phone number used for every phone login; the tests expect the SDK to hand it on masked as
     * 138****0001, keeping the first three and last four digits.
     */
    private static final String TEL = "13800000001";

    private static String status(GameActivity game) {
        return game.status.getText().toString();
    }

    /** Starts the SDK again, as the game's next start, and waits for its config. */
    private void restart() {
        // The count is taken before the start, so the wait only ends on a new config log line and
        // not on one left by an earlier start.
        int started = logCount("onVersionCheckUpdate");
        FNContext.getInstance().init(app);
        await("config", () -> logCount("onVersionCheckUpdate") > started);
    }

    @Test
    public void startLoadsTheConfigAndTheMainActivityRegistersTheChannels() throws Exception {
        backend.config.put("push_title", "新版本活动");
        restart();
        assertEquals("新版本活动", GameConf.PushTitle);
        assertTrue(logged("onVersionCheckUpdate"));
        assertTrue(FNPurchaseManager.getInstance().getPurchaseChannels().isEmpty());
        // The expected key order is 6, 9, 13; the pay tests load h5pay paths ending in 6 for
        // WeChat and 9 for Alipay.
        startGame();
        // Channels are expected to appear only once the game's main activity starts, not at SDK
        // start.
        assertEquals(Arrays.asList(6, 9, 13), Arrays.asList(FNPurchaseManager.getInstance().getPurchaseChannels().keySet().toArray()));
    }

    private void appVersion(String versionName) throws Exception {
        // The version is written into the package info that the package manager returns, so the
        // SDK reads it on its next start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        backend.config.put("mandatory_update_version", "1.2.10").put("update_url", "https://example.com/game.apk")
                .put("release_note", "修复若干问题");
    }

    @Test
    public void olderAppGetsTheUpdatePage() throws Exception {
        // The test expects 1.2.9 to count as older than the mandatory 1.2.10, which a plain string
        // comparison would not give, since '9' sorts after '1'.
        appVersion("1.2.9");
        startGame();
        restart();
        assertTrue(GameConf.isForceUpdate);
        UpdateAppActivity page = open(UpdateAppActivity.class);
        assertNotNull(withText(page.getWindow().getDecorView(), "修复若干问题"));
        tap(withText(page.getWindow().getDecorView(), "立即更新"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/game.apk", browser.getDataString());
        // A forced update page is expected to stay open on back.
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }

    @Test
    public void currentAppOrTapTapGetsNoUpdatePage() throws Exception {
        // The same version as the mandatory one is not forced.
        appVersion("1.2.10");
        restart();
        assertFalse(GameConf.isForceUpdate);
        appVersion("1.0");
        // With this platform meta value the older version still sets the force flag, but the test
        // expects no update page to start.
        setMeta("FN_GAME_PLATFORM", "TapTap");
        restart();
        assertTrue(GameConf.isForceUpdate);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void floatBallOffersThePhoneAndPasswordPagesOfABoundPlayer() {
        // Built through a controller rather than startGame so the test can later drive this
        // activity to destroy.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        phoneLogin(open(AccountTabActivity.class), TEL);
        await("login", () -> status(game).startsWith("login: success"));
        View ball = withText(game.getWindow().getDecorView(), "账号");
        assertNotNull(ball);

        // Pairs of list position and expected router page: for a player with a phone, item 0 opens
        // rebind and item 1 opens the password page.
        String[][] items = {{"0", AccountTabActivity.PAGE_ACCOUNT_REBIND}, {"1", AccountTabActivity.PAGE_ACCOUNT_PWD}};
        for (String[] item : items) {
            // Each pass taps the ball again, because picking an item closes the dialog.
            tap(ball);
            ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
            shadowOf(list).performItemClick(Integer.parseInt(item[0]));
            AccountTabActivity page = open(AccountTabActivity.class);
            assertEquals(item[1], page.getIntent().getStringExtra(AccountTabActivity.ROUTER_PAGE));
            assertEquals("138****0001", page.getIntent().getStringExtra("masked_tel"));
        }

        // Destroying the game activity must detach the ball from its window, and a new game
        // activity must get a ball of its own.
        controller.pause().stop().destroy();
        assertNull(ball.getParent());
        GameActivity next = startGame();
        assertNotNull(withText(next.getWindow().getDecorView(), "账号"));
    }

    @Test
    public void floatBallSendsAnUnboundPlayerToTheBindPage() {
        // The empty third argument leaves the account without a phone, so it counts as unbound.
        backend.addAccount("player01", "secret1", "");
        GameActivity game = loginByAccount("player01", "secret1");
        tap(withText(game.getWindow().getDecorView(), "账号"));
        // For an unbound player, item 1 leads to the bind page, and the password page is passed as
        // the bind type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountTabActivity.PAGE_ACCOUNT_BIND, intent.getStringExtra(AccountTabActivity.ROUTER_PAGE));
        assertEquals(AccountTabActivity.PAGE_ACCOUNT_PWD, intent.getStringExtra("bing_type"));
    }

    @Test
    public void floatBallCanBeTurnedOff() {
        // With auto display off, no ball appears even after a login.
        setMeta("FN_FLOAT_AUTO_DISPLAY", "false");
        GameActivity game = loginByPhone(TEL);
        assertNull(withText(game.getWindow().getDecorView(), "账号"));
    }

    @Test
    public void antiAddictionRefusesTheLoginOrEndsAMinorsPlay() throws Exception {
        // When the backend refuses the login, the game is expected to get status 403 and the
        // player a toast.
        backend.loginExtras.put("can_login", false);
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        phoneLogin(open(AccountTabActivity.class), TEL);
        await("refused", () -> status(game).equals("login: failed 403 防沉迷限制登录"));
        awaitToast("根据防沉迷规定，当前时段无法登录游戏");

        // The second login has minor level 1 and a cutdown of 5, so play must end: a dialog
        // appears, and its positive button finishes the game.
        backend.loginExtras.put("can_login", true).put("minor_level", 1).put("cutdown", 5);
        tap(withText(game.getWindow().getDecorView(), "登录"));
        // No phone entry is made this time; the test expects the login to succeed from the account
        // page alone.
        open(AccountTabActivity.class);
        awaitClock("login", () -> status(game).startsWith("login: success"));
        awaitClock("end of play", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您今日的游戏时间已用完，游戏即将退出", shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(game.isFinishing());
    }

    @Test
    public void adultPlaysOn() throws Exception {
        // The cutdown is set without a minor level, so idling the main looper 10 seconds, past the
        // cutdown, must bring no dialog.
        backend.loginExtras.put("cutdown", 5);
        GameActivity game = loginByPhone(TEL);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(game.isFinishing());
    }

    @Test
    public void customerServiceOpensItsLinkPage() {
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "客服"));
        LinkActivity page = open(LinkActivity.class);
        String url = page.getIntent().getStringExtra("url");
        // The link page is built on the backend's /box/links/ path, with the scene as a query
        // value.
        assertTrue(url.startsWith(backend.url() + "/box/links/?"));
        assertTrue(url.contains("scene=customer_service&"));

        // The same page opens through the public SDK call, which carries the scene it is given
        // ("faq").
        com.fensatec.FNSdk.ShowCustomerService("faq", new JSONObject());
        assertTrue(open(LinkActivity.class).getIntent().getStringExtra("url").contains("scene=faq&"));
    }
}
