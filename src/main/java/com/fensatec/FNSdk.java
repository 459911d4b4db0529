/*
 * Static entry points for the game: a single anti-addiction handler that gates login, customer
 * service through the current platform, and role events that update FNUserinfo before they are
 * broadcast to the providers.
 */
package com.fensatec;

import com.fensatec.platform.PlatformManager;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;

import org.json.JSONObject;

/** The game's static calls for services and role events. */
public class FNSdk {
    /**
     * Only one handler is kept; registering again replaces it, and registering null removes the
     * check.
     */
    private static IFNAntiAddictionHandler antiAddictionHandler;

    public static void RegisterAntiAddictionHandler(IFNAntiAddictionHandler handler) {
        antiAddictionHandler = handler;
    }

    /** Runs the registered anti-addiction handler; true when the login may go on. */
    public static boolean CheckAntiAddiction() {
        // With no handler registered the login always goes on.
        return antiAddictionHandler == null || antiAddictionHandler.onLogin();
    }

    public static void ShowCustomerService(String scene, JSONObject params) {
        // Does nothing when no platform is set.
        if (PlatformManager.getPlatform() != null) {
            PlatformManager.getPlatform().ShowCustomerService(scene, params);
        }
    }

    public static void CreateRole(FNRoleinfo roleinfo) {
        // The role is stored before the providers are told, so their hooks can read it.
        FNUserinfo.getInstance().setRoleinfo(roleinfo);
        FNContext.getInstance().forEachProvider(BaseAnalysisProvider::onCreateRole);
    }

    public static void LevelUp(FNRoleinfo roleinfo) {
        FNUserinfo.getInstance().setRoleinfo(roleinfo);
        FNContext.getInstance().forEachProvider(BaseAnalysisProvider::onPlayerLevelUp);
    }

    public static void GuideFinish() {
        FNContext.getInstance().forEachProvider(BaseAnalysisProvider::onGuideFinish);
    }
}
