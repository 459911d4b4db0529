/*
 * Pay channel that creates a type-9 "ALI" order through FNOrderMgr, with AliWebActivity.launch as
 * the callback for the created order.
 */
package com.fensatec.game.sdk.pay;

import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.IFNPurchaseChannel;
import com.fensatec.third.alipay.AliWebActivity;

/** Alipay H5 pay (type 9): the backend's order opens in AliWebActivity. */
public class AliPay implements IFNPurchaseChannel {
    private static final AliPay INSTANCE = new AliPay();

    public static AliPay getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "支付宝支付";
    }

    @Override
    public void Pay() {
        FNOrderMgr.createOrder(9, "ALI", AliWebActivity::launch);
    }
}
