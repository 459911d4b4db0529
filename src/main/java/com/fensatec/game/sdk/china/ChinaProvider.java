/*
 * Wires the China build of the SDK into the app's lifecycle. At application create it registers
 * the login view entrance, the anti-addiction handler and the game platform, and turns on the
 * privacy agreement. On the main activity's create it initialises WeixinApi and registers login
 * and pay channels picked from configured method lists. It also registers a pay-selection view
 * and, unless the platform metadata is TapTap or DouYin, a WeChat text share controller. Later
 * hooks forward resume events to WeixinApi, drive the floating ball, and handle update checks. The
 * isMain flag keeps the one-off registrations and floating-ball work to the main activity.
 */
package com.fensatec.game.sdk.china;

import android.app.Activity;
import android.os.Bundle;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.account.login.AccountLogin;
import com.fensatec.game.sdk.account.login.PhoneLogin;
import com.fensatec.game.sdk.account.login.WeixinLogin;
import com.fensatec.game.sdk.ball.FloatBallHelp;
import com.fensatec.game.sdk.fcm.AntiAddiction;
import com.fensatec.game.sdk.pay.AliPay;
import com.fensatec.game.sdk.pay.PaySelectActivity;
import com.fensatec.game.sdk.pay.SandboxPay;
import com.fensatec.game.sdk.pay.WeixinPay;
import com.fensatec.game.sdk.update.UpdateAppActivity;
import com.fensatec.game.sdk.update.UpdateAppHelp;
import com.fensatec.login.FNLoginManager;
import com.fensatec.platform.PlatformManager;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.FNPurchaseViewManager;
import com.fensatec.purchase.IFNPurchaseView;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.IFNShareCallback;
import com.fensatec.share.IFNShareController;
import com.fensatec.share.ShareParams;
import com.fensatec.third.weixin.WeixinApi;
import com.fensatec.util.FNUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ChinaProvider extends BaseAnalysisProvider {

    private final static String TAG = ChinaProvider.class.getSimpleName();

    public ChinaProvider(FNContext fnContext) {
        super(fnContext);
    }

    /** 应用程序onCreate生命周期 */
    @Override
    public void onLifecycleApplicationCreate() {
        // The base provider's setup runs first, before the SDK-wide registrations below.
        super.onLifecycleApplicationCreate();

        FNLoginManager.registerLoginView(FNLoginViewEntrance.getInstance());/*登录入口*/

        FNContext.getInstance().setPrivacyEnabled(true);/*是否启用SDK隐私协议*/

        FNSdk.RegisterAntiAddictionHandler(AntiAddiction.getInstance());/*防沉溺注册*/

        PlatformManager.registerPlatform(ChinaPlatform.getInstance());/*游戏平台注册*/
    }

    /** Activity onCreate生命周期 */
    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
        FNLog.d(TAG,"onActivityCreate >> activity:"+activity+" savedInstanceState:"+savedInstanceState+" isMain:"+isMain);

        // Secondary activities only log. Channel, view and share registration happens just for the
        // main activity.
        if (!isMain) {
            return;
        }
        WeixinApi.getInstance().Init();

        // Each login channel is registered only when its token is in the list. For example,
        // ["WX","TEL"] registers WeixinLogin (2) and PhoneLogin (4) but not AccountLogin (11).
        List<String> channels= FNUtils.getLoginMethodList();
        if(channels.contains("WX")){
            FNLoginManager.registerLoginChannel(2, WeixinLogin.getInstance());
        }

        if(channels.contains("TEL")){
            FNLoginManager.registerLoginChannel(4, PhoneLogin.getInstance());
        }

        if(channels.contains("PASSWORD")){
            FNLoginManager.registerLoginChannel(11, AccountLogin.getInstance());
        }


        /*ALI WX*/
        channels= FNUtils.getPayMethodList();
        if(channels.contains("WX")){
            FNPurchaseManager.getInstance().registerPurchaseChannel(6, WeixinPay.getInstance());
        }

        if(channels.contains("ALI")){
            FNPurchaseManager.getInstance().registerPurchaseChannel(9, AliPay.getInstance());
        }

        // SandboxPay is registered unconditionally, whatever the configured pay methods.
        FNPurchaseManager.getInstance().registerPurchaseChannel(13, SandboxPay.getInstance());

        /*PaySelect View*/
        FNPurchaseViewManager.getInstance().registerPurchaseView(new IFNPurchaseView() {
            @Override
            public void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
                // PaySelectActivity.launch receives only the callback, so the order travels
                // through the shared FNOrderResult instance, set just before the launch.
                FNOrderResult.getInstance().info = orderInfo;
                PaySelectActivity.launch(callback);
            }
        });

        FNLog.d(TAG,"payMethods setEnabled");

        // The purchase feature is switched on with an empty JSONArray as its second argument.
        FNPFeature.getInstance().setEnabled(true,new JSONArray());

        FNLog.d(TAG,"payMethods isEnabled:"+FNPFeature.getInstance().isEnabled());

        /*初始化分享控制器,TapTap/DouYin平台除外*/
        String gamePlatform=FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // TapTap falls through to the DouYin case, so both skip share registration. Any other
        // value installs the WeChat share controller.
        switch (gamePlatform){
            case "TapTap":
            case "DouYin":
                FNLog.d(TAG,"无须初始化分享控制器 gamePlatform:"+gamePlatform);
                break;
            default:
                FNShareManager.getInstance().registerShareController(new IFNShareController() {
                    @Override
                    public void share(Activity activity, ShareParams params) {
                        // With a null activity or params, nothing is shared and the callback is
                        // never invoked.
                        if (activity != null && params != null) {
                            final IFNShareCallback callback = params.getCallback();
                            Map<String, String> extraParams = params.getExtraParams();
                            // A null or empty extra-params map reports failure at once. Otherwise
                            // the "contents" entry is sent as the text of a WeChat share.
                            if (extraParams != null && !extraParams.isEmpty()) {

                                //分享内容
                                String contents = extraParams.get("contents");

                                FNShareManager.getInstance().shareTextWeiXin(activity, "分享", contents, new IFNCallback<String>() {
                                    @Override
                                    public void onSuccess(String data) {
                                        if (callback != null)
                                            callback.onSuccess();
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        if (callback != null)
                                            callback.onFailed();
                                    }

                                    // Both a cancelled share and an error map to onFailed, since
                                    // only onSuccess and onFailed are used on IFNShareCallback
                                    // here.
                                    @Override
                                    public void onCancel() {
                                        if (callback != null)
                                            callback.onFailed();
                                    }
                                });
                            } else {
                                if (callback != null)
                                    callback.onFailed();
                                return;
                            }
                        }
                    }
                });
        }



    }

    @Override
    public void onActivityResume(Activity activity, boolean isMain) {
        FNLog.d(TAG,"onActivityResume >> activity:"+activity+" isMain:"+isMain);
        // WeixinApi.onResume runs for every activity, before the isMain check.
        WeixinApi.getInstance().onResume();
        if (!isMain) {
            return;
        }
        // Only the main activity's resume refreshes the floating ball.
        FloatBallHelp.updateShow();
    }

    /** Activity onDestroy生命周期 */
    @Override
    public void onActivityDestroy(Activity activity, boolean isMain) {
        FNLog.d(TAG,"onActivityDestroy >> activity:"+activity+" isMain:"+isMain);
        if (!isMain) {
            return;
        }
        // The floating ball is torn down only when the main activity is destroyed.
        FloatBallHelp.destroy();
    }

    /*TopActivity生命周期回调*/
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean isMain) {
        FNLog.d(TAG,"onTopResumedActivityChanged >> isTopResumedActivity:"+isTopResumedActivity+" isMain:"+isMain);
        // Top-resumed changes go to WeixinApi for every activity, with no isMain filter.
        WeixinApi.getInstance().onTopResumedActivityChanged(isTopResumedActivity);
    }

    /** 版本检查更新 */
    @Override
    public void onVersionCheckUpdate() {
        FNLog.d(TAG, "onVersionCheckUpdate");
        UpdateAppHelp.checkUpdate();
    }

    /** 应用更新 */
    @Override
    public void onAppUpdate() {
        FNLog.d(TAG, "onAppUpdate");

        String gamePlatform=FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // Only TapTap skips the update screen. DouYin and every other platform still launch
        // UpdateAppActivity.
        if("TapTap".equals(gamePlatform)){
            return;
        }
        UpdateAppActivity.launch();
    }

    /** 玩家登录回调 */
    @Override
    public void onPlayerLogin() {
        FNLog.d(TAG,"onPlayerLogin >>");
        // Only the exact string "false" suppresses the ball. A missing value or any other string
        // still shows it after login.
        if("false".equals(FNUtils.getApplicationMetaData("FN_FLOAT_AUTO_DISPLAY"))){
            return;
        }
        FloatBallHelp.show();
    }
}
