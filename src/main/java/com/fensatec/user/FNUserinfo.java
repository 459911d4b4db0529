package com.fensatec.user;

import android.content.Context;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.help.LinkHelp;
import com.fensatec.notifier.FNLoginUserinfo;

import org.json.JSONObject;

import java.util.UUID;

/** The logged-in player, filled from the backend's login and account replies. */
public class FNUserinfo {
    private static final FNUserinfo INSTANCE = new FNUserinfo();
    private static FNRoleinfo roleinfo = new FNRoleinfo();

    public String FnUid = "";
    public String Openid = "";
    public String Token = "";
    public int LoginType;
    public boolean IsBindTel;

    public static FNUserinfo getInstance() {
        return INSTANCE;
    }

    public static FNRoleinfo getRoleinfo() {
        return roleinfo;
    }

    /** Keeps the role, saves its zone and role ids, and lets a waiting link task run. */
    public void setRoleinfo(FNRoleinfo role) {
        roleinfo = role;
        Context context = FNContext.getInstance().getApplicationContext();
        SharedPreUtil.putString(context, "zoneId", role.ZoneId);
        SharedPreUtil.putString(context, "roleId", role.RoleId);
        LinkHelp.checkTask(context, LinkHelp.TASK_SOURCE_UID);
    }

    /** Takes the account fields of a login or account-info reply; absent ones stay as they are. */
    public void update(JSONObject data) {
        FnUid = data.optString("fn_uid", FnUid);
        Openid = data.optString("openid", Openid);
        Token = data.optString("token", Token);
        LoginType = data.optInt("login_type", LoginType);
        IsBindTel = data.optBoolean("is_bind_tel", IsBindTel);
    }

    public FNLoginUserinfo getLoginUserInfo() {
        return new FNLoginUserinfo(FnUid, Openid, Token, LoginType);
    }

    /** A random id made on first use and kept in the SDK's storage. */
    public String getDeviceId() {
        Context context = FNContext.getInstance().getApplicationContext();
        String deviceId = SharedPreUtil.getString(context, "deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            SharedPreUtil.putString(context, "deviceId", deviceId);
        }
        return deviceId;
    }

    public int getZoneRegion() {
        return roleinfo.getZoneRegion();
    }

    /** This module asks for no Google consent, so there is no DMA string. */
    public String getGoogleDMA() {
        return "";
    }
}
