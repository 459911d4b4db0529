/*
 * Reports an async result as data, an error code and message, or a cancellation.
 */
package com.fensatec.callback;

public interface IFNCallback<T> {
    void onSuccess(T data);

    void onError(int errorCode, String message);

    void onCancel();
}
