/*
 * The share's outcome; FNShareManager calls onFailed while no controller is registered.
 */
package com.fensatec.share;

public interface IFNShareCallback {
    void onSuccess();

    void onFailed();
}
