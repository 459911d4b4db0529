/*
 * Pay channel that creates a type-6 "WX" order through FNOrderMgr, with WeixinWebActivity.launch
 * as the callback for the created order.
 */
package com.fensatec.game.sdk.pay;

import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.IFNPurchaseChannel;
import com.fensatec.third.weixin.WeixinWebActivity;

/** WeChat H5 pay (type 6): the backend's order opens in WeixinWebActivity. */
public class WeixinPay implements IFNPurchaseChannel {
    private static final WeixinPay INSTANCE = new WeixinPay();

    public static WeixinPay getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "微信支付";
    }

    @Override
    public void Pay() {
        FNOrderMgr.createOrder(6, "WX", WeixinWebActivity::launch);
    }
}
