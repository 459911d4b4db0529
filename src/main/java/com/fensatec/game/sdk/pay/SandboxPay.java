/*
 * Sandbox pay channel: Pay creates a type-13 "SANDBOX" order. With the created order's JSON, it
 * waits 2 s on the UI thread handler, then asks /wxpay/site/qr_status about that order_id and
 * pay_id. The order counts as paid only when the request succeeded and the reply holds a non-empty
 * transaction_id. The verdict reaches FNOrderMgr.PayResult on the UI thread.
 */
package com.fensatec.game.sdk.pay;

import com.fensatec.FNContext;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.IFNPurchaseChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sandbox pay (type 13): no pay page; the backend's status of the order, asked for after the same
 * 2 s the web pages wait, decides the result.
 */
public class SandboxPay implements IFNPurchaseChannel {
    private static final SandboxPay INSTANCE = new SandboxPay();
    private static final long ORDER_STATUS_DELAY_TIME = 2000L;

    public static SandboxPay getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "沙盒支付";
    }

    @Override
    public void Pay() {
        FNOrderMgr.createOrder(13, "SANDBOX", data -> FNContext.getInstance().getUiThreadHandler()
                .postDelayed(() -> orderStatus(data), ORDER_STATUS_DELAY_TIME));
    }

    private void orderStatus(JSONObject order) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order.optString("order_id"));
        params.put("pay_id", order.optString("pay_id"));
        params.put("trade_type", "SANDBOX");
        // FNMissions.post calls this handler on the background thread, hence the repost to the UI
        // thread below.
        FNMissions.post(FNMissions.api("/wxpay/site/qr_status"), params, new FNResponseHandler() {
            @Override
            public void onResponse(boolean success, String msg) {
                boolean paid;
                try {
                    // A failed request is not parsed, because && stops early; an unparsable reply
                    // or a missing or empty transaction_id also counts as unpaid, e.g.
                    // {"transaction_id":""} gives "fail".
                    paid = success && !new JSONObject(msg).optString("transaction_id").isEmpty();
                } catch (JSONException e) {
                    paid = false;
                }
                final boolean result = paid;
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        FNOrderMgr.PayResult(result, result ? "success" : "fail");
                    }
                });
            }
        });
    }
}
