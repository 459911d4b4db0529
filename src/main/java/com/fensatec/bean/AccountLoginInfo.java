/*
 * Holds one saved account's name, password and login time; AccountPopupWindow lists these by name.
 */
package com.fensatec.bean;

/** One saved account of the login drop-down. */
public class AccountLoginInfo {
    public String accountName;
    public String accountPwd;
    public long loginTime;

    public AccountLoginInfo(String accountName, String accountPwd, long loginTime) {
        this.accountName = accountName;
        this.accountPwd = accountPwd;
        this.loginTime = loginTime;
    }
}
