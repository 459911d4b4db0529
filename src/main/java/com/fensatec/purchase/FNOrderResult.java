/*
 * The one shared instance is reused for each order; nothing resets it, so fields from an earlier
 * order stay until they are overwritten.
 */
package com.fensatec.purchase;

/** The order being paid, with the backend's ids, the channel and the status. */
public class FNOrderResult {
    private static final FNOrderResult INSTANCE = new FNOrderResult();

    public FNOrderInfo info;
    public String payMethod;
    public PayStatus status;
    public String orderid;
    public String payId;

    public static FNOrderResult getInstance() {
        return INSTANCE;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    @Override
    public String toString() {
        // Used in the order manager's log lines; info is not included.
        return "FNOrderResult{orderid=" + orderid + ", payId=" + payId + ", payMethod=" + payMethod + ", status=" + status + "}";
    }
}
