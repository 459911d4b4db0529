package com.fensatec.game.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.conf.GameConf;
import com.fensatec.util.FNUtils;

/** The update page: the release note, and a button that opens the update url in the browser. */
public class UpdateAppActivity extends Activity {

    /** From the game activity, or from the application when the config came before it. */
    public static void launch() {
        Activity activity = FNContext.getInstance().getGameActivity();
        Context context = activity != null ? activity : FNContext.getInstance().getApplicationContext();
        Intent intent = new Intent(context, UpdateAppActivity.class);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle = new TextView(this);
        tvTitle.setText("发现新版本");
        tvTitle.setTextSize(18);
        root.addView(tvTitle);
        TextView tvNote = new TextView(this);
        tvNote.setText(GameConf.ReleaseNote);
        root.addView(tvNote);
        Button btnUpdate = new Button(this);
        btnUpdate.setText("立即更新");
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FNUtils.jumpBrowser(UpdateAppActivity.this, GameConf.UpdateUrl);
            }
        });
        root.addView(btnUpdate);
        setContentView(root);
    }

    /** A mandatory update can't be skipped: Back does nothing while it is forced. */
    @Override
    public void onBackPressed() {
        if (!GameConf.isForceUpdate) {
            super.onBackPressed();
        }
    }
}
