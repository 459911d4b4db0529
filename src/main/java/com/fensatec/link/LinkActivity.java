/*
 * Shows a URL in a JavaScript-enabled WebView beneath a close button. launch parks the caller's
 * callback in a static field and passes the URL as an intent extra. onCreate starts loading the
 * URL, then takes and clears that callback and reports true to it.
 */
package com.fensatec.link;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fensatec.callback.IFNCallback;

/** A link page inside the game: a WebView under a close button. */
public class LinkActivity extends Activity {
    private static final String EXTRA_URL = "url";
    /**
     * Static, so only one callback can be pending: a second launch before the first page is
     * created replaces it.
     */
    private static IFNCallback<Boolean> callback;

    public static void launch(Activity activity, String url, IFNCallback<Boolean> linkCallback) {
        callback = linkCallback;
        Intent intent = new Intent(activity, LinkActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button btnClose = new Button(this);
        btnClose.setText("关闭");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(btnClose);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));

        IFNCallback<Boolean> linkCallback = callback;
        // Cleared before the call so the callback fires at most once and isn't held by the static
        // field.
        callback = null;
        if (linkCallback != null) {
            linkCallback.onSuccess(true);
        }
    }
}
