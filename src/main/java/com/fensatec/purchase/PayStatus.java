/*
 * The order's state: PAYING once the backend has the order, then one final state.
 */
package com.fensatec.purchase;

public enum PayStatus {
    PAYING,
    SUCCESS,
    FAIL,
    CANCEL
}
