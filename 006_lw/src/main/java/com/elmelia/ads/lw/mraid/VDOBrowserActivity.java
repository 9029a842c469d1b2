package com.elmelia.ads.lw.mraid;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * In-app browser: shows the page named by the "extra_url" extra. (Placeholder until 006's shared
 * browser is merged.)
 */
public class VDOBrowserActivity extends android.app.Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }
}
