package com.fensatec.purchase;

/** A pay channel, registered with FNPurchaseManager under its pay type. */
public interface IFNPurchaseChannel {
    /** The label of the channel on the selection page. */
    String getName();

    /** Pays FNOrderResult's order; the outcome goes through FNOrderMgr. */
    void Pay();
}
