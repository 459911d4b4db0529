/*
 * Carries the shared order through its pay steps and sends each outcome to the providers and to
 * the game. createOrder posts the order in FNOrderResult to the backend, marks it PAYING, tells
 * the providers and then runs the caller's next step. PayResult and Cancel set the final status,
 * tell every provider, and then call the game's callback once. All of them work on the single
 * FNOrderResult instance, so one order is in flight at a time. The callback must be set before the
 * outcome arrives, or only the providers hear of it.
 */
package com.fensatec.purchase;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The order's way from the backend to its result: the game's callback and the providers. */
public class FNOrderMgr {
    private static final String TAG = "FNOrderMgr";
    /**
     * Used once: PayResult and Cancel clear it before calling it, so a later outcome for the same
     * order reaches the providers but not the game.
     */
    private static IFNCallback<FNOrderResult> callback;

    /** The game's callback for the order being paid. */
    public static void setCallback(IFNCallback<FNOrderResult> orderCallback) {
        callback = orderCallback;
    }

    /**
     * Has the backend make the order for a channel; the providers hear of it, then next gets the
     * order data (order_id, pay_id, mweb_url, h5PayRefer). A refused order fails the pay.
     */
    public static void createOrder(int payType, final String payMethod, final Consumer<JSONObject> next) {
        // The order's info must already be on the shared result; its fields become the request
        // parameters.
        final FNOrderResult result = FNOrderResult.getInstance();
        FNOrderInfo info = result.info;
        // The zone and role ids are "" until the game has handed in a role.
        FNRoleinfo role = FNUserinfo.getRoleinfo();
        Map<String, String> params = new HashMap<>();
        params.put("pay_type", String.valueOf(payType));
        params.put("pid", info.Pid);
        // The amount is sent in fen as text, for example 600 becomes "600".
        params.put("price", String.valueOf(info.Amount));
        params.put("title", info.Title);
        params.put("desc", info.Desc);
        params.put("params", info.Params);
        params.put("model_id", info.MoldelId);
        params.put("zone_id", role.ZoneId);
        params.put("role_id", role.RoleId);
        FNMissions.addMission(FNMissions.api("/box/app/order"), params, new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                // The ids and PAYING are stored before the providers are told, so each onOrder
                // sees the complete order; optString gives "" for a missing id.
                result.payMethod = payMethod;
                result.setOrderid(data.optString("order_id"));
                result.setPayId(data.optString("pay_id"));
                result.status = PayStatus.PAYING;
                FNContext.getInstance().forEachProvider(p -> p.onOrder(result));
                // next runs only after every provider has heard of the order.
                next.accept(data);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e(TAG, "createOrder >> ret:" + ret + " msg:" + msg);
                // A refused order is handled as a failed pay: the providers get onPayFail and the
                // game gets onError(-1, msg).
                PayResult(false, msg);
            }
        });
    }

    public static void PayResult(boolean success, String msg) {
        final FNOrderResult result = FNOrderResult.getInstance();
        FNLog.d(TAG, "PayResult >> success:" + success + " msg:" + msg + " " + result);
        // The status is set first, so the providers and the game see the final state.
        result.status = success ? PayStatus.SUCCESS : PayStatus.FAIL;
        FNContext.getInstance().forEachProvider(p -> {
            if (success) {
                p.onSettle(result);
            } else {
                p.onPayFail(result);
            }
        });
        // The callback is taken and cleared before it is called, so a new callback that the game
        // sets from inside it is not wiped out.
        IFNCallback<FNOrderResult> orderCallback = callback;
        callback = null;
        // With no callback set, only the providers hear of the outcome.
        if (orderCallback == null) {
            return;
        }
        if (success) {
            orderCallback.onSuccess(result);
        } else {
            // Every pay failure reaches the game with code -1.
            orderCallback.onError(-1, msg);
        }
    }

    public static void Cancel() {
        final FNOrderResult result = FNOrderResult.getInstance();
        FNLog.d(TAG, "Cancel >> " + result);
        // Uses the same order as PayResult: set the status, tell the providers, then clear the
        // callback and call it once.
        result.status = PayStatus.CANCEL;
        FNContext.getInstance().forEachProvider(p -> p.onPayCanceled(result));
        IFNCallback<FNOrderResult> orderCallback = callback;
        callback = null;
        if (orderCallback != null) {
            orderCallback.onCancel();
        }
    }
}
