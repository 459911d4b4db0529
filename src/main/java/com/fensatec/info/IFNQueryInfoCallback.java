/*
 * Receives an info query's outcome: the result, or an error code and message.
 */
package com.fensatec.info;

public interface IFNQueryInfoCallback<T> {
    void onSuccess(T result);

    void onError(int code, String msg);
}
