package com.fensatec.missions;

/** Result of a login or code mission, on the UI thread: ret 0 is success, else msg says why. */
public interface FNLoginHandler {
    void onLoginResult(int ret, String msg);
}
