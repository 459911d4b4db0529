/*
 * Passes the game's shares to the registered share controller, or reports the failure on the
 * share's own callback when none is registered. Text shares to WeChat skip the controller, go
 * straight to WeixinApi and report through an IFNCallback.
 */
package com.fensatec.share;

import android.app.Activity;

import com.fensatec.callback.IFNCallback;
import com.fensatec.third.weixin.WeixinApi;

/** The game's share call, run by the registered share controller. */
public class FNShareManager {
    private static final FNShareManager INSTANCE = new FNShareManager();

    private IFNShareController controller;

    public static FNShareManager getInstance() {
        return INSTANCE;
    }

    public void registerShareController(IFNShareController shareController) {
        controller = shareController;
    }

    /** Without a controller (TapTap, DouYin) the share fails. */
    public void share(Activity activity, ShareParams params) {
        // With no controller the share fails at once; a share without a callback ends silently.
        if (controller == null) {
            if (params.getCallback() != null) {
                params.getCallback().onFailed();
            }
            return;
        }
        controller.share(activity, params);
    }

    /**
     * The activity is not passed on; if WeChat is missing, the callback gets -1.
     */
    public void shareTextWeiXin(Activity activity, String title, String contents, IFNCallback<String> callback) {
        WeixinApi.getInstance().shareText(title, contents, callback);
    }
}
