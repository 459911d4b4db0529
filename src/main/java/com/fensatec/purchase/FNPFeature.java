/*
 * Holds the pay-feature flag and list in one instance; setEnabled replaces both together, and the
 * flag is false until it is called.
 */
package com.fensatec.purchase;

import org.json.JSONArray;

/** Whether pay features are on, and which. */
public class FNPFeature {
    private static final FNPFeature INSTANCE = new FNPFeature();

    private boolean enabled;
    private JSONArray features = new JSONArray();

    public static FNPFeature getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled, JSONArray features) {
        this.enabled = enabled;
        this.features = features;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
