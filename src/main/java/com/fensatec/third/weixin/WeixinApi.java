/*
 * Wraps the WeChat OpenSDK API object, which Init creates from the app's FN_WX_APP_ID meta-data.
 * sendAuth and shareText build requests and go through send, which keeps the caller's callback in
 * pending. WeChat's reply comes in through handleIntent and reaches onResp, which gives that
 * callback the auth code or the share's transaction. If the game resumes while the request is
 * still unanswered, onResume or onTopResumedActivityChanged cancels it. Each of these paths clears
 * pending before calling, so a callback hears at most once.
 */
package com.fensatec.third.weixin;

import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The WeChat OpenSDK for login and text share. One request is pending at a time; WeChat's reply
 * comes back through {@link WXEntryActivity}.
 */
public class WeixinApi implements IWXAPIEventHandler {
    private static final String TAG = "WeixinApi";
    private static final WeixinApi INSTANCE = new WeixinApi();

    private IWXAPI api;
    /**
     * Set only by send and cleared by whichever of onResp or cancelPending runs first.
     */
    private IFNCallback<String> pending;

    public static WeixinApi getInstance() {
        return INSTANCE;
    }

    /** Registers the app with WeChat under FN_WX_APP_ID. */
    public void Init() {
        // This is "" when the meta-data is absent.
        String appId = FNUtils.getApplicationMetaData("FN_WX_APP_ID");
        // false turns off the OpenSDK's signature check.
        api = WXAPIFactory.createWXAPI(FNContext.getInstance().getApplicationContext(), appId, false);
        api.registerApp(appId);
    }

    /** Asks WeChat to authorise the login; the callback gets the auth code. */
    public void sendAuth(IFNCallback<String> callback) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat echoes the state back in its auth reply.
        req.state = "fn_login";
        send(req, callback);
    }

    /** Shares a text to a WeChat chat. */
    public void shareText(String title, String text, IFNCallback<String> callback) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage message = new WXMediaMessage(textObject);
        message.title = title;
        message.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time in milliseconds makes each share's transaction distinct; onResp passes the
        // echoed transaction as the share's success value.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = message;
        // The chat scene, not the moments feed.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        send(req, callback);
    }

    private void send(BaseReq req, IFNCallback<String> callback) {
        // Without Init, or with WeChat not installed, the request fails at once with -1 and
        // pending is left alone.
        if (api == null || !api.isWXAppInstalled()) {
            callback.onError(-1, "未安装微信");
            return;
        }
        // pending is set before sendReq so the reply finds it, and it is undone when WeChat
        // refuses the request, so the caller then gets only -2.
        pending = callback;
        if (!api.sendReq(req)) {
            pending = null;
            callback.onError(-2, "微信请求失败");
        }
    }

    /** WeChat's reply, handed over by the entry activity. */
    public void handleIntent(Intent intent) {
        // The entry activity may hand in a reply before Init has run, so Init runs here to make
        // sure api is set.
        if (api == null) {
            Init();
        }
        api.handleIntent(intent, this);
    }

    /**
     * If the reply was handled first, pending is already null and nothing happens; otherwise the
     * request counts as unanswered.
     */
    public void onResume() {
        cancelPending();
    }

    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        // Only gaining the top-resumed state cancels; losing it does not.
        if (isTopResumedActivity) {
            cancelPending();
        }
    }

    /** The game came back without a reply: the player left WeChat without answering. */
    private void cancelPending() {
        IFNCallback<String> callback = pending;
        pending = null;
        if (callback != null) {
            FNLog.d(TAG, "no reply from WeChat, cancelled");
            callback.onCancel();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        FNLog.d(TAG, "onResp >> type:" + resp.getType() + " errCode:" + resp.errCode);
        IFNCallback<String> callback = pending;
        pending = null;
        // A reply with nothing pending, because it was cancelled or already answered, is only
        // logged.
        if (callback == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // A login reply gives the auth code; a share reply gives its transaction.
            callback.onSuccess(resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : resp.transaction);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onCancel();
        } else {
            // Other errors pass WeChat's own code and text to the caller.
            callback.onError(resp.errCode, resp.errStr);
        }
    }
}
