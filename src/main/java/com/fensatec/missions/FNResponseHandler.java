package com.fensatec.missions;

import org.json.JSONException;

/**
 * The raw reply text of a request, on the background thread; on a network error success is false
 * and msg tells the error.
 */
public interface FNResponseHandler {
    void onResponse(boolean success, String msg) throws JSONException;
}
