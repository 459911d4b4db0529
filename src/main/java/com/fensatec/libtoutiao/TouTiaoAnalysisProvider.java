/*
 * Passes the SDK's lifecycle, account, role and payment callbacks on to the AppLog SDK and
 * GameReportHelper events. Nothing is set up until onPrivacyAuthorization is called with agree
 * true. That call reads the channel and app IDs from application metadata, configures InitConfig,
 * initialises BDConvert and then starts AppLog. Two GameConf switches change the paths. While
 * postbackTtl is zero or more, registration is left to RegCutDown at login. When client postback
 * is on, order and pay events are not reported here; a settled order is handed to FNMissions with
 * a PayPostbackCutDown that reports it later.
 */
package com.fensatec.libtoutiao;

import android.text.TextUtils;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.bytedance.hume.readapk.HumeSDK;
import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

public class TouTiaoAnalysisProvider extends BaseAnalysisProvider {
    private static final String TAG = "TouTiaoAnalysisProvider";

    public TouTiaoAnalysisProvider(FNContext fnContext) {
        super(fnContext);
    }

    @Override
    public void onPrivacyAuthorization(boolean agree){
        FNLog.d(TAG, "onPrivacyAuthorization >>");

        // 根据隐私政策来决定是否在此初始化三方SDK
        if(!agree){
            FNLog.d(TAG, "onPrivacyAuthorization >> agree:"+false);
            return;
        }

        // Determine the subpackage's id
        String ttSubChannel = HumeSDK.getChannel(FNContext.getInstance().getApplicationContext());
        FNLog.i(TAG, "onLifecycleApplicationCreate >> ttSubChannel:" + ttSubChannel );
        FNContext.channelSubPackageId = ttSubChannel;

        // Check if the game wants to report conversion by the client
        GameConf.setClientPostback();

        // Initialize toutiao analysis sdk
        String TT_APP_ID = FNUtils.getApplicationMetaData("FN_TT_APP_ID");

        // 渠道id为default时使用主渠道id
        String TT_CHANNEL_ID = FNUtils.getApplicationMetaData("FN_TT_CHANNEL_ID");
        // The match ignores case, so "DEFAULT" also switches to FN_CHANNEL_ID. Afterwards a null
        // or empty value becomes "", so InitConfig never gets a null channel.
        if( "default".equalsIgnoreCase(TT_CHANNEL_ID) ){
            TT_CHANNEL_ID = FNUtils.getApplicationMetaData("FN_CHANNEL_ID");
        }
        if(TextUtils.isEmpty(TT_CHANNEL_ID)){
            TT_CHANNEL_ID = "";
        }

        InitConfig config = new InitConfig(TT_APP_ID, TT_CHANNEL_ID);
        config.setUriConfig(0);
        config.setImeiEnable(false);
        config.setAutoTrackEnabled(true);
        FNLog.d(TAG, "Using url " + "UriConfig.DEFAULT");

        config.setEnablePlay(true);
        FNLog.d(TAG, "Enable heartbeat");

        // True only when FN_TT_DEBUG reads "true" in any case. It turns on SDK logging and, below,
        // turns off encryption and compression of uploads.
        boolean DEBUG_LOG = "true".equalsIgnoreCase(FNUtils.getApplicationMetaData( "FN_TT_DEBUG"));
        config.setLogger(new ILogger() {
            @Override
            public void log(String msg, Throwable throwable) {
                FNLog.v("TouTiaoAppLog",msg, throwable);
            }
        });
        config.setLogEnable(DEBUG_LOG);
        FNLog.d(TAG, "Enable DEBUG Log: " + (DEBUG_LOG));
        config.setAutoStart(true);

        FNLog.d(TAG, "AppLog.init -> " + "{appId:" + TT_APP_ID + ", channel:" + TT_CHANNEL_ID + "}");
        AppLog.setEncryptAndCompress(!DEBUG_LOG);

        // Convert
        try {
            // A failure here is caught and printed, so AppLog.init still runs.
            BDConvert.getInstance().init(appCtx, AppLog.getInstance());
        }catch (Throwable e){
            e.printStackTrace();
        }

        // start toutiao analysis sdk
        AppLog.init(appCtx, config);
    }

    @Override
    public void onPlayerRegister() {
        // In deferred mode this event is dropped; RegCutDown reports the registration at login
        // instead.
        if(isRegCustomReport()){
            FNLog.d(TAG, "onPlayerRegister >> isRegCustomReport");
            return;
        }

        int loginType = FNUserinfo.getInstance().LoginType;
        FNLog.d(TAG, "onPlayerRegister >> loginType:" + loginType);

        GameReportHelper.onEventRegister(String.valueOf(loginType), true);

        // 补点注册回传成功
        FNMissions.addRegPostbackedMission();
    }

    private boolean isRegCustomReport(){
        // For example, a postbackTtl of 10 defers registration, while -1, the value
        // RegCutDown.OnRegister sets, sends events directly.
        return GameConf.postbackTtl>=0;
    }

    @Override
    public void onAccountRequestFinished() {
        FNLog.d(TAG, "onAccountRequestFinished >>");

        // Links AppLog events to the FnUid known once the account request has finished.
        AppLog.setUserUniqueID(FNUserinfo.getInstance().FnUid);
    }

