package com.fensatec.conf;

import org.json.JSONObject;

/** Keeps the server config as it came, for whatever reads it whole. */
public class GameCnfV1 {
    private static final GameCnfV1 INSTANCE = new GameCnfV1();

    private JSONObject conf = new JSONObject();

    public static GameCnfV1 getInstance() {
        return INSTANCE;
    }

    public void Init(JSONObject obj) {
        conf = obj;
    }
}
