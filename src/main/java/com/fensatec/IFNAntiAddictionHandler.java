package com.fensatec;

public interface IFNAntiAddictionHandler {
    /** Runs after a login; false refuses the login. */
    boolean onLogin();
}
