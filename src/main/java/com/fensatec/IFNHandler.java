/*
 * Reports a JSON result, or a code, message and result.
 */
package com.fensatec;

import org.json.JSONObject;

public interface IFNHandler {
    void onSuccess(JSONObject result);

    void onFail(int code, String msg, JSONObject result);
}
