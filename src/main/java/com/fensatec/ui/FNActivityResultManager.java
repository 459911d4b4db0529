package com.fensatec.ui;

import android.content.Intent;

import com.fensatec.common.log.FNLog;

/** Where the SDK pages' activity results arrive; no part of this module asks for one. */
public class FNActivityResultManager {
    private static final FNActivityResultManager INSTANCE = new FNActivityResultManager();

    public static FNActivityResultManager getInstance() {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FNLog.d("FNActivityResultManager", "onActivityResult >> " + requestCode + "," + resultCode);
    }
}
