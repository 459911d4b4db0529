/*
 * Shows pay for an order; FNPurchaseManager.Pay passes it the game's callback.
 */
package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

public interface IFNPurchaseView {
    void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);
}
