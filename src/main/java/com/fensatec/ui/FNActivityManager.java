/*
 * Holds one IFNActivity handler in a single instance; setActivityHandler replaces any earlier one,
 * and the handler is null until then.
 */
package com.fensatec.ui;

import com.fensatec.protocol.IFNActivity;

/** Keeps the SDK page in front. */
public class FNActivityManager {
    private static final FNActivityManager INSTANCE = new FNActivityManager();

    private IFNActivity activityHandler;

    public static FNActivityManager getInstance() {
        return INSTANCE;
    }

    public void setActivityHandler(IFNActivity handler) {
        activityHandler = handler;
    }
}
