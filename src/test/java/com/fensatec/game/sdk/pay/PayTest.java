/*
 * Runs the game's pay call through the channel list and the WeChat, Alipay and sandbox pay pages,
 * and checks each result reported to the game. WeChat and Alipay pay pages load the backend's
 * h5pay URL in a WebView. The tests replay the WebView client's callbacks by hand: a page start,
 * then a link override, then the activity leaving and returning to the top. They check that the
 * status is queried only after the hand-off to the pay app, that a missing app cancels the payment
 * or falls back to the browser, and that bad order data finishes the page with a failure.
 */
package com.fensatec.game.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fensatec.SdkTest;
import com.fensatec.game.sdk.china.R;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.PayStatus;
import com.fensatec.third.alipay.AliWebActivity;
import com.fensatec.third.weixin.WeixinWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import example.GameActivity;

public class PayTest extends SdkTest {
    private static final String TEL = "13800000001";

    private static String status(GameActivity game) {
        return game.status.getText().toString();
    }

    /** The game's pay call, up to the channel list. */
    private PaySelectActivity selectPage(GameActivity game) {
        tap(withText(game.getWindow().getDecorView(), "支付"));
        return open(PaySelectActivity.class);
    }

    /** The game's pay call, then a tap on the channel. */
    private void choose(GameActivity game, String channel) {
        // The channel is found by its visible label inside the select page's channel container.
        tap(withText(selectPage(game).findViewById(R.id.pay_select_ll_channels), channel));
    }

