package com.fensatec.share;

import java.util.Map;

/** A share request of the game: its extra parameters ("contents" for a text) and its callback. */
public class ShareParams {
    private final Map<String, String> extraParams;
    private final IFNShareCallback callback;

    public ShareParams(Map<String, String> extraParams, IFNShareCallback callback) {
        this.extraParams = extraParams;
        this.callback = callback;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public IFNShareCallback getCallback() {
        return callback;
    }
}
