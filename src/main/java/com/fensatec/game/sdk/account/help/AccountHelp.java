package com.fensatec.game.sdk.account.help;

import com.fensatec.FNContext;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The account pages' backend calls: the masked phone, its code, the password and the phone. */
public class AccountHelp {

    /** Sends a code to the account's bound phone and answers its masked number as "tel". */
    public static void requestMaskedTel(Map<String, String> params, IMissionCallback callback) {
        FNMissions.addMission(FNMissions.api("/box/app/maskedTel"), params, callback);
    }

    /** Checks that code; the answer's "maskedToken" proves the check. */
    public static void requestCheckMaskedTel(Map<String, String> params, IMissionCallback callback) {
        FNMissions.addMission(FNMissions.api("/box/app/checkMaskedTel"), params, callback);
    }

    public static void requestUpdatePwd(String accountName, String newPwd, String maskedToken, IMissionCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", accountName);
        params.put("pwd", newPwd);
        params.put("maskedToken", maskedToken);
        FNMissions.addMission(FNMissions.api("/box/app/updatePwd"), params, callback);
    }

    /** The logged-in player's password. */
    public static void requestUpdatePwd(String newPwd, String maskedToken, IMissionCallback callback) {
        requestUpdatePwd(FNUserinfo.getInstance().Openid, newPwd, maskedToken, callback);
    }

    /** Binds the phone that the code was sent to; the answer's "maskedToken" allows a password change. */
    public static void requestBindTel(String phoneCode, IMissionCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("code", phoneCode);
        FNMissions.addMission(FNMissions.api("/box/app/bindTel"), params, telBound(callback));
    }

    /** Replaces the bound phone, with the token of the old phone's check. */
    public static void requestUpdateTel(String tel, String code, String maskedToken, IMissionCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("tel", tel);
        params.put("code", code);
        params.put("maskedToken", maskedToken);
        FNMissions.addMission(FNMissions.api("/box/app/updateTel"), params, telBound(callback));
    }

    /** The providers hear of a bind's outcome before the page. */
    private static IMissionCallback telBound(final IMissionCallback callback) {
        return new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                FNContext.getInstance().forEachProvider(p -> p.onBindAccount("tel", true));
                callback.onSuccess(msg, data);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNContext.getInstance().forEachProvider(p -> p.onBindAccount("tel", false));
                callback.onFail(ret, msg);
            }
        };
    }
}
