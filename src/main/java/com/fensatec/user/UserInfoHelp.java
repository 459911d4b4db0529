/*
 * Keeps the device's logged-in accounts as one JSON array string in SharedPreferences under KEY,
 * each entry holding name, pwd and time. getAccountLoginInfoList parses it into AccountLoginInfo
 * objects. addAccountLoginInfo rebuilds the array with the new entry first and writes the whole
 * string back.
 */
package com.fensatec.user;

import android.content.Context;

import com.fensatec.FNContext;
import com.fensatec.bean.AccountLoginInfo;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The accounts that logged in on this device, newest first, for the login drop-down. */
public class UserInfoHelp {
    private static final String TAG = "UserInfoHelp";
    private static final String KEY = "accountLoginInfoList";
    private static final UserInfoHelp INSTANCE = new UserInfoHelp();

    public static UserInfoHelp getInstance() {
        return INSTANCE;
    }

    public List<AccountLoginInfo> getAccountLoginInfoList() {
        List<AccountLoginInfo> list = new ArrayList<>();
        try {
            // "[]" stands in when nothing is saved yet, so the first read gives an empty list.
            JSONArray array = new JSONArray(SharedPreUtil.getString(context(), KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing field or a wrongly typed field throws and stops the loop.
                list.add(new AccountLoginInfo(o.getString("name"), o.getString("pwd"), o.getLong("time")));
            }
        } catch (JSONException e) {
            // The entries read before a bad one are still returned.
            FNLog.e(TAG, "getAccountLoginInfoList: " + e);
        }
        return list;
    }

    /** Puts the account first; an account already in the list moves up with its new password. */
    public void addAccountLoginInfo(String name, String pwd, long time) {
        JSONArray array = new JSONArray();
        try {
            // The new entry goes first, which keeps the list newest first.
            array.put(new JSONObject().put("name", name).put("pwd", pwd).put("time", time));
            for (AccountLoginInfo info : getAccountLoginInfoList()) {
                // Names are compared exactly and case-sensitively, so the old entry is dropped.
                // For example, [b, a] plus a becomes [a (new), b].
                if (!info.accountName.equals(name)) {
                    array.put(new JSONObject().put("name", info.accountName).put("pwd", info.accountPwd).put("time", info.loginTime));
                }
            }
        } catch (JSONException e) {
            // The array built so far is still saved.
            FNLog.e(TAG, "addAccountLoginInfo: " + e);
        }
        SharedPreUtil.putString(context(), KEY, array.toString());
    }

    private static Context context() {
        return FNContext.getInstance().getApplicationContext();
    }
}
