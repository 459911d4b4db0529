/*
 * Runs an Alipay H5 payment inside a nearly invisible WebView and then asks the game server
 * whether the order was paid. launch passes the order JSON to onCreate, which builds the WebView
 * and calls doPay to load the order's mweb_url with a Referer header. Alipay scheme links are
 * handed to the Alipay app. When the user returns, onResume uses the shared static hasDoPay flag
 * to start checkOrderStatus. orderStatus then polls the server on a background thread and posts
 * the result back to the UI thread. Each outcome reports to FNOrderMgr and finishes the activity.
 */
package com.fensatec.third.alipay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fensatec.FNContext;
import com.fensatec.IFNHandler;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.PayStatus;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliWebActivity extends Activity {
    private static final String TAG = AliWebActivity.class.getSimpleName();
    /**
     * Static flag shared with the WebViewClient. doPay clears it, onPageStarted and a JSON failure
     * set it, and onResume consumes it to decide whether to poll.
     */
    static boolean hasDoPay = false;

    static final long TOP_RESUMED_INTERVAL_TIME = 1000L;
    static final long RESUMED_CALLBACK_DELAY_TIME = 1000L;

    private WebView webview;
    private String mWebUrl;
    private String h5PayRefer;
    /**
     * Milliseconds orderStatus waits on the background handler before the first status request.
     */
    private long orderStatusDelayTime = 2000L;
    private long triggerTopResumedTimestamp = 0;

    private final int maxRetryTimes = 3;
    /**
     * Connect and read timeout in seconds, indexed by attempt number: attempt 0 waits 2 s, attempt
     * 1 waits 5 s, attempt 2 waits 9 s.
     */
    private final int[] ConnectionTimeoutConfigs = new int[] {2, 5, 9};

    /**
     * Serializes the order into the "orderData" extra and starts from the game activity. doPay
     * later reads order_id, pay_id, h5PayRefer and mweb_url from it.
     */
    public static void launch(JSONObject jo) {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AliWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("orderData", jo.toString());
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    private void onPaySuccess() {
        FNOrderMgr.PayResult(true, "success");
        finish();
    }

    private void onPayFail() {
        FNOrderMgr.PayResult(false, "fail");
        finish();
    }

    private void onPayCancel() {
        FNOrderMgr.Cancel();
        finish();
    }

    /**
     * Returns the value doPay resolved. Falls back to the FN_CGI_PREFIX metadata when the order
     * has no h5PayRefer.
     */
    private String getReferer() {
        FNLog.d(TAG, "getReferer:" + h5PayRefer);
        return h5PayRefer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenAdapter.setFullScreen(this);

        Window window = getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Title removal must be requested before setContentView, which happens below.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.TRANSPARENT);
        webview = new WebView(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(p);
        // At alpha 0.01 the page is effectively hidden but is still laid out and loaded, so the
        // user mainly sees the Alipay app, not the web page.
        webview.setAlpha(0.01f);
        layout.addView(webview);
        setContentView(layout);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 跳转支付宝
                FNLog.d(TAG, "shouldOverrideUrlLoading:" + url);
                if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
                    try {
                        FNLog.d(TAG, "start_alipays:" + url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.toast("手机没安装支付宝");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebUrl)));
                    }
                    return true;
                }

                // Returning false lets the WebView itself load Alipay's mobile client pages.
                if (url.contains("mclient.alipay.com")) {
                    FNLog.d(TAG, "Build.VERSION.RELEASE:" + Build.VERSION.RELEASE);
                    return false;
                }

                Log.d(TAG, "load:" + url);
                // Other URLs are reloaded in the same WebView. This loadUrl call sends no extra
                // headers, unlike the Referer sent in doPay.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page load arms the status check, so the next onResume polls the server.
                hasDoPay = true;
                FNLog.d(TAG, "onPageStarted:" + url);
            }
        });

        doPay(getIntent().getStringExtra("orderData"));
    }

    private void doPay(String orderData) {
        FNLog.d(TAG, "doPay orderData:" + orderData);
        // Disarms the check before loading, so a resume that happens before any page has started
        // does not poll.
        hasDoPay = false;

        try {
            JSONObject jo = new JSONObject(orderData);

            FNOrderResult.getInstance().setOrderid(jo.optString("order_id"));
            FNOrderResult.getInstance().setPayId(jo.optString("pay_id"));
            // Referer comes from the order, or from the FN_CGI_PREFIX metadata when the order has
            // no h5PayRefer.
            h5PayRefer = jo.optString("h5PayRefer", FNUtils.getApplicationMetaData("FN_CGI_PREFIX"));

            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", getReferer());

            mWebUrl = jo.optString("mweb_url");
            // Only http(s) URLs are loaded. Control reaches onPayFail below when mweb_url is
            // missing or uses another scheme, or when the JSON cannot be parsed.
            if (checkLink(mWebUrl)) {
                webview.loadUrl(mWebUrl, extraHeaders);
                FNLog.i(TAG, "doPay webview.loadUrl >> mWebUrl:" + mWebUrl);
                return;
            }

        } catch (JSONException e) {
            // Arms the check even though onPayFail below reports failure and finishes right away.
            hasDoPay = true;
            e.printStackTrace();
        }

        onPayFail();
    }

    public static boolean checkLink(String url) {
        if (TextUtils.isEmpty(url)) return false;

        if (url.indexOf("https://") == 0 || url.indexOf("http://") == 0) {
            return true;
        }

        return false;
    }

    /**
     * Builds an application/x-www-form-urlencoded body with key and value encoded as UTF-8.
     * Entries with a null key or value are skipped. An encoding error is rethrown unchecked, and
     * requestOrderStatus's catch turns it into a failed attempt.
     */
    private byte[] encodePostParam(Map<String, String> params) {
        try {
            final StringBuilder paramBuilder = new StringBuilder();
            for (String key: params.keySet()) {
                if (paramBuilder.length() > 0) {
                    paramBuilder.append("&");
                }
                if (key == null) continue;

                String value = params.get(key);
                if (value == null) continue;

                paramBuilder.append(URLEncoder.encode(key, "UTF-8"));
                paramBuilder.append("=");
                paramBuilder.append(URLEncoder.encode(value, "UTF-8"));
            }
            final String paramString = paramBuilder.toString();
            FNLog.d(TAG, "post params: " + paramString);
            return paramString.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void finish() {
        FNLog.d(TAG, "finish >>");
        super.finish();
        // Called after super.finish to disable the exit animation, so the overlay disappears
        // without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        FNLog.d(TAG, "onBackPressed");
    }

    @Override
    public void onResume() {
        super.onResume();

        FNLog.d(TAG, "onResume");

        if (!hasDoPay) {
            return;
        }

        // Only the first resume while hasDoPay is true schedules a delayed poll.
        hasDoPay = false;
        checkOrderStatus();
    }

    /**
     * Decides the outcome from the server reply. A non-empty transaction_id means success; any
     * other reply, including an empty one or a request error, is reported as failure.
     */
    public void checkOrderStatus() {
        FNLog.d(TAG, "checkOrderStatus");

        orderStatus(new IFNHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                FNLog.d(TAG, "checkOrderStatus->onSuccess:" + jsonObject);
                String tid = jsonObject.optString("transaction_id");
                if(!TextUtils.isEmpty(tid)) {
                    onPaySuccess();
                } else {
                    onPayFail();
                }
            }

            @Override
            public void onFail(int code, String msg, JSONObject jsonObject) {
                FNLog.d(TAG, "checkOrderStatus->onFail:" + jsonObject);
                onPayFail();
            }
        });
    }

    /**
     * The task is posted to the background handler with a delay of orderStatusDelayTime. The
     * result is always delivered to the handler on the UI thread.
     */
    private void orderStatus(IFNHandler handler) {
        FNLog.d(TAG, "orderStatus >>");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Marks the shared order result as paying before the request is sent.
                FNOrderResult.getInstance().status = PayStatus.PAYING;

                Map<String, String> params = new HashMap<>();
                params.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));

                FNOrderInfo orderInfo = FNOrderResult.getInstance().info;
                FNRoleinfo roleinfo = FNUserinfo.getRoleinfo();
                params.put("game_openid", FNUserinfo.getInstance().FnUid);
                params.put("zone_id", roleinfo.ZoneId);
                params.put("role_id", roleinfo.RoleId);
                params.put("model_id", orderInfo.MoldelId);
                params.put("price", String.valueOf(orderInfo.Amount));
                params.put("params", orderInfo.Params);
                params.put("title", orderInfo.Title);
                params.put("desc", orderInfo.Desc);
                params.put("pid", orderInfo.Pid);
                params.put("trade_type", "wap");
                params.put("pay_id", FNOrderResult.getInstance().payId);
                params.put("order_id", FNOrderResult.getInstance().orderid);
                // Base parameters are added last, so they replace any earlier entry with the same
                // key.
                params.putAll(FNMissions.createBaseParaMap());

                String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/site/qr_status";
                FNLog.d(TAG, "[FN][HTTP]post -> " + url);

                // A StringBuilder holds the reply so that the UI-thread Runnable below can read
                // what this loop filled in.
                final StringBuilder responseJson = new StringBuilder();

                // Makes up to maxRetryTimes attempts and stops at the first non-empty body. If all
                // three return null, responseJson stays empty.
                for (int t = 0; t < maxRetryTimes; ++t) {
                    String response = requestOrderStatus(url, t, params);
                    if (!TextUtils.isEmpty(response)) {
                        responseJson.setLength(0);
                        responseJson.append(response);
                        break;
                    }
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    public void run() {
                        if (handler == null) {
                            return;
                        }

                        try {
                            // An empty reply makes the JSONObject constructor throw JSONException,
                            // which is routed to onFail(-1, "Error", null).
                            handler.onSuccess(new JSONObject(responseJson.toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.onFail(-1, "Error", null);
                        }
                    }
                });
            }
        };

        FNContext.getInstance().getBgThreadHandler().postDelayed(task, orderStatusDelayTime);
    }

    /**
     * Returns the response body only for HTTP 200, with lines joined without separators. Any other
     * status or exception returns null, which the retry loop counts as a failed attempt. tryTimes
     * selects the timeout: for example tryTimes 1 gives 5000 ms for both connect and read.
     */
    private String requestOrderStatus(String url, int tryTimes, Map<String, String> params) {

        HttpURLConnection conn = null;

        try {
            URL urlHttp = new URL(url);

            conn = (HttpURLConnection) urlHttp.openConnection();
            conn.setRequestMethod("POST");
            // timeout in seconds per attempt, 5 seconds once the configured attempts are used up
            conn.setConnectTimeout(1000 * (tryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[tryTimes] : 5));
            conn.setReadTimeout(1000 * (tryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[tryTimes] : 5));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setInstanceFollowRedirects(true);

            OutputStream os = conn.getOutputStream();
            // Writing the body triggers the POST; getResponseCode then waits for the server within
            // the read timeout.
            os.write(encodePostParam(params));
            os.flush();
            StringBuilder response = new StringBuilder();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                for (String line = null; (line = br.readLine()) != null; ) {
                    response.append(line);
                }
                FNLog.d(TAG, "received: " + response);
                br.close();
                os.close();
                conn.disconnect();
                return response.toString();
            } else {
                FNLog.d(TAG, "http request status code: " + responseCode);
            }

        } catch (Exception e) {
            FNLog.d(TAG, e.getMessage(), e);
        }

        // Reached on every non-200 or exception path, so the connection is released before
        // returning null.
        if (conn != null) {
            conn.disconnect();
        }

        return null;
    }
}
