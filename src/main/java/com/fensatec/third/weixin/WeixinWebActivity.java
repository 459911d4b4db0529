package com.fensatec.third.weixin;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fensatec.FNContext;
import com.fensatec.IFNHandler;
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

public class WeixinWebActivity extends Activity {
    private static final String TAG = "WeixinWebActivity";

    private WebView webview;
    static boolean hasDoPay;
    private String h5PayRefer;
    /**
     * Milliseconds that orderStatus waits before sending its request; each top-resumed trigger
     * lowers it by 1000.
     */
    private long orderStatusDelayTime = 2000;
    /**
     * Time the activity last became top-resumed, or 0 once a quick loss of focus has cancelled the
     * pending check.
     */
    private long triggerTopResumedTimestamp = 0;

    private final int maxRetryTimes = 3;
    /**
     * Connect and read timeouts in seconds, indexed by attempt number, so the three attempts wait
     * 2, 5 and 9 seconds.
     */
    private final int[] ConnectionTimeoutConfigs = {2, 5, 9};
    /**
     * Limits the Android 4.4.3/4.4.4 script redirect to the first tenpay URL this instance sees.
     */
    private boolean firstVisitWXH5PayUrl = true;

    /**
     * Starts the activity from the game activity and passes the order as a JSON string in the
     * "orderData" extra, which onCreate reads back.
     */
    public static void launch(JSONObject data){
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), WeixinWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("orderData", data.toString());
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /**
     * Each of these three outcome methods reports to FNOrderMgr before finish, so the result is
     * sent before the activity closes.
     */
    private void onPaySuccess(){
        FNOrderMgr.PayResult(true,"success");
        finish();
    }

    private void onPayFail(){
        FNOrderMgr.PayResult(false,"fail");
        finish();
    }

    private void onPayCancel(){
        FNOrderMgr.Cancel();
        finish();
    }

    private String getReferer(){
        Log.d(TAG,"getReferer:" + h5PayRefer);
        return h5PayRefer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        Window window = getWindow();
        if(window != null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.getDecorView().setPadding(0,0,0,0);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wl);
        }

        RelativeLayout parentLayout = new RelativeLayout(this);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        parentLayout.setBackgroundColor(Color.TRANSPARENT);

