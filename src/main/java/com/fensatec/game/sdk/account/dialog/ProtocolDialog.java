/*
 * A dialog without a title bar that stacks a title, a WebView loading the given url and a close
 * button in a vertical layout.
 */
package com.fensatec.game.sdk.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatec.common.res.DensityUtil;

/** Shows the terms page of a url under a title, with a button that closes it. */
public class ProtocolDialog extends Dialog {

    public ProtocolDialog(Activity activity, String title, String url) {
        super(activity);
        // This comes before setContentView, because window features must be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title);
        tvTitle.setTextSize(16);
        root.addView(tvTitle);
        WebView webView = new WebView(activity);
        // A plain WebViewClient keeps links inside this WebView instead of passing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The page has a fixed height of 320dp; at density 2.0 that is 320 × 2 + 0.5 = 640.5,
        // truncated to 640 pixels.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(activity, 320)));
        Button btnClose = new Button(activity);
        btnClose.setText("我知道了");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses the dialog; nothing is recorded about the terms.
                dismiss();
            }
        });
        root.addView(btnClose);
        setContentView(root);
    }
}
