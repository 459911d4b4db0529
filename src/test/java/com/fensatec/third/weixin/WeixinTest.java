/*
 * Drives WeChat login and sharing by faking WeChat's replies. Login channel 2 sends an auth
 * request; the reply code completes the login, and a cancel reply shows a toast. If WeChat never
 * replies, the game coming back to the front ends the call as cancelled. Without WeChat installed,
 * login fails at once, and a share with no contents fails at once.
 */
package com.fensatec.third.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.fensatec.SdkTest;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.IFNShareCallback;
import com.fensatec.share.ShareParams;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import example.GameActivity;

public class WeixinTest extends SdkTest {
    /**
     * Single slot written by the notifier and share callbacks.
     */
    private final String[] result = new String[1];

    @Test
    public void loginWithTheCodeOfWeChatsReply() {
        installWeChat();
        startGame();
        // Channel 2 is the WeChat login, as the missing-WeChat test below shows.
        FNLoginManager.getInstance().Login(2, notifier(result));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode01";
        resp.state = "fn_login";
        // An OK reply with a code must end the login in success on channel 2 and log a wechat
        // register event.
        weChatReplies(resp);
        await("login", () -> "success 2".equals(result[0]));
        assertTrue(logged("onEventRegister(wechat, true)"));
    }

    @Test
    public void cancelledOrUnansweredLoginIsCancelled() {
        installWeChat();
        startGame();
        AccountTabActivity page = page(AccountTabActivity.PAGE_PHONE_LOGIN);
        agree(page, R.id.phone_login_cb_protocol);
        tap(page.findViewById(R.id.phone_login_iv_weixin));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        weChatReplies(resp);
        awaitToast("微信登录取消");

        // no reply at all: the game comes back to the front
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        FNLoginManager.getInstance().Login(2, notifier(result));
        // Coming back to the front with no reply from WeChat counts as a cancel.
        game.pause().resume();
        assertEquals("cancel", result[0]);
    }

    @Test
    public void loginWithoutWeChatFails() {
        startGame();
        FNLoginManager.getInstance().Login(2, notifier(result));
        // The failure arrives synchronously, with no wait, when WeChat is not installed.
        assertEquals("failed -1 未安装微信", result[0]);
    }

    @Test
    public void shareTextAndItsEmptyCase() {
        installWeChat();
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "分享"));
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // An OK reply to the share button's request is reported as share success.
        weChatReplies(resp);
        assertEquals("share: success", game.status.getText().toString());
        // a share with no callback of its own, left unanswered: the game comes back to the front
        FNShareManager.getInstance().share(game, new ShareParams(Collections.singletonMap("contents", "hi"), null));
        Robolectric.buildActivity(GameActivity.class).setup();

        // Empty contents make the share fail at once through onFailed.
        FNShareManager.getInstance().share(game, new ShareParams(Collections.<String, String>emptyMap(), new IFNShareCallback() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onFailed() {
                result[0] = "failed";
            }
        }));
        assertEquals("failed", result[0]);
    }
}
