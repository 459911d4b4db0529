/*
 * Client for the backend's HTTP API. Each call merges its own fields over the base set and
 * form-encodes them. It POSTs them on the background thread handler to the FN_CGI_PREFIX metadata
 * plus a path. post hands the raw reply or error text to an FNResponseHandler on that thread.
 * addMission parses the ret/msg/data envelope and delivers the outcome on the UI thread,
 * optionally applying the data first.
 */
package com.fensatec.missions;

import android.content.Context;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The backend requests: form-encoded POSTs to FN_CGI_PREFIX + path with the base parameters, made
 * on the background thread. Replies are {"ret":0,"msg":"…","data":{…}}; a ret other than 0 is a
 * failure with its msg.
 */
public class FNMissions {
    private static final String TAG = "FNMissions";

    /** The backend url of a path: FN_CGI_PREFIX + path. */
    public static String api(String path) {
        // The path is appended as given and needs its own leading slash, e.g. prefix +
        // "/box/app/login".
        return FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + path;
    }

    /**
     * Built fresh on each call, so it carries the player's current fn_uid, openid and token; any
     * null field here is left out of the body.
     */
    public static Map<String, String> createBaseParaMap() {
        FNUserinfo userinfo = FNUserinfo.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
        params.put("fn_uid", userinfo.FnUid);
        params.put("openid", userinfo.Openid);
        params.put("token", userinfo.Token);
        params.put("deviceid", userinfo.getDeviceId());
        params.put("os", "android");
        return params;
    }

