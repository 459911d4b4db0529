package com.fensatec.report;

import com.fensatec.missions.FNMissions;

import java.util.HashMap;
import java.util.Map;

/** Reports the login funnel's steps to the backend. */
public class ReportHelper {
    private static final ReportHelper INSTANCE = new ReportHelper();

    public static ReportHelper getInstance() {
        return INSTANCE;
    }

    /** step 20: a login page is shown; 21: a login is sent. loginType is the channel. */
    public void addStepEvent(int step, int loginType) {
        Map<String, String> params = new HashMap<>();
        params.put("step", String.valueOf(step));
        params.put("login_type", String.valueOf(loginType));
        FNMissions.addMission(FNMissions.api("/box/app/step"), params, null);
    }
}
