package com.fensatec.platform;

import org.json.JSONObject;

/** The game platform's services. */
public interface IFNPlatform {
    void ShowCustomerService(String scene, JSONObject params);
}
