/*
 * Checks what the SDK reports to the analytics SDK, read from the log lines it writes. AppLog
 * starts only after privacy consent, with the FN channel id and the debug and encryption settings
 * from the meta data. Register, login and pay reports can be held back by a ttl from the backend
 * (register_ttl, the login delay list, or the pay postback list). Once sent, they are confirmed
 * back to the backend. Activity resume and pause are passed on as AppLog calls.
 */
package com.fensatec.libtoutiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.hume.readapk.HumeSDK;
import com.fensatec.FNContext;
import com.fensatec.SdkTest;
import com.fensatec.conf.GameConf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import example.GameActivity;

/** What the analytics SDK is told, read from its stand-in's log lines. */
public class TouTiaoAnalysisProviderTest extends SdkTest {
    private static final String TEL = "13800000001";

    /**
     * One delayed pay report; an amount of 600 shows up in the reports as 6, so it is divided by
     * 100.
     */
    private static JSONArray delayList(int ttl) throws Exception {
        return new JSONArray().put(new JSONObject().put("content_type", "gem").put("title", "60钻石").put("pid", "gem_60")
                .put("report_id", 7).put("amount", 600).put("ttl", ttl).put("paymethod", "WX"));
    }

    private static void awaitPayReport() {
        // Both reports must appear, carrying the item's content type, title and pid, a count of 1,
        // and the WX pay method in the purchase.
        awaitClock("checkout", () -> logged("onEventCheckOut(gem, 60钻石, gem_60, 1, true, , , true, 6)"));
        awaitClock("purchase", () -> logged("onEventPurchase(gem, 60钻石, gem_60, 1, WX, ¥, true, 6)"));
    }

    @Test
    public void privacyConsentInitialisesAppLog() {
        setMeta("FN_TT_APP_ID", "tt123");
        setMeta("FN_TT_CHANNEL_ID", "Default");
        setMeta("FN_CHANNEL_ID", "ch9");
        setMeta("FN_TT_DEBUG", "TRUE");
        HumeSDK.setChannel("sub01");
        // Without consent no AppLog.init is logged and client postback stays off.
        new TouTiaoAnalysisProvider(FNContext.getInstance()).onPrivacyAuthorization(false);
        assertFalse(logged("AppLog.init("));
        assertFalse(GameConf.IsClientPostback());

        FNContext.getInstance().agreePrivacy();
        // The app id comes from FN_TT_APP_ID and the channel from FN_CHANNEL_ID (ch9), not from
        // FN_TT_CHANNEL_ID.
        assertTrue(logged("AppLog.init(tt123, ch9)"));
        // Debug TRUE turns logging on; encryption and compression are logged as off.
        assertTrue(logged("InitConfig.setLogEnable(true)") && logged("AppLog.setEncryptAndCompress(false)"));
        assertEquals("sub01", FNContext.channelSubPackageId);
        assertTrue(GameConf.IsClientPostback());
    }

    @Test
    public void registerTtlDelaysTheRegisterAndLoginReports() throws Exception {
        // A register_ttl of 3 holds back both the register and the login reports.
        backend.loginExtras.put("register_ttl", 3);
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "登录"));
        phoneLogin(open(com.fensatec.game.sdk.account.AccountTabActivity.class), TEL);
        await("login", () -> game.status.getText().toString().startsWith("login: success"));
        // Right after the login neither report has been sent yet.
        assertFalse(logged("onEventRegister(4, true)") || logged("onEventLogin(4, true)"));
        awaitClock("register after the ttl", () -> logged("onEventRegister(4, true)") && logged("onEventLogin(4, true)"));
        // After sending, the register postback is confirmed once and the ttl is reset to -1.
        await("register postbacked", () -> backend.count("/box/app/regPostbacked") == 1);
        assertEquals(-1, GameConf.postbackTtl);
    }

    @Test
    public void loginDelayListIsReportedAfterItsTtl() throws Exception {
        // A ttl of 2 on the login delay list; once reported, the list is cleared to null.
        backend.loginExtras.put("delay_pay_list", delayList(2));
        loginByPhone(TEL);
        awaitPayReport();
        await("reported", () -> backend.count("/box/app/reportPayPostback") == 1);
        assertEquals(null, GameConf.delayPayList);
    }

    @Test
    public void paidOrderAsksTheBackendWhichReportsToSend() throws Exception {
        // A ttl of 0 means the backend's answer to the paid order is reported at once.
        backend.payPostbackList.put(delayList(0).get(0));
        GameActivity game = loginByPhone(TEL);
        paySandboxPaid(game);
        await("postback asked", () -> backend.count("/box/app/payPostback") == 1);
        awaitPayReport();
        await("reported", () -> backend.count("/box/app/reportPayPostback") == 1);
    }

    @Test
    public void mainActivityResumeAndPause() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Setup resumes the activity, so AppLog.onResume is logged; pause logs AppLog.onPause.
        assertTrue(logged("AppLog.onResume()"));
        game.pause();
        assertTrue(logged("AppLog.onPause()"));
    }
}
