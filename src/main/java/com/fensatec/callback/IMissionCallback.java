package com.fensatec.callback;

import org.json.JSONObject;

/** Result of a backend mission, on the UI thread: the reply's msg, and its data on success. */
public interface IMissionCallback {
    void onSuccess(String msg, JSONObject data);

    void onFail(int ret, String msg);
}
