/*
 * Answers the platform's customer-service request by handing a scene and the request's params, as
 * string extras, to LinkHelp.openLink; the instance is exposed through getInstance.
 */
package com.fensatec.game.sdk.china;

import android.text.TextUtils;

import com.fensatec.help.LinkHelp;
import com.fensatec.platform.IFNPlatform;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The China platform's services: customer service is a link page inside the game. */
public class ChinaPlatform implements IFNPlatform {
    static final String SCENE_CUSTOMER_SERVICE = "customer_service";
    private static final ChinaPlatform INSTANCE = new ChinaPlatform();

    public static ChinaPlatform getInstance() {
        return INSTANCE;
    }

    @Override
    public void ShowCustomerService(String scene, JSONObject params) {
        Map<String, String> extra = new HashMap<>();
        if (params != null) {
            // Each JSON value is flattened with optString, so a number or nested object arrives in
            // its string form; null params give an empty map.
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, params.optString(key));
            }
        }
        // A null or empty scene falls back to "customer_service".
        LinkHelp.openLink(TextUtils.isEmpty(scene) ? SCENE_CUSTOMER_SERVICE : scene, true, extra, null);
    }
}
