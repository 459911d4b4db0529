package com.fensatec.missions;

import org.json.JSONException;

/** The raw reply text of a request, on the background thread; success is false on a network error. */
public interface FNResponseHandler {
    void onResponse(boolean success, String msg) throws JSONException;
}
