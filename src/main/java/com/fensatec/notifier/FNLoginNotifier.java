/*
 * The game's login outcome: account details, a cancel, or an error code and message.
 */
package com.fensatec.notifier;

public interface FNLoginNotifier {
    void onSuccess(FNLoginUserinfo userinfo);

    void onCancel();

    void onFailed(String errorCode, String errorMsg);
}
