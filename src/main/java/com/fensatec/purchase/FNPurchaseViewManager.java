/*
 * Holds one purchase view for FNPurchaseManager.Pay, which fails with "no purchase view" while
 * none is registered; a later registration replaces the earlier one.
 */
package com.fensatec.purchase;

public class FNPurchaseViewManager {
    private static final FNPurchaseViewManager INSTANCE = new FNPurchaseViewManager();

    private IFNPurchaseView purchaseView;

    public static FNPurchaseViewManager getInstance() {
        return INSTANCE;
    }

    public void registerPurchaseView(IFNPurchaseView view) {
        purchaseView = view;
    }

    public IFNPurchaseView getPurchaseView() {
        return purchaseView;
    }
}