    private static WebView webView(android.app.Activity page) {
        // The WebView is expected to be the first child of the first child of the content root;
        // any other layout makes these casts throw.
        return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Plays the page start of the WebView, as the browser part does. */
    private static WebViewClient pageStarted(android.app.Activity page) {
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The last loaded URL is passed so the client sees the same page the activity opened; the
        // client is returned for override checks.
        client.onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        return client;
    }

    /** The pay page hands its link to WeChat, which comes to the front. */
    private static void handOff(WeixinWebActivity page) {
        assertTrue(pageStarted(page).shouldOverrideUrlLoading(webView(page), "weixin://wap/pay?prepayid=1"));
        page.onTopResumedActivityChanged(false);
    }

    @Test
    public void selectPageListsTheChannelsAndClosingCancels() {
        // Only ALI is allowed, yet two channels are expected, so the sandbox channel is listed in
        // addition to the allowed ones.
        setMeta("FN_PAY_METHODS", "ALI");
        GameActivity game = loginByPhone(TEL);
        PaySelectActivity page = selectPage(game);
        LinearLayout channels = page.findViewById(R.id.pay_select_ll_channels);
        assertEquals(2, channels.getChildCount());
        assertTrue(withText(channels, "支付宝支付") != null && withText(channels, "沙盒支付") != null);
        // Closing the select page must cancel the pay call in the game, in the order result and by
        // finishing the page.
        tap(page.findViewById(R.id.pay_select_iv_close));
        assertEquals("pay: cancel", status(game));
        assertTrue(page.isFinishing());
        assertEquals(PayStatus.CANCEL, FNOrderResult.getInstance().status);
    }

    @Test
    public void weixinH5PayOfAnUnpaidOrderFails() {
        GameActivity game = loginByPhone(TEL);
        choose(game, "微信支付");
        WeixinWebActivity page = open(WeixinWebActivity.class);
        // The backend's newest order id must be both the stored order and the last part of the
        // h5pay URL (channel 6).
        String orderId = backend.lastOrderId();
        assertEquals(orderId, FNOrderResult.getInstance().orderid);
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().endsWith("/h5pay/6/" + orderId));
        handOff(page);
        // Coming back after the hand-off triggers a status query; the order is unpaid, so the pay
        // fails and the page closes.
        page.onTopResumedActivityChanged(true);
        awaitClock("unpaid result", () -> status(game).equals("pay: error fail"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void weixinH5PayOfAPaidOrderSucceeds() {
        GameActivity game = loginByPhone(TEL);
        choose(game, "微信支付");
        WeixinWebActivity page = open(WeixinWebActivity.class);
        pageStarted(page);
        // This return to the front comes before any hand-off, so it must not query the status.
        page.onTopResumedActivityChanged(true);
        // the page takes over a second to reach WeChat: no status query before the payment
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        handOff(page);
        // The order is marked paid before the return, so the single status query below finds it
        // paid.
        backend.markPaid(backend.lastOrderId());
        page.onTopResumedActivityChanged(true);
        awaitClock("paid result", () -> status(game).equals("pay: success " + backend.lastOrderId()));
        // Exactly one qr_status call proves that the earlier return and the 3-second idle sent no
        // query.
        assertEquals(1, backend.count("/wxpay/site/qr_status"));
        assertTrue(page.isFinishing());
        assertEquals(PayStatus.SUCCESS, FNOrderResult.getInstance().status);
    }

    @Test
    public void weixinSchemeWithoutWeChatCancels() {
        GameActivity game = loginByPhone(TEL);
        choose(game, "微信支付");
        WeixinWebActivity page = open(WeixinWebActivity.class);
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // weixin link finds no app.
        shadowOf(app).checkActivities(true);
        WebViewClient client = pageStarted(page);
        assertTrue(client.shouldOverrideUrlLoading(webView(page), "weixin://wap/pay?prepayid=1"));
        awaitToast("手机没安装微信");
        assertEquals("pay: cancel", status(game));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aliH5PayFollowsItsLinksAndPollsOnResume() {
        GameActivity game = loginByPhone(TEL);
        choose(game, "支付宝支付");
        ActivityController<AliWebActivity> controller = launch(AliWebActivity.class);
        AliWebActivity page = controller.get();
        String mwebUrl = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(mwebUrl.endsWith("/h5pay/9/" + backend.lastOrderId()));
        WebViewClient client = pageStarted(page);
        // An ordinary https cashier link stays inside the WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(webView(page), "https://mclient.alipay.com/cashier"));
        // no Alipay app: a toast, and the order page goes to the browser
        shadowOf(app).checkActivities(true);
        // A browser is registered for the order URL so that the fallback intent resolves while
        // activity checks are on.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(mwebUrl)), browser);
        assertTrue(client.shouldOverrideUrlLoading(webView(page), "alipays://platformapi/startApp"));
        awaitToast("手机没安装支付宝");
        // The fallback opens the same h5pay URL the page first loaded.
        assertEquals(mwebUrl, shadowOf(app).getNextStartedActivity().getDataString());

        backend.markPaid(backend.lastOrderId());
        // Pause then resume makes the page poll the status, which now finds the order paid.
        controller.pause().resume();
        awaitClock("paid result", () -> status(game).startsWith("pay: success"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void sandboxPayFollowsTheBackendStatus() {
        GameActivity game = loginByPhone(TEL);
        choose(game, "沙盒支付");
        // A sandbox order starts unpaid, so the first result is a failure.
        awaitClock("unpaid result", () -> status(game).equals("pay: error fail"));
        paySandboxPaid(game);
    }

    @Test
    public void badOrdersFailAndClose() {
        GameActivity game = startGame();
        // not logged in: the backend refuses the order
        choose(game, "沙盒支付");
        await("refused order", () -> status(game).equals("pay: error 请先登录"));

        // Two bad order payloads: text that is not JSON, and JSON whose mweb_url uses a scheme the
        // page does not load.
        String[] bad = {"not json", "{\"order_id\":\"O1\",\"mweb_url\":\"weixin://pay\"}"};
        for (String orderData : bad) {
            // Each case first opens the select page, starting a new pay call whose result the
            // status text shows.
            selectPage(game);
            Intent intent = new Intent(app, WeixinWebActivity.class).putExtra("orderData", orderData);
            WeixinWebActivity page = Robolectric.buildActivity(WeixinWebActivity.class, intent).setup().get();
            assertEquals("pay: error fail", status(game));
            assertTrue(page.isFinishing());
            // The status is cleared so the next case cannot pass on the text left by this one.
            game.status.setText("");
        }
        selectPage(game);
        // An ftp URL must also fail and finish the Alipay page.
        Intent intent = new Intent(app, AliWebActivity.class).putExtra("orderData", "{\"mweb_url\":\"ftp://x\"}");
        assertTrue(Robolectric.buildActivity(AliWebActivity.class, intent).setup().get().isFinishing());
        assertEquals("pay: error fail", status(game));
    }
}
