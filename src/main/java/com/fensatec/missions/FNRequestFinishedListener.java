package com.fensatec.missions;

/** Called on the background thread when a request has finished. */
public interface FNRequestFinishedListener {
    void onRequestFinished(boolean suc);
}