        webview = new WebView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);
        // With alpha 0.01 and a transparent window, the pay page loads but the game stays visible
        // behind it.
        webview.setAlpha(0.01f);
        parentLayout.addView(webview);

        setContentView(parentLayout);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG,"shouldOverrideUrlLoading:"+url);
                // WeChat pay links cannot load in the WebView, so they go to an ACTION_VIEW
                // intent. If starting it throws, for example when no app handles the scheme, the
                // user sees a toast and the order is cancelled.
                if (url.startsWith("weixin://")) {
                    try {
                        Log.d(TAG,"start_weixin:"+ url);
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                        // The payment starts once WeChat has the pay link. onResume and the
                        // top-resumed runnable query the order status only after this.
                        hasDoPay = true;
                        return true;
                    }catch (Exception e){
                        ToastUtil.toast("手机没安装微信");
                        onPayCancel();
                        return true;
                    }
                }else if (url.startsWith("http") || url.startsWith("https")) {
                    // Ordinary http(s) pages load again in the same WebView without extra headers;
                    // only wx.tenpay.com pages get the Referer.
                    if (!url.contains("wx.tenpay.com")) {
                        Log.d(TAG,"load:"+ url);
                        view.loadUrl(url);
                        return true;
                    }
                    if (TextUtils.equals("4.4.3", Build.VERSION.RELEASE) || TextUtils.equals("4.4.4", Build.VERSION.RELEASE)) {
                        // 这两个系统版本下，通过以 Referer 为 baseUrl 的页面跳转到支付地址
                        if (firstVisitWXH5PayUrl) {
                            //为Web视图中当前页面中的相对URL设置基URL。如果基URL使用数据方案，则JavaScript接口和getUrl将无法正常工作。
                            view.loadDataWithBaseURL(getReferer(), "<script>window.location.href=\"" + url + "\";</script>", "text/html", "utf-8", null);
                            firstVisitWXH5PayUrl = false;
                        }
                        Log.d(TAG,"Build.VERSION.RELEASE:"+ Build.VERSION.RELEASE);
                        // Returning false lets the WebView load the URL itself. On the first
                        // visit, the script page loaded with the Referer as its base URL has
                        // already started the redirect.
                        return false;
                    }
                    // On other OS versions, the tenpay URL is loaded with the Referer header set
                    // to h5PayRefer.
                    Map<String,String>extraHeaders = new HashMap<String, String>(1);
                    extraHeaders.put("Referer",getReferer());
                    view.loadUrl(url,extraHeaders);
                    return true;

                }else{
                    // Any other scheme is swallowed by returning true, so the WebView does not try
                    // to load it.
                    Log.d(TAG,"other_schema");
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG,"onPageStarted:"+url);
            }
        });

        String orderData = getIntent().getStringExtra("orderData");

        doPay(orderData);
    }

    private void doPay(String orderData){
        Log.d(TAG,"doPay orderData:"+orderData);
        // Reset on every payment attempt, so returning to the activity before WeChat has the pay
        // link does not query the status.
        hasDoPay = false;
        try {
            JSONObject jsonObject = new JSONObject(orderData);
            FNOrderResult.getInstance().setOrderid(jsonObject.optString("order_id"));
            FNOrderResult.getInstance().setPayId(jsonObject.optString("pay_id"));
            // Uses the order's h5PayRefer when present, otherwise the FN_CGI_PREFIX application
            // meta-data value. getReferer later reads this field for every tenpay load.
            h5PayRefer = jsonObject.optString("h5PayRefer", FNUtils.getApplicationMetaData("FN_CGI_PREFIX"));
            Map<String, String> params = new HashMap<String, String>();
            params.put("Referer", getReferer());

            String mWebUrl = jsonObject.optString("mweb_url");
            if (checkLink(mWebUrl)) {
                webview.loadUrl(mWebUrl, params);
                Log.i(TAG, "doPay webview.loadUrl >> mWebUrl:" + mWebUrl);
                return;
            }
        }catch (JSONException e){
            // A parse failure also sets hasDoPay before the code falls through to onPayFail.
            hasDoPay = true;
            e.printStackTrace();
        }

        onPayFail();

    }

    public static boolean checkLink(String link) {
        if(TextUtils.isEmpty(link)){
            return false;
        }
        return link.indexOf("https://") == 0 || link.indexOf("http://") == 0;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value is URL-encoded as UTF-8
     * and the pairs are joined with "&". Pairs with a null key or value are left out, and any
     * encoding error is rethrown as a RuntimeException.
     */
    private byte[] encodePostParam(Map<String, String> params) {
        try {
            StringBuilder b = new StringBuilder();
            for (String key : params.keySet()) {
                if (b.length() > 0) {
                    b.append("&");
                }
                if (key == null) {
                    continue;
                }
                String value = params.get(key);
                if (value == null) {
                    continue;
                }
                b.append(URLEncoder.encode(key, "UTF-8"));
                b.append("=");
                b.append(URLEncoder.encode(value, "UTF-8"));
            }
            String requestText = b.toString();
            Log.d(TAG, "post params: " + requestText);
            return requestText.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void finish() {
        Log.d(TAG,"finish >>");
        super.finish();
        // Passing 0,0 removes the closing animation, so the transparent activity vanishes with no
        // transition.
        overridePendingTransition(0,0);
    }

    @Override
    public void onBackPressed() {
        //禁止用户使用返回按钮
        Log.d(TAG,"onBackPressed");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            //跳过处理，交由onTopResumedActivityChanged来处理
            return;
        }

        // onResume also runs right after onCreate, while hasDoPay is still false, so no status
        // query is made until WeChat has been launched.
        if(!hasDoPay){
            return;
        }

        checkOrderStatus();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        Log.d(TAG,"onTopResumedActivityChanged isTopResumedActivity:"+isTopResumedActivity);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            //跳过处理，交由onResume来处理
            return;
        }
        // If focus is lost less than 1000 ms after it was gained, the timestamp is reset to 0, and
        // the runnable already posted then skips its check. For example, gaining focus at t and
        // losing it at t+300 cancels the check due at t+1000.
        if(!isTopResumedActivity){
            if(triggerTopResumedTimestamp > 0 &&
                    System.currentTimeMillis() - triggerTopResumedTimestamp <1000){
                triggerTopResumedTimestamp = 0;
            }
            return;
        }

        triggerTopResumedTimestamp = System.currentTimeMillis();

        Runnable statusCheck = new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, not when it was posted, so a later reset
                // still cancels this run.
                if(triggerTopResumedTimestamp <= 0){
                    Log.w(TAG,"onTopResumedActivityChanged >> 忽略本次触发");
                    return;
                }
                if(!hasDoPay){
                    return;
                }
                checkOrderStatus();
            }
        };
        FNContext.getInstance().getUiThreadHandler().postDelayed(statusCheck,1000);

        // The decrement runs before the runnable fires, so the first trigger gives 1000 ms here
        // plus 1000 ms of delay in orderStatus, which is 2000 ms in total.
        orderStatusDelayTime -= 1000;
        Log.i(TAG,"onTopResumedActivityChanged >> 启动延迟函数");
    }

    /**
     * Treats a reply as paid only when it has a non-empty transaction_id. Any other reply, a
     * request that fails, or a body that cannot be parsed calls onPayFail.
     */
    public void checkOrderStatus(){
        Log.d(TAG,"checkOrderStatus");
        orderStatus(new IFNHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG,"checkOrderStatus->onSuccess:"+result);
                String transaction_id = result.optString("transaction_id");
                if(TextUtils.isEmpty(transaction_id)){
                    onPayFail();
                }else {
                    onPaySuccess();
                }
            }

            @Override
            public void onFail(int code, String msg, JSONObject result) {
                Log.d(TAG,"checkOrderStatus->onFail:"+result);
                onPayFail();
            }
        });
    }

    private void orderStatus(final IFNHandler handler){
        Log.d(TAG,"orderStatus >>");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Marks the order as PAYING while the status request is in flight.
                FNOrderResult.getInstance().status = PayStatus.PAYING;

                Map<String,String> params = new HashMap<String, String>();
                params.put("game_appid",FNUtils.getApplicationMetaData("FN_APP_ID"));
                FNOrderInfo fnOrderInfo = FNOrderResult.getInstance().info;
                FNRoleinfo roleinfo = FNUserinfo.getRoleinfo();
                params.put("game_openid",FNUserinfo.getInstance().FnUid);
                params.put("zone_id",roleinfo.ZoneId);
                params.put("role_id",roleinfo.RoleId);
                params.put("model_id",fnOrderInfo.MoldelId);
                params.put("price",String.valueOf(fnOrderInfo.Amount));
                params.put("params",fnOrderInfo.Params);
                params.put("title",fnOrderInfo.Title);
                params.put("desc",fnOrderInfo.Desc);
                params.put("pid",fnOrderInfo.Pid);
                params.put("trade_type","MWEB");
                // pay_id and order_id come from FNOrderResult, which doPay filled from the launch
                // JSON.
                params.put("pay_id", FNOrderResult.getInstance().payId);
                params.put("order_id", FNOrderResult.getInstance().orderid);
                params.putAll(FNMissions.createBaseParaMap());

                String urlstring = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/site/qr_status";
                Log.d(TAG, "[FN][HTTP]post -> " + urlstring);

                String result = null;
                final StringBuilder resultJson = new StringBuilder();
                // Up to maxRetryTimes attempts, stopping at the first non-empty body. If none
                // succeeds, resultJson stays empty and parsing it on the UI thread throws, which
                // calls onFail(-1, "Error", null).
                for (int i = 0; i < maxRetryTimes; i++) {
                    result = requestOrderStatus(urlstring, i, params);
                    if (!TextUtils.isEmpty(result)) {
                        resultJson.setLength(0);
                        resultJson.append(result);
                        break;
                    }
                }

                // The handler callbacks call finish and FNOrderMgr, so they are posted back to the
                // UI thread handler.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(handler == null)
                            return;
                        try {
                            JSONObject res = new JSONObject(resultJson.toString());
                            handler.onSuccess(res);
                        }catch (Exception e){
                            e.printStackTrace();
                            handler.onFail(-1,"Error",null);
                        }
                    }
                });
            }
        };
        // The whole request runs on the background handler after orderStatusDelayTime, which keeps
        // network I/O off the UI thread.
        FNContext.getInstance().getBgThreadHandler().postDelayed(task,orderStatusDelayTime);
    }

    /**
     * Sends one POST attempt and returns the response lines joined without line breaks on HTTP
     * 200. It returns null on any other status or on an exception. index selects the timeout; past
     * the table it falls back to 5 seconds.
     */
    private String requestOrderStatus(String urlstring, int index, Map<String,String> params) {
        String result = null;
        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            URL url = new URL(urlstring);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            int connectTimeout = 5;
            if (index < ConnectionTimeoutConfigs.length) {
                connectTimeout = ConnectionTimeoutConfigs[index];
            }

            // The same value in seconds sets both timeouts, so attempt 1 (index 1) allows 5000 ms
            // to connect and 5000 ms to read.
            conn.setConnectTimeout(1000 * connectTimeout);
            conn.setReadTimeout(1000 * connectTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setInstanceFollowRedirects(true);

            OutputStream os = conn.getOutputStream();
            os.write(encodePostParam(params));
            os.flush();

            StringBuilder sb = new StringBuilder();
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                BufferedReader bin = new BufferedReader(new InputStreamReader(in));
                String tmp;
                while ((tmp = bin.readLine()) != null) {
                    sb.append(tmp);
                }
                result = sb.toString();
                Log.d(TAG, "received: " + result);
                bin.close();
                os.close();
                conn.disconnect();
                return result;
            } else {
                result = null;
                Log.d(TAG, "http request status code: " + status);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }

        // Reached on a non-200 status or an exception; the success path has already disconnected
        // and returned.
        if (conn != null) {
            conn.disconnect();
        }

        return result;
    }
}
