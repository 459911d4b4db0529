package com.fensatec.notifier;

/** What the game is told of a successful login. */
public class FNLoginUserinfo {
    public final String fnUid;
    public final String openid;
    public final String token;
    public final int loginType;

    public FNLoginUserinfo(String fnUid, String openid, String token, int loginType) {
        this.fnUid = fnUid;
        this.openid = openid;
        this.token = token;
        this.loginType = loginType;
    }
}
