package com.fensatec.third.weixin;

import android.app.Activity;
import android.os.Bundle;

/**
 * WeChat answers to {game package}.wxapi.WXEntryActivity; the game declares that name as an
 * activity-alias of this one, which hands the reply to WeixinApi and closes.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinApi.getInstance().handleIntent(getIntent());
        finish();
    }
}