    @Override
    public void onLifecycleActivityResume() {
        FNLog.d(TAG, "onLifecycleActivityResume >>");
        AppLog.onResume(FNContext.getInstance().getApplicationContext());
    }

    @Override
    public void onLifecycleActivityPause() {
        FNLog.d(TAG, "onLifecycleActivityPause >>");
        AppLog.onPause(FNContext.getInstance().getApplicationContext());
    }

    @Override
    public void onRegistration() {
        if(isRegCustomReport()){
            FNLog.d(TAG, "onRegistration >> isRegCustomReport");
            return;
        }
        FNLog.d(TAG, "onRegistration >>");


        // Unlike onPlayerRegister, which reports the LoginType, this path always reports "wechat"
        // as the method.
        GameReportHelper.onEventRegister("wechat", true);
        // 补点注册回传成功
        FNMissions.addRegPostbackedMission();
    }

    @Override
    public void onPlayerLogin() {
        if(isRegCustomReport()){
            FNLog.d(TAG, "onPlayerLogin >> isRegCustomReport");
            // In deferred mode no login event is sent here: RegCutDown.OnRegister sends both
            // register and login when its countdown ends, and the delayed-payment replay below is
            // skipped.
            RegCutDown.ReportRegister(GameConf.postbackTtl);
            return;
        }

        int loginType = FNUserinfo.getInstance().LoginType;
        FNLog.d(TAG, "onPlayerLogin >> loginType:" + loginType);

        GameReportHelper.onEventLogin(String.valueOf(loginType), true);

        // Replays any delayed payments stored in GameConf.delayPayList.
        if(GameConf.IsClientPostback()) {
            FNLog.d(TAG, "onPlayerLogin >> PayPostbackCutDown.onLogin >>");
            new PayPostbackCutDown().onLogin();
        }
    }

    @Override
    public void onCreateRole() {
        FNLog.d(TAG, "onCreateRole >>");

        GameReportHelper.onEventCreateGameRole(FNUserinfo.getRoleinfo().getRoleId());
    }

    @Override
    public void onPlayerLevelUp() {
        FNLog.d(TAG, "onPlayerLevelUp >>");
        GameReportHelper.onEventUpdateLevel(FNUserinfo.getRoleinfo().Level);
    }

    @Override
    public void onBindAccount(String accountType, boolean success) {
        FNLog.d(TAG, "onBindAccount >> accountType:" + accountType + " isSuc:" + success);
        GameReportHelper.onEventAccessAccount(accountType, success);
    }

    @Override
    public void onGuideFinish() {
        FNLog.d(TAG, "onGuideFinish >> ");
        String questName = "", questTyp = "", questDesc = "";
        // Guide completion is reported as a quest event with empty name, type and description.
        GameReportHelper.onEventQuest(questName, questTyp, questDesc, 0, true, "");
    }

    @Override
    public  void onOrder(FNOrderResult result) {
        if(GameConf.IsClientPostback()){
            FNLog.d(TAG, "onOrder >> client_postback orderResult:"+result);
            return;
        }

        FNLog.d(TAG, "onOrder >> " + result);
        // The amount is divided by 100 in integer math, e.g. 600 becomes 6.
        GameReportHelper.onEventCheckOut(result.info.ContentType,result.info.Title,result.info.Pid,1,true, "", "", true, result.info.Amount / 100);
    }

    @Override
    public  void onSettle(FNOrderResult result) {
        // client-postback support
        if(GameConf.IsClientPostback()){

            FNOrderInfo orderInfo = FNOrderResult.getInstance().info;

            FNLog.d(TAG, "onSettle >> client_postback orderResult:"+result + " orderInfo:" + orderInfo);

            // Sends the full, undivided Amount to the server. When the server answers with ret 0,
            // PayPostbackCutDown.onResponse schedules the delayed reports.
            FNMissions.addPayPostbackMission(orderInfo.ContentType,orderInfo.Title,orderInfo.Pid,FNOrderResult.getInstance().payMethod,orderInfo.Amount, new PayPostbackCutDown());
            return;
        }
        FNLog.d(TAG, "onSettle >> " + result);
        GameReportHelper.onEventPurchase(result.info.ContentType,result.info.Title,result.info.Pid,1,result.payMethod,"¥",true, result.info.Amount / 100);
    }

    @Override
    public void onPayFail(FNOrderResult result) {
        if(GameConf.IsClientPostback()){
            FNLog.d(TAG, "onPayFail >> client_postback orderResult:"+result);
            return;
        }
        FNLog.d(TAG, "onPayFail >> orderResult:"+result);
        // A failed payment is reported as a purchase with the success flag false and the same
        // divided amount.
        GameReportHelper.onEventPurchase(result.info.ContentType,result.info.Title,result.info.Pid,1,result.payMethod,"¥",false, result.info.Amount / 100);

    }

    @Override
    public  void onPayCanceled(FNOrderResult result) {
        // A cancellation is only logged; no event is reported.
        FNLog.d(TAG, "onPayCanceled >> orderResult:"+result);
    }

}