    /** Posts the parameters, over the base ones, and hands the raw reply to the handler. */
    public static void post(final String url, Map<String, String> params, final FNResponseHandler handler) {
        final Map<String, String> form = createBaseParaMap();
        // putAll comes second so a caller's value replaces a base one, as
        // addQueryAccountInfoMission does with fn_uid.
        form.putAll(params);
        // The merged map is built before posting, so later changes to the caller's params are not
        // sent.
        FNContext.getInstance().getBgThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String reply;
                try {
                    reply = request(url, form);
                    // success only means HTTP 200 and a fully read body; the backend's ret is not
                    // inspected here.
                    success = true;
                } catch (IOException e) {
                    // On failure the handler gets the exception text instead of a reply, so a
                    // handler must check success before parsing.
                    reply = e.toString();
                    FNLog.e(TAG, "post " + url + " >> " + reply);
                }
                // A handler may throw JSONException; it is logged here so the background task ends
                // normally.
                try {
                    handler.onResponse(success, reply);
                } catch (JSONException e) {
                    FNLog.e(TAG, "reply of " + url + " >> " + e);
                }
            }
        });
    }

    private static String request(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // Null values, such as an unset token, are skipped rather than sent as "null".
            if (entry.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            // Keys and values are URL-encoded as UTF-8, e.g. the value "a b&c" is sent as a+b%26c.
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        FNLog.d(TAG, "[HTTP] post -> " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // 10 s each to connect and to read; a timeout is an IOException and so a failed post.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, other 2xx codes included, fails with the text "HTTP <code>".
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            StringBuilder reply = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    reply.append(line);
                }
            }
            return reply.toString();
        } finally {
            conn.disconnect();
        }
    }

    /** The reply's data when its ret is 0, else null. */
    private static JSONObject dataOf(boolean success, String reply) {
        try {
            // Null for a failed request, an unparsable reply, a ret other than 0 or a missing ret
            // (read as -1), or a reply without a data object.
            JSONObject json = success ? new JSONObject(reply) : null;
            return json != null && json.optInt("ret", -1) == 0 ? json.optJSONObject("data") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The callback may be null; the reply is then parsed and dropped.
     */
    public static void addMission(String url, Map<String, String> params, IMissionCallback callback) {
        addMission(url, params, null, callback);
    }

    /** onData takes a successful reply's data on the UI thread, just before the callback. */
    private static void addMission(String url, Map<String, String> params, final Consumer<JSONObject> onData,
                                   final IMissionCallback callback) {
        post(url, params, new FNResponseHandler() {
            @Override
            public void onResponse(boolean success, String reply) {
                // These defaults stand when the post itself failed: ret -1 with a network-failure
                // message.
                int ret = -1;
                String msg = "网络连接失败";
                JSONObject data = null;
                if (success) {
                    try {
                        JSONObject json = new JSONObject(reply);
                        ret = json.optInt("ret", -1);
                        msg = json.optString("msg");
                        data = json.optJSONObject("data");
                    } catch (JSONException e) {
                        // A 200 reply that isn't JSON keeps ret -1 with a parse-failure message.
                        msg = "数据解析失败";
                    }
                }
                final int finalRet = ret;
                final String finalMsg = msg;
                final JSONObject finalData = data;
                // onData and the callback always run on the UI thread, in that order.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // ret 0 without a data object still reaches onSuccess with null data, but
                        // skips onData.
                        if (finalRet == 0 && onData != null && finalData != null) {
                            onData.accept(finalData);
                        }
                        if (callback == null) {
                            return;
                        }
                        if (finalRet == 0) {
                            callback.onSuccess(finalMsg, finalData);
                        } else {
                            callback.onFail(finalRet, finalMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * success becomes ret 0 with the reply's msg; failure passes ret and msg through; the reply's
     * data is dropped.
     */
    private static IMissionCallback loginCallback(final FNLoginHandler handler) {
        return new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                handler.onLoginResult(0, msg);
            }

            @Override
            public void onFail(int ret, String msg) {
                handler.onLoginResult(ret, msg);
            }
        };
    }

    /** Login of a channel (2 WeChat, 4 phone, 11 account); the reply fills the player and the config. */
    public static void addLoginMission(final int loginType, Map<String, String> params, FNLoginHandler handler) {
        Map<String, String> form = new HashMap<>(params);
        form.put("login_type", String.valueOf(loginType));
        addMission(api("/box/app/login"), form, new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject data) {
                // Runs before the handler, so the handler already sees the updated player, the
                // fnUid saved for addQueryAccountInfoMission, and the fcm and login config.
                FNUserinfo.getInstance().update(data);
                SharedPreUtil.putString(FNContext.getInstance().getApplicationContext(), "fnUid", FNUserinfo.getInstance().FnUid);
                GameConf.initFcmCnf(data);
                GameConf.initLoginInfo(data);
                // Only a new account fires a register event: WeChat (type 2) calls onRegistration,
                // any other type onPlayerRegister.
                if (data.optBoolean("is_new")) {
                    FNContext.getInstance().forEachProvider(loginType == 2
                            ? BaseAnalysisProvider::onRegistration : BaseAnalysisProvider::onPlayerRegister);
                }
            }
        }, loginCallback(handler));
    }

    /** Sends an SMS code to params' "tel". */
    public static void getVerifyCodeMission(JSONObject params, FNLoginHandler handler) {
        Map<String, String> form = new HashMap<>();
        // params must be non-null; each value is sent in its optString form.
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            form.put(key, params.optString(key));
        }
        addMission(api("/box/app/sendCode"), form, null, loginCallback(handler));
    }

    /** Asks for the account of the saved fnUid; the providers hear of it before the listener. */
    public static void addQueryAccountInfoMission(final FNRequestFinishedListener listener) {
        Context context = FNContext.getInstance().getApplicationContext();
        Map<String, String> form = new HashMap<>();
        // The fnUid read through SharedPreUtil replaces the base fn_uid, with the in-memory FnUid
        // passed as the default.
        form.put("fn_uid", SharedPreUtil.getString(context, "fnUid", FNUserinfo.getInstance().FnUid));
        post(api("/box/app/accountInfo"), form, new FNResponseHandler() {
            @Override
            public void onResponse(boolean success, String reply) {
                // Unlike addMission, everything here runs on the background thread: the player
                // update, the providers and the listener.
                JSONObject data = dataOf(success, reply);
                if (data != null) {
                    FNUserinfo.getInstance().update(data);
                    FNContext.getInstance().forEachProvider(BaseAnalysisProvider::onAccountRequestFinished);
                }
                // The listener is called on every outcome, with true only when data came back.
                listener.onRequestFinished(data != null);
            }
        });
    }

    /**
     * The reply or error text is only logged.
     */
    private static void report(String path, Map<String, String> form) {
        post(api(path), form, new FNResponseHandler() {
            @Override
            public void onResponse(boolean success, String reply) {
                FNLog.d(TAG, path + " >> " + reply);
            }
        });
    }

    /** Tells the backend that the register event has been reported by the client. */
    public static void addRegPostbackedMission() {
        report("/box/app/regPostbacked", new HashMap<String, String>());
    }

    /** Asks which of a paid order's reports the client must send; the handler gets the raw reply. */
    public static void addPayPostbackMission(String contentType, String title, String pid, String payMethod,
                                             int amount, FNResponseHandler handler) {
        Map<String, String> form = new HashMap<>();
        form.put("content_type", contentType);
        form.put("title", title);
        form.put("pid", pid);
        form.put("paymethod", payMethod);
        form.put("amount", String.valueOf(amount));
        post(api("/box/app/payPostback"), form, handler);
    }

    /** Tells the backend that a delayed pay report has been sent. */
    public static void reportPayPostbackMission(int amount, int reportId) {
        // Both numbers go as decimal strings.
        Map<String, String> form = new HashMap<>();
        form.put("amount", String.valueOf(amount));
        form.put("report_id", String.valueOf(reportId));
        report("/box/app/reportPayPostback", form);
    }

    /** Has the backend check a text; the handler gets the raw reply. */
    public static void addMsgCheckMission(String scene, String content, FNResponseHandler handler) {
        // A null scene or content is left out of the body rather than sent empty.
        Map<String, String> form = new HashMap<>();
        form.put("scene", scene);
        form.put("content", content);
        post(api("/box/app/msgCheck"), form, handler);
    }
}
