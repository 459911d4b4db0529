/*
 * Reports a string result on success or a message on failure.
 */
package com.fensatec;

public interface IFNCallBackHandler {
    void onSuccess(String data);

    void onFail(String msg);
}
