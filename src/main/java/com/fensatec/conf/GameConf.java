/*
 * Holds server-supplied SDK settings in public static fields that other code reads directly.
 * initConf copies the general settings: support IDs, QQ group, update info, push text and the
 * forum switch. It then runs initFcmCnf for the real-name and minor-protection flags and hands the
 * same JSON to GameCnfV1. initLoginInfo is fed a login response instead: it refreshes isRealNamed,
 * the postback TTL, the delayed-pay list and the bind flag, and stores phone-login tokens. Both
 * paths write isRealNamed, so whichever runs last decides its value.
 */
package com.fensatec.conf;

import android.content.Context;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.util.Minor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取配置信息辅助类
 */
public class GameConf {

    /**
     * 72 hours in milliseconds: 72*60*60*1000 = 259,200,000, which fits in an int, so the int
     * product does not overflow before widening to long.
     */
    public static final long NO_PROMPTS_DURATION = 72 * 60 * 60 * 1000;

    /**
     * Stays ADULT until initFcmCnf maps minor_level, and is set back to ADULT for any code it does
     * not know.
     */
    public static Minor minorLevel = Minor.ADULT; // 默认空值处理成成人
    public static boolean isRealNamed = false;
    public static boolean needRealName = false;
    /**
     * Starts true, but initFcmCnf sets it false when can_login is absent, because optBoolean falls
     * back to false.
     */
    public static boolean canLogin = true;
    public static int cutdown = -1;
    // 是否开启论坛入口
    public static boolean openForum = false;

    public static String CsGhId; // 客服公众号ID
    public static String ForumGhId;
    public static String qqGroupNum;
    public static String qqGroupUrl;

    public static String MandatoryUpdateVersion; // 强更版号
    public static String UpdateUrl; // 更新地址
    public static String ReleaseNote; // 更新描述
    public static boolean isForceUpdate; // 是否强制更新
    public static int fcmStich;

    public static String PushTitle; // 进入游戏推送标题
    public static String PushContent; // 进入游戏推送内容

    public static JSONArray delayPayList; // 延迟充值的列表

    /**
     * Only setClientPostback changes it, and only to true; nothing here sets it back to false.
     */
    public static boolean isClientPostback = false; // 是否客户端回传

    /**
     * Holds -1 only until initLoginInfo runs; a response without register_ttl then gives 0, since
     * optInt falls back to 0.
     */
    public static int postbackTtl = -1; // 客户端回传ttl

    public static boolean isCloseBind = false;

    public static void setClientPostback() {
        isClientPostback = true;
    }

    public static boolean IsClientPostback() {
        return isClientPostback;
    }

    public static void initConf(JSONObject obj) {
        // optString returns an empty string for a missing key, so after this call these fields are
        // never null.
        CsGhId = obj.optString("cs_gh_id");
        ForumGhId = obj.optString("forum_gh_id");
        qqGroupNum = obj.optString("qq_group_num");
        qqGroupUrl = obj.optString("qq_group_url");
        MandatoryUpdateVersion = obj.optString("mandatory_update_version");
        UpdateUrl = obj.optString("update_url");
        ReleaseNote = obj.optString("release_note");
        initFcmCnf(obj);

        PushTitle = obj.optString("push_title");
        PushContent = obj.optString("push_text");

        openForum = obj.optBoolean("app_forum_switch");

        GameCnfV1.getInstance().Init(obj);
    }

    public static void initLoginInfo(JSONObject obj) {
        // 是否实名
        isRealNamed = obj.optBoolean("is_real_named");

        // 客户端回传ttl
        postbackTtl = obj.optInt("register_ttl");

        // has() separates an absent key, which clears the list to null, from a present one; a
        // present value that is not an array also ends up null through optJSONArray.
        if (obj.has("delay_pay_list")) {
            delayPayList = obj.optJSONArray("delay_pay_list");
        } else {
            delayPayList = null;
        }
        Log.d("GameConf", postbackTtl + ",ttl");
        // 保存手机登录的token
        saveTelLoginTokenInfo(obj);

        isCloseBind = obj.optBoolean("isCloseBind");
    }

    public static void initFcmCnf(JSONObject obj) {
        // Missing keys read as false or 0, so every flag here is overwritten on each call, not
        // only the ones the JSON carries.
        isRealNamed = obj.optBoolean("is_real_named");
        needRealName = obj.optBoolean("need_real_name");
        canLogin = obj.optBoolean("can_login");
        cutdown = obj.optInt("cutdown");
        fcmStich = obj.optInt("fcm");
        // Example: minor_level 2 maps to OVER8, while 0, a missing key or any code outside 1..3
        // falls to ADULT.
        int minorLevelInt = obj.optInt("minor_level");
        switch (minorLevelInt){
            case 1:
                minorLevel = Minor.OVER16;
                break;
            case 2:
                minorLevel = Minor.OVER8;
                break;
            case 3:
                minorLevel = Minor.UNDER8;
                break;
            default:
                // 默认成人
                minorLevel = Minor.ADULT;
                break;
        }
    }

    /**
     * 保存手机登录的token
     *
     */
    public static void saveTelLoginTokenInfo(JSONObject data) {
        // A missing login_type reads as 0, so the method returns without writing anything.
        final int loginType = data.optInt("login_type");
        // 4：手机号码登录
        if (loginType != 4) {
            return;
        }
        // The application context is used so that the writes do not depend on any activity being
        // alive.
        Context context = FNContext.getInstance().getApplicationContext();
        // 保存手机登陆Token到缓存
        SharedPreUtil.putString(context, "loginTelToken", data.optString("refresh_token"));
        // 保存手机登陆Token过期时间
        SharedPreUtil.putString(context, "loginTelTokenExpired", data.optString("refresh_token_expired_at"));
    }
}
