/*
 * Lets the player pick a pay channel. launch stores the game's result callback in FNOrderMgr and
 * starts this page from the game activity. onCreate adds one button per channel registered with
 * FNPurchaseManager; a tap closes the page, then calls that channel's Pay. The close icon and Back
 * both go through onBackPressed, which cancels through FNOrderMgr.
 */
package com.fensatec.game.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.game.sdk.china.R;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.IFNPurchaseChannel;

/** Lists the registered pay channels; a tap pays through one, closing the page cancels. */
public class PaySelectActivity extends Activity {

    public static void launch(IFNCallback<FNOrderResult> callback) {
        // Stored before the page opens because results come back through FNOrderMgr, as
        // SandboxPay's PayResult call does, not through this activity.
        FNOrderMgr.setCallback(callback);
        Activity activity = FNContext.getInstance().getGameActivity();
        activity.startActivity(new Intent(activity, PaySelectActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fn_china_act_pay_select);
        LinearLayout channelList = findViewById(R.id.pay_select_ll_channels);
        for (final IFNPurchaseChannel channel : FNPurchaseManager.getInstance().getPurchaseChannels().values()) {
            Button button = new Button(this);
            button.setText(channel.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish runs before Pay so this page is already closing when the channel
                    // opens its own page; buttons follow getPurchaseChannels' iteration order.
                    finish();
                    channel.Pay();
                }
            });
            channelList.addView(button);
        }
        findViewById(R.id.pay_select_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the close icon also cancels the order.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FNOrderMgr.Cancel();
        finish();
    }
}
