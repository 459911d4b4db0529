/*
 * A provider's base: it keeps the application context that FNContext holds when the provider is
 * built, and FNContext calls these hooks through forEachProvider when lifecycle, privacy, account
 * and payment events happen.
 */
package com.fensatec;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fensatec.purchase.FNOrderResult;

/**
 * A provider hears the SDK's events through these hooks; each is empty here, so a provider
 * overrides only what it needs.
 */
public class BaseAnalysisProvider {
    /**
     * Read once in the constructor, so it is null if FNContext.init had not yet set the
     * application; init sets the application before it builds its providers.
     */
    protected final Context appCtx;

    public BaseAnalysisProvider(FNContext fnContext) {
        appCtx = fnContext.getApplicationContext();
    }

    public void onLifecycleApplicationCreate() {
    }

    public void onLifecycleActivityResume() {
    }

    public void onLifecycleActivityPause() {
    }

    /**
     * isMain is true for activities whose class lies outside the com.fensatec packages, as
     * FNContext decides it.
     */
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
    }

    public void onActivityResume(Activity activity, boolean isMain) {
    }

    public void onActivityDestroy(Activity activity, boolean isMain) {
    }

    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean isMain) {
    }

    public void onPrivacyAuthorization(boolean agree) {
    }

    public void onVersionCheckUpdate() {
    }

    public void onAppUpdate() {
    }

    public void onPlayerLogin() {
    }

    public void onPlayerRegister() {
    }

    public void onRegistration() {
    }

    public void onAccountRequestFinished() {
    }

    public void onCreateRole() {
    }

    public void onPlayerLevelUp() {
    }

    public void onGuideFinish() {
    }

    /**
     * AccountHelp reports phone binds here with accountType "tel", both on success and on failure.
     */
    public void onBindAccount(String accountType, boolean success) {
    }

    public void onOrder(FNOrderResult result) {
    }

    public void onSettle(FNOrderResult result) {
    }

    public void onPayFail(FNOrderResult result) {
    }

    public void onPayCanceled(FNOrderResult result) {
    }
}
